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

/**
 * One-frame RenderLib GUI compositor compiler.
 *
 * <p>The compiled graph records the nested transform, motion-path, clip, mask, filter, backdrop, 3D,
 * stacking-context and view-transition scopes needed by each component. Every scope that cannot run
 * exactly is marked degraded and its fallback is listed in the compatibility report.</p>
 */
final class GuiCompositor {
    /**
     * Frame ids come from one process-wide counter, so they keep increasing across every
     * compilation on every thread. The first id handed out is 1.
     */
    private static final AtomicLong FRAME_IDS = new AtomicLong();
    /**
     * Process-wide set of fallback messages already logged, so each distinct message is warned
     * about only once. Access goes through logFallbacks, which locks on this set.
     */
    private static final Set<String> LOGGED_FALLBACKS = new LinkedHashSet<>();

    private GuiCompositor() {
    }

    /** Compiles live roots in the virtual default effect space. */
    static Compilation compile(GuiComponent<?>... roots) {
        return compile(null, EffectSpace.virtualDefault(), roots);
    }

    /** Compiles live roots and captures backend dimensions once for the entire graph and frame stats. */
    static Compilation compile(GuiScreenSpace screenSpace, GuiComponent<?>... roots) {
        return compile(null, EffectSpace.capture(screenSpace), roots);
    }

    /**
     * Compiles live roots for one view transition in the virtual default effect space.
     *
     * @param transition view-transition state, may be {@code null}
     */
    static Compilation compile(GuiViewTransition transition, GuiComponent<?>... roots) {
        return compile(transition, EffectSpace.virtualDefault(), roots);
    }

    /** Compiles a view transition inside a captured backend-dimension snapshot. */
    static Compilation compile(GuiViewTransition transition, GuiScreenSpace screenSpace,
            GuiComponent<?>... roots) {
        return compile(transition, EffectSpace.capture(screenSpace), roots);
    }

    /** Compiles live roots against an immutable screen, scale, and offset snapshot. */
    private static Compilation compile(GuiViewTransition transition, EffectSpace effectSpace,
            GuiComponent<?>... roots) {
        long started = System.nanoTime();
        Counters counters = new Counters();
        // Insertion order is kept and duplicates are dropped, so many components hitting the same
        // fallback yield one report entry, listed in first-seen order.
        LinkedHashSet<String> fallbacks = new LinkedHashSet<>();
        ArrayList<Node> nodes = new ArrayList<>();
        for (GuiComponent<?> root : roots) {
            // Hidden roots contribute no nodes to the graph.
            if (root != null && root.styleVisible()) {
                nodes.add(compileComponent(root, counters, fallbacks));
            }
        }
        // An active transition becomes the single graph root, with all compiled roots as its
        // children. It counts as a layer, and as degraded when the backend has no snapshot for it.
        if (transition != null && transition.active()) {
            boolean degraded = !GuiEffectBackend.hasViewTransitionSnapshot(transition);
            counters.graphNodes++;
            counters.layerNodes++;
            if (degraded) {
                counters.degradedNodes++;
            }
            Node transitionNode = new Node(Kind.VIEW_TRANSITION, "view-transition",
                    effectSpace.visibleDesignBounds(), List.copyOf(nodes), degraded, transition);
            nodes.clear();
            nodes.add(transitionNode);
            if (degraded) {
                fallbacks.add("View transition pixel capture -> retained box-paint snapshot");
            }
        }
        // Clamped so the stats never carry a negative duration.
        long elapsed = Math.max(0L, System.nanoTime() - started);
        long frameId = FRAME_IDS.incrementAndGet();
        GuiRenderStats stats = new GuiRenderStats(frameId, counters.graphNodes, counters.contentNodes,
                counters.transformNodes, counters.clipNodes, counters.maskNodes, counters.filterNodes,
                counters.backdropNodes, counters.layerNodes, counters.degradedNodes, counters.targetBytes,
                counters.filterPasses, elapsed);
        GuiRenderCompatibilityReport report = new GuiRenderCompatibilityReport(
                GuiEffectBackend.capabilities(), List.copyOf(fallbacks), GuiEffectBackend.failureReasons());
        // This runs after the report is built, and only messages not yet logged by any earlier
        // frame are printed.
        logFallbacks(fallbacks);
        return new Compilation(new Graph(nodes), report, stats, effectSpace);
    }

