/*
 * Builds an immutable effect graph for one frame from GUI component trees, with statistics and a
 * compatibility report beside it. Each root is compiled depth-first: children become the CONTENT
 * node's children, then the component's own effects wrap that node one layer at a time, so each
 * wrapper covers the whole subtree. An active view transition then wraps every root into a single
 * node. Each degraded effect adds a fallback message, and each distinct message is logged once per
 * process through a shared static set. Frame ids come from a shared atomic counter.
 */
package com.lannonia.api.gui;

import com.lannonia.Renderlib;
import com.lannonia.api.gui.effects.GuiBackfaceVisibility;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.effects.GuiTransformStyle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** Compiles retained component effects into a composition graph. */
final class GuiCompositor {
    /**
     * Shared by all compilations; the first frame gets id 1.
     */
    private static final AtomicLong FRAME_IDS = new AtomicLong();
    /**
     * Holds every fallback message already logged, across all frames and threads; guarded by
     * synchronizing on the set itself.
     */
    private static final Set<String> LOGGED_FALLBACKS = new LinkedHashSet<>();

    private GuiCompositor() {
    }

    /**
     * With no screen space, the effect space is the 1920 by 1080 virtual default.
     */
    static Compilation compile(GuiComponent<?>... roots) {
        return compile(null, EffectSpace.virtualDefault(), roots);
    }

    static Compilation compile(GuiScreenSpace screenSpace, GuiComponent<?>... roots) {
        return compile(null, EffectSpace.capture(screenSpace), roots);
    }

    static Compilation compile(GuiViewTransition transition, GuiComponent<?>... roots) {
        return compile(transition, EffectSpace.virtualDefault(), roots);
    }

    static Compilation compile(GuiViewTransition transition, GuiScreenSpace screenSpace, GuiComponent<?>... roots) {
        return compile(transition, EffectSpace.capture(screenSpace), roots);
    }

    private static Compilation compile(GuiViewTransition transition, EffectSpace effectSpace, GuiComponent<?>... roots) {
        long started = System.nanoTime();
        Counters counters = new Counters();
        LinkedHashSet<String> fallbacks = new LinkedHashSet<>();
        ArrayList<Node> nodes = new ArrayList<>();
        for (GuiComponent<?> root : roots) {
            if (root != null) {
                // Null roots are skipped, so the graph may hold fewer roots than were passed, or
                // none.
                nodes.add(compileComponent(root, counters, fallbacks));
            }
        }

        if (transition != null && transition.active()) {
            // Without a snapshot for the transition, the node is still built but marked degraded.
            boolean degraded = !GuiEffectBackend.hasViewTransitionSnapshot(transition);
            counters.graphNodes++;
            counters.layerNodes++;
            if (degraded) {
                counters.degradedNodes++;
            }
            // Transition bounds are the visible design bounds of the captured effect space.
            Node transitionNode = new Node(
                Kind.VIEW_TRANSITION,
                "view-transition",
                effectSpace.visibleDesignBounds(),
                List.copyOf(nodes),
                degraded,
                transition
            );
            // The node above already took its own copy of the roots, so clearing leaves it intact;
            // the graph then has exactly this one root.
            nodes.clear();
            nodes.add(transitionNode);
            if (degraded) {
                fallbacks.add("View transition pixel capture -> retained box-paint snapshot");
            }
        }

        // Clamped so the reported compile time is never negative.
        long elapsed = Math.max(0L, System.nanoTime() - started);
        long frameId = FRAME_IDS.incrementAndGet();
        GuiRenderStats stats = new GuiRenderStats(
            frameId,
            counters.graphNodes,
            counters.contentNodes,
            counters.transformNodes,
            counters.clipNodes,
            counters.maskNodes,
            counters.filterNodes,
            counters.backdropNodes,
            counters.layerNodes,
            counters.degradedNodes,
            counters.targetBytes,
            counters.filterPasses,
            elapsed
        );
        GuiRenderCompatibilityReport report = new GuiRenderCompatibilityReport(
            GuiEffectBackend.capabilities(),
            List.copyOf(fallbacks),
            GuiEffectBackend.failureReasons()
        );
        // Logging runs after the report is built and does not change it.
        logFallbacks(fallbacks);
        return new Compilation(new Graph(nodes), report, stats, effectSpace);
    }

