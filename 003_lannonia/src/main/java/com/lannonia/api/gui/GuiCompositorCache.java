/*
 * Keeps only the most recent compilation and returns it unchanged when the next request's key
 * matches exactly. The key covers root and overlay component identity with their invalidation,
 * prepared and layout epochs, the style generation, the effect space and a snapshot of backend
 * state. Any mismatch clears the entry and recompiles. A frame with an active view transition is
 * always compiled fresh, is never retained, and also discards the previous entry. Hit, compile and
 * bypass counters accumulate for the life of the cache.
 */
package com.lannonia.api.gui;

import java.util.List;

/**
 * Single-entry compositor cache keyed by root identities, invalidation and
 * geometry epochs, effect space, style generation and backend state. Active
 * view transitions always bypass the cache.
 */
final class GuiCompositorCache {

    private Key retainedKey;
    private GuiCompositor.Compilation retained;
    private long hits;
    private long compilations;
    private long bypasses;
    private boolean reusedLastFrame;

    GuiCompositor.Compilation compile(GuiViewTransition transition,
                                       GuiScreenSpace screenSpace,
                                       long styleGeneration,
                                       RootSnapshot root,
                                       RootSnapshot overlay) {
        GuiCompositor.EffectSpace effectSpace =
                GuiCompositor.EffectSpace.capture(screenSpace);
        // Backend state is part of the key so a change in effect availability, memory estimate,
        // failure reasons or projective fallbacks forces a recompile.
        BackendState backend = BackendState.capture();
        Key key = new Key(root, overlay, styleGeneration, effectSpace, backend);
        boolean bypass = transition != null && transition.active();
        // retainedKey is always set and cleared together with retained, so it is non-null whenever
        // retained is.
        if (!bypass && retained != null && retainedKey.matches(key)) {
            hits++;
            reusedLastFrame = true;
            return retained;
        }
        // Clearing first means a bypassed transition frame leaves nothing retained, and
        // reusedLastFrame reads false until the next hit.
        clear();
        // Both snapshots must be non-null, but their components may be null, since compile skips
        // null roots.
        GuiCompositor.Compilation compiled = GuiCompositor.compile(transition,
                effectSpace, root.component(), overlay.component());
        compilations++;
        if (bypass) {
            bypasses++;
        } else {
            retained = compiled;
            retainedKey = key;
        }
        return compiled;
    }

    void clear() {
        retained = null;
        retainedKey = null;
        reusedLastFrame = false;
    }

    GuiCompositorCacheStats stats() {
        return new GuiCompositorCacheStats(hits, compilations, bypasses,
                reusedLastFrame,
                retained == null ? 0 : retained.stats().graphNodes());
    }

    record RootSnapshot(GuiComponent<?> component,
                        long invalidationGeneration,
                        long preparedEpoch,
                        long layoutEpoch) {
        static RootSnapshot capture(GuiComponent<?> component,
                                    long preparedEpoch, long layoutEpoch) {
            // A null component records invalidation generation 0.
            return new RootSnapshot(component,
                    component == null ? 0L
                            : component.modernSubtreeInvalidationGeneration(),
                    preparedEpoch, layoutEpoch);
        }

        boolean matches(RootSnapshot other) {
            // Components are compared by identity, so an equal but distinct component counts as a
            // miss.
            return component == other.component
                    && invalidationGeneration == other.invalidationGeneration
                    && preparedEpoch == other.preparedEpoch
                    && layoutEpoch == other.layoutEpoch;
        }
    }

    private record Key(RootSnapshot root, RootSnapshot overlay,
                       long styleGeneration,
                       GuiCompositor.EffectSpace effectSpace,
                       BackendState backend) {
        boolean matches(Key other) {
            return root.matches(other.root)
                    && overlay.matches(other.overlay)
                    && styleGeneration == other.styleGeneration
                    && effectSpace.equals(other.effectSpace)
                    && backend.equals(other.backend);
        }
    }

    private record BackendState(boolean effectsAvailable,
                                long estimatedTransientBytes,
                                List<String> failureReasons,
                                List<String> projectiveFallbacks) {
        /**
         * The lists are compared element by element through record equality whenever keys are
         * matched.
         */
        static BackendState capture() {
            return new BackendState(GuiEffectBackend.effectsAvailable(),
                    GuiEffectBackend.estimatedTransientBytes(),
                    GuiEffectBackend.failureReasons(),
                    GuiProjectivePipelines.fallbacks());
        }
    }
}