    private static Node compileComponent(GuiComponent<?> component, Counters counters,
            Set<String> fallbacks) {
        // Children are compiled first, so the counters include the whole subtree and each child
        // arrives fully wrapped in its own effects.
        ArrayList<Node> base = new ArrayList<>();
        for (GuiComponent<?> child : component.compositorChildren()) {
            base.add(compileComponent(child, counters, fallbacks));
        }
        // Layout bounds feed transform and motion-path resolution. The visual bounds become the
        // bounds of every node built for this component.
        GuiRect layoutBounds = component.compositorBounds();
        GuiRect bounds = component.compositorVisualBounds();
        GuiStyle style = component.compositorStyle();
        Node node = new Node(Kind.CONTENT, component.compositorName(), bounds, List.copyOf(base), false, null);
        counters.graphNodes++;
        counters.contentNodes++;

        // Each effect wraps the node built so far; the transform is innermost, the stacking context outermost.
        if (!style.transform.isNone()) {
            Optional<GuiTransform.Projective> resolved =
                    style.transform.resolveProjective(layoutBounds, style.transformOrigin);
            // An unresolvable transform still gets a wrapper node, with a null effect, so the
            // graph shape does not depend on whether resolution succeeded.
            boolean degradedTransform = resolved.isEmpty();
            node = wrap(Kind.TRANSFORM, component, bounds, node, degradedTransform,
                    resolved.orElse(null), counters);
            counters.transformNodes++;
            if (degradedTransform) {
                fallbacks.add("Singular or non-finite transform -> untransformed base content");
            }
        }
        // Motion-path nodes count only toward graph and degraded totals; no dedicated counter
        // exists for them.
        if (!style.motionPath.isNone()) {
            Optional<GuiTransform.Affine> pathTransform = style.motionPath.resolveAffine(layoutBounds);
            boolean degraded = pathTransform.isEmpty();
            node = wrap(Kind.MOTION_PATH, component, bounds, node, degraded, pathTransform.orElse(null),
                    counters);
            if (degraded) {
                fallbacks.add("Invalid motion path -> static base position");
            }
        }
        if (style.clipPath != null) {
            // The clip is degraded if its input is inexact, if it needs backend effects that are
            // unavailable, or if the component has no visual transform. In the last case the
            // effect itself is null.
            boolean unavailable = !style.clipPath.inputExact()
                    || (!style.clipPath.portableExact() && !GuiEffectBackend.effectsAvailable())
                    || component.compositorVisualTransform().isEmpty();
            ClipEffect clipEffect = component.compositorVisualTransform()
                    .map(visualTransform -> new ClipEffect(style.clipPath,
                            component.compositorClipReferenceBounds(style.clipPath.referenceBox()),
                            visualTransform))
                    .orElse(null);
            node = wrap(Kind.CLIP, component, bounds, node, unavailable, clipEffect, counters);
            counters.clipNodes++;
            // Only a clip that will actually render through backend effects needs an offscreen
            // layer and transient target.
            if (!unavailable && GuiEffectBackend.effectsAvailable()) {
                counters.layerNodes++;
                // targetBytes tracks the peak single transient estimate across the frame, not a
                // sum.
                counters.targetBytes = Math.max(counters.targetBytes,
                        GuiEffectBackend.estimatedTransientBytes());
            }
            if (unavailable) {
                fallbacks.add("Invalid path clip -> conservative rectangular clip");
            }
        }
        if (!style.masks.isEmpty()) {
            boolean degraded = !GuiEffectBackend.supportsMasks(style.masks);
            node = wrap(Kind.MASK, component, bounds, node, degraded, style.masks, counters);
            counters.maskNodes++;
            // Masks count as a layer even when degraded.
            counters.layerNodes++;
            if (degraded) {
                fallbacks.add("Unsupported mask image source -> unmasked base content");
            }
            counters.targetBytes = Math.max(counters.targetBytes,
                    GuiEffectBackend.estimatedTransientBytes());
        }
        if (!style.filters.isEmpty()) {
            boolean degraded = !GuiEffectBackend.effectsAvailable();
            node = wrap(Kind.FILTER, component, bounds, node, degraded, style.filters, counters);
            counters.filterNodes++;
            counters.layerNodes++;
            if (degraded) {
                fallbacks.add("Filter chain -> unfiltered base content");
            }
            // Pass counts are added even when the filter is degraded and will not run.
            counters.filterPasses += GuiEffectBackend.passCount(style.filters);
            counters.targetBytes = Math.max(counters.targetBytes,
                    GuiEffectBackend.estimatedTransientBytes());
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
            counters.targetBytes = Math.max(counters.targetBytes,
                    GuiEffectBackend.estimatedTransientBytes());
        }
        if (style.transformStyle == GuiTransformStyle.PRESERVE_3D
                || style.backfaceVisibility == GuiBackfaceVisibility.HIDDEN) {
            // A 3D context is never marked degraded.
            node = wrap(Kind.THREE_D_CONTEXT, component, bounds, node, false, style.transformStyle, counters);
            counters.layerNodes++;
        }
        if (component.compositorEstablishesStackingContext()) {
            node = wrap(Kind.STACKING_CONTEXT, component, bounds, node, false, style.isolation, counters);
            counters.layerNodes++;
        }
        return node;
    }