    /**
     * Post-order: every descendant is compiled and counted before this component. Wrappers are
     * applied innermost first: transform, motion path, clip, mask, filter, backdrop, 3D context,
     * stacking context. The returned node is therefore the outermost wrapper present, or the bare
     * CONTENT node when no effect applies.
     */
    private static Node compileComponent(GuiComponent<?> component, Counters counters, Set<String> fallbacks) {
        ArrayList<Node> children = new ArrayList<>();
        for (GuiComponent<?> child : component.compositorChildren()) {
            children.add(compileComponent(child, counters, fallbacks));
        }

        // Transform and motion path resolve against the layout bounds, while every node of this
        // component records the visual bounds.
        GuiRect layoutBounds = component.compositorBounds();
        GuiRect bounds = component.compositorVisualBounds();
        GuiStyle style = component.compositorStyle();
        Node node = new Node(Kind.CONTENT, component.compositorName(), bounds, List.copyOf(children), false, null);
        counters.graphNodes++;
        counters.contentNodes++;

        if (!style.transform.isNone()) {
            Optional<GuiTransform.Projective> projective = style.transform.resolveProjective(layoutBounds, style.transformOrigin);
            // A transform that cannot be resolved still gets a node, with a null effect, marked
            // degraded.
            boolean degraded = projective.isEmpty();
            node = wrap(Kind.TRANSFORM, component, bounds, node, degraded, projective.orElse(null), counters);
            counters.transformNodes++;
            if (degraded) {
                fallbacks.add("Singular or non-finite transform -> untransformed base content");
            }
        }

        if (!style.motionPath.isNone()) {
            Optional<GuiTransform.Affine> motion = style.motionPath.resolveAffine(layoutBounds);
            boolean degraded = motion.isEmpty();
            // Motion path nodes have no counter of their own and appear only in the graph and
            // degraded totals.
            node = wrap(Kind.MOTION_PATH, component, bounds, node, degraded, motion.orElse(null), counters);
            if (degraded) {
                fallbacks.add("Invalid motion path -> static base position");
            }
        }

        if (style.clipPath != null) {
            // && binds tighter than ||. The clip is degraded when its input is inexact, when a
            // non-portable path lacks the effects backend, or when the component has no visual
            // transform.
            boolean degraded = !style.clipPath.inputExact()
                || !style.clipPath.portableExact() && !GuiEffectBackend.effectsAvailable()
                || component.compositorVisualTransform().isEmpty();
            // With no visual transform, the clip node carries a null effect.
            ClipEffect effect = component.compositorVisualTransform()
                .map(transform -> new ClipEffect(
                    style.clipPath,
                    component.compositorClipReferenceBounds(style.clipPath.referenceBox()),
                    transform
                )).orElse(null);
            node = wrap(Kind.CLIP, component, bounds, node, degraded, effect, counters);
            // Clips are counted, but not as layers, unlike masks, filters and backdrops.
            counters.clipNodes++;
            if (degraded) {
                fallbacks.add("Invalid path clip -> conservative rectangular clip");
            }
        }

        if (!style.masks.isEmpty()) {
            boolean degraded = !GuiEffectBackend.supportsMasks(style.masks);
            node = wrap(Kind.MASK, component, bounds, node, degraded, style.masks, counters);
            counters.maskNodes++;
            counters.layerNodes++;
            if (degraded) {
                fallbacks.add("Unsupported mask image source -> unmasked base content");
            }
            // targetBytes keeps the largest single estimate seen in the frame, not a sum.
            counters.targetBytes = Math.max(counters.targetBytes, GuiEffectBackend.estimatedTransientBytes());
        }

        if (!style.filters.isEmpty()) {
            boolean degraded = !GuiEffectBackend.effectsAvailable();
            node = wrap(Kind.FILTER, component, bounds, node, degraded, style.filters, counters);
            counters.filterNodes++;
            counters.layerNodes++;
            if (degraded) {
                fallbacks.add("Filter chain -> unfiltered base content");
            }
            // Filter passes are summed over every filter and backdrop node in the frame.
            counters.filterPasses += GuiEffectBackend.passCount(style.filters);
            counters.targetBytes = Math.max(counters.targetBytes, GuiEffectBackend.estimatedTransientBytes());
        }

        if (!style.backdropFilters.isEmpty()) {
            boolean degraded = !GuiEffectBackend.effectsAvailable();
            node = wrap(Kind.BACKDROP, component, bounds, node, degraded, style.backdropFilters, counters);
            counters.backdropNodes++;
            counters.layerNodes++;
            if (degraded) {
                fallbacks.add("Backdrop filter -> dropped");
            }
            counters.filterPasses += GuiEffectBackend.passCount(style.backdropFilters);
            counters.targetBytes = Math.max(counters.targetBytes, GuiEffectBackend.estimatedTransientBytes());
        }

        if (style.transformStyle == GuiTransformStyle.PRESERVE_3D
            || style.backfaceVisibility == GuiBackfaceVisibility.HIDDEN) {
            // Triggered by either preserve-3d or hidden backfaces. The stored effect is the
            // transform style in both cases, and this node is never degraded.
            node = wrap(Kind.THREE_D_CONTEXT, component, bounds, node, false, style.transformStyle, counters);
            counters.layerNodes++;
        }

        if (component.compositorEstablishesStackingContext()) {
            // Stacking contexts carry the isolation setting and are never degraded.
            node = wrap(Kind.STACKING_CONTEXT, component, bounds, node, false, style.isolation, counters);
            counters.layerNodes++;
        }
        return node;
    }

    /**
     * Counts the new node in the graph and degraded totals, leaving kind-specific counters to the
     * caller. The given node becomes the new node's single child.
     */
    private static Node wrap(
        Kind kind,
        GuiComponent<?> component,
        GuiRect bounds,
        Node child,
        boolean degraded,
        Object effect,
        Counters counters
    ) {
        counters.graphNodes++;
        if (degraded) {
            counters.degradedNodes++;
        }
        return new Node(kind, component.compositorName(), bounds, List.of(child), degraded, effect);
    }

    private static void logFallbacks(Set<String> fallbacks) {
        synchronized (LOGGED_FALLBACKS) {
            for (String fallback : fallbacks) {
                // add returns false for a message already present, so each message is warned about
                // once per process.
                if (LOGGED_FALLBACKS.add(fallback)) {
                    Renderlib.LOGGER.warn("RenderLib GUI compositor fallback: {}", fallback);
                }
            }
        }
    }

    /**
     * reference is the component's bounds for the path's reference box, and visualTransform is the
     * component's resolved visual transform.
     */
    record ClipEffect(GuiClipPath path, GuiRect reference, GuiTransform.Projective visualTransform) {
    }

    /** Conversion between the captured framebuffer's logical effect space and current DESIGN coordinates. */
    record EffectSpace(float screenWidth, float screenHeight, float scale, float offsetX, float offsetY) {
        private static final float MIN_SCALE = 0.0001f;

        /**
         * Rejects non-finite or non-positive sizes and scale, and non-finite offsets; offsets may
         * be zero or negative.
         */
        EffectSpace {
            if (!Float.isFinite(screenWidth) || screenWidth <= 0.0f
                || !Float.isFinite(screenHeight) || screenHeight <= 0.0f
                || !Float.isFinite(scale) || scale <= 0.0f
                || !Float.isFinite(offsetX) || !Float.isFinite(offsetY)) {
                throw new IllegalArgumentException("Effect-space dimensions and transform must be finite and positive");
            }
        }

        /**
         * Null, non-positive or non-finite input falls back to the virtual default.
         */
        static EffectSpace capture(GuiScreenSpace screenSpace) {
            // Unlike the constructor, bad input here never throws.
            if (screenSpace == null
                || !Float.isFinite(screenSpace.screenWidth()) || screenSpace.screenWidth() <= 0.0f
                || !Float.isFinite(screenSpace.screenHeight()) || screenSpace.screenHeight() <= 0.0f
                || !Float.isFinite(screenSpace.scale()) || screenSpace.scale() <= 0.0f
                || !Float.isFinite(screenSpace.offsetX()) || !Float.isFinite(screenSpace.offsetY())) {
                return virtualDefault();
            }
            return new EffectSpace(screenSpace.screenWidth(), screenSpace.screenHeight(),
                screenSpace.scale(), screenSpace.offsetX(), screenSpace.offsetY());
        }