    private static Node wrap(Kind kind, GuiComponent<?> component, GuiRect bounds, Node child,
            boolean degraded, Object effect, Counters counters) {
        // Every wrapper adds one graph node, and a degraded one also adds to the degraded total.
        counters.graphNodes++;
        if (degraded) {
            counters.degradedNodes++;
        }
        return new Node(kind, component.compositorName(), bounds, List.of(child), degraded, effect);
    }

    private static void logFallbacks(Set<String> fallbacks) {
        // compile may run on several threads while this static set is shared.
        synchronized (LOGGED_FALLBACKS) {
            for (String fallback : fallbacks) {
                if (LOGGED_FALLBACKS.add(fallback)) {
                    Renderlib.LOGGER.warn("RenderLib GUI compositor fallback: {}", fallback);
                }
            }
        }
    }

    record Compilation(Graph graph, GuiRenderCompatibilityReport report, GuiRenderStats stats,
            EffectSpace effectSpace) {
    }

    /**
     * Immutable render-device snapshot for one compiled GUI frame.
     *
     * <p>When no usable screen space is supplied, {@link #capture(GuiScreenSpace)} falls back to a
     * 1920x1080 virtual default instead of throwing.</p>
     *
     * @param screenWidth captured screen width
     * @param screenHeight captured screen height
     * @param scale captured uniform GUI scale
     * @param offsetX captured screen translation before GUI scaling
     * @param offsetY captured screen translation before GUI scaling
     */
    record EffectSpace(float screenWidth, float screenHeight, float scale,
            float offsetX, float offsetY) {
        private static final float MIN_SCALE = 0.0001f;

        /**
         * Rejects zero, negative, NaN and infinite sizes and scale, and non-finite offsets.
         * Offsets may be zero or negative.
         */
        EffectSpace {
            if (!Float.isFinite(screenWidth) || screenWidth <= 0f
                    || !Float.isFinite(screenHeight) || screenHeight <= 0f
                    || !Float.isFinite(scale) || scale <= 0f
                    || !Float.isFinite(offsetX) || !Float.isFinite(offsetY)) {
                throw new IllegalArgumentException(
                        "Effect-space dimensions and transform must be finite and positive");
            }
        }

        static EffectSpace capture(GuiScreenSpace screenSpace) {
            // A null snapshot, or one with a non-positive or non-finite size or scale, or a
            // non-finite offset, yields the 1920x1080 default at scale 1 instead of an exception.
            if (screenSpace == null
                    || !Float.isFinite(screenSpace.screenWidth()) || screenSpace.screenWidth() <= 0f
                    || !Float.isFinite(screenSpace.screenHeight()) || screenSpace.screenHeight() <= 0f
                    || !Float.isFinite(screenSpace.scale()) || screenSpace.scale() <= 0f
                    || !Float.isFinite(screenSpace.offsetX()) || !Float.isFinite(screenSpace.offsetY())) {
                return virtualDefault();
            }
            return new EffectSpace(screenSpace.screenWidth(), screenSpace.screenHeight(),
                    screenSpace.scale(), screenSpace.offsetX(), screenSpace.offsetY());
        }

        static EffectSpace virtualDefault() {
            return new EffectSpace(1920f, 1080f, 1f, 0f, 0f);
        }

        /** Maps a design x coordinate into normalized screen space. */
        float normalizedX(float designX) {
            // For example, offsetX 0, scale 2, width 1920 and designX 480 give 960 / 1920 = 0.5.
            return (offsetX + designX * scale) / screenWidth;
        }

        /** Maps a design y coordinate into normalized screen space. */
        float normalizedY(float designY) {
            return (offsetY + designY * scale) / screenHeight;
        }

        /** Converts a framebuffer pixel x coordinate back into GUI-design coordinate space. */
        float toDesignX(float deviceX, int framebufferWidth) {
            // A framebuffer width of 0 or less is treated as 1 to avoid division by zero. For
            // example, deviceX 1920 on a 3840-wide framebuffer with a 1920 screen gives screenX
            // 960; with scale 2 and offset 0, that is design x 480.
            float screenX = deviceX * screenWidth / Math.max(1, framebufferWidth);
            return (screenX - offsetX) / Math.max(MIN_SCALE, scale);
        }

        /** Converts a framebuffer pixel y coordinate back into GUI-design coordinate space. */
        float toDesignY(float deviceY, int framebufferHeight) {
            float screenY = deviceY * screenHeight / Math.max(1, framebufferHeight);
            return (screenY - offsetY) / Math.max(MIN_SCALE, scale);
        }

        /** Returns the design-to-framebuffer multiplier represented by this snapshot. */
        float deviceScale(int framebufferWidth, int framebufferHeight) {
            float x = scale * framebufferWidth / screenWidth;
            float y = scale * framebufferHeight / screenHeight;
            // The smaller axis ratio is used so both axes fit. Scale 2, a 3840x2160 framebuffer
            // and a 1920x1080 screen give 4. A zero-sized framebuffer yields MIN_SCALE, not 0.
            return Math.max(MIN_SCALE, Math.min(x, y));
        }

        /** Maps the captured visible screen area back into design coordinates. */
        GuiRect visibleDesignBounds() {
            // The zero check avoids producing -0f. An offset of -100 at scale 2 gives a design x
            // of 50.
            float x = offsetX == 0f ? 0f : -offsetX / scale;
            float y = offsetY == 0f ? 0f : -offsetY / scale;
            return new GuiRect(x, y, screenWidth / scale, screenHeight / scale);
        }
    }

    record Graph(List<Node> roots) {
        Graph {
            // Copied so that later changes to the caller's list cannot alter the graph.
            roots = List.copyOf(roots);
        }
    }

    record Node(Kind kind, String source, GuiRect bounds, List<Node> children, boolean degraded,
            Object effect) {
        Node {
            children = List.copyOf(children);
        }
    }

    /** Clip state captured for a clip node. */
    record ClipEffect(GuiClipPath path, GuiRect reference, GuiTransform.Projective visualTransform) {
    }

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
     * Fresh per compile call and never shared, so no synchronization is needed.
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
        private long targetBytes;
        private int filterPasses;
    }
}