        static EffectSpace virtualDefault() {
            // Identity mapping onto a 1920 by 1080 screen with no offset.
            return new EffectSpace(1920.0f, 1080.0f, 1.0f, 0.0f, 0.0f);
        }

        float normalizedX(float designX) {
            // Design to normalized screen coordinates: with the default space, designX 960 gives
            // 960 / 1920 = 0.5.
            return (offsetX + designX * scale) / screenWidth;
        }

        float normalizedY(float designY) {
            return (offsetY + designY * scale) / screenHeight;
        }

        float toDesignX(float deviceX, int framebufferWidth) {
            // Converts framebuffer pixels to screen units, then undoes the offset and scale.
            // Example: screen width 1920, framebuffer 3840, offset 0 and scale 1 turn deviceX 1920
            // into screenX 960 and designX 960. A framebuffer width of 0 is treated as 1.
            float screenX = deviceX * screenWidth / Math.max(1, framebufferWidth);
            return (screenX - offsetX) / Math.max(MIN_SCALE, scale);
        }

        float toDesignY(float deviceY, int framebufferHeight) {
            float screenY = deviceY * screenHeight / Math.max(1, framebufferHeight);
            return (screenY - offsetY) / Math.max(MIN_SCALE, scale);
        }

        float deviceScale(int framebufferWidth, int framebufferHeight) {
            // Framebuffer pixels per design unit on each axis, taking the smaller. Scale 1 with a
            // 3840 by 2160 framebuffer over a 1920 by 1080 screen gives 2.
            float x = scale * framebufferWidth / screenWidth;
            float y = scale * framebufferHeight / screenHeight;
            return Math.max(MIN_SCALE, Math.min(x, y));
        }

        GuiRect visibleDesignBounds() {
            // Maps the screen origin back into design space; the zero test yields 0.0 rather than
            // -0.0. Example: offsetX 100, scale 2 and screen width 1920 give x -50 and width 960.
            float x = offsetX == 0.0f ? 0.0f : -offsetX / scale;
            float y = offsetY == 0.0f ? 0.0f : -offsetY / scale;
            return new GuiRect(x, y, screenWidth / scale, screenHeight / scale);
        }
    }

    record Graph(List<Node> roots) {
        Graph {
            // Copied so the graph cannot change through the caller's list; List.copyOf also
            // rejects null entries.
            roots = List.copyOf(roots);
        }
    }

    /**
     * effect holds the kind-specific payload: a Projective or Affine, a ClipEffect, masks,
     * filters, the transform style, the isolation setting or the transition. It is null for
     * CONTENT and may be null for degraded transform, motion path and clip nodes.
     */
    record Node(Kind kind, String source, GuiRect bounds, List<Node> children, boolean degraded, Object effect) {
        Node {
            children = List.copyOf(children);
        }
    }

    /**
     * Listed in the wrapping order used by compileComponent, innermost first, with VIEW_TRANSITION
     * above all roots.
     */
    enum Kind {
        CONTENT,
        TRANSFORM,
        MOTION_PATH,
        CLIP,
        MASK,
        FILTER,
        BACKDROP,
        THREE_D_CONTEXT,
        STACKING_CONTEXT,
        VIEW_TRANSITION
    }

    /**
     * Bundles the graph with the report, the statistics and the effect space it was compiled
     * against.
     */
    record Compilation(Graph graph, GuiRenderCompatibilityReport report, GuiRenderStats stats, EffectSpace effectSpace) {
    }

    /**
     * Created fresh by each compile call and passed down the recursion, so no two calls share one.
     */
    private static final class Counters {
        private int graphNodes;
        private int contentNodes;
        private int transformNodes;
        private int clipNodes;
        private int maskNodes;
        private int filterNodes;
        private int backdropNodes;
        private int layerNodes;
        private int degradedNodes;
        /**
         * Peak transient-memory estimate reported by GuiEffectBackend for any mask, filter or
         * backdrop in the frame.
         */
        private long targetBytes;
        private int filterPasses;
    }
}
