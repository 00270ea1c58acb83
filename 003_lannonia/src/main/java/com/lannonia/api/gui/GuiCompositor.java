/*
 * Compiles trees of GUI components into an immutable graph of effect nodes for one frame, together
 * with render statistics and a compatibility report. Each paint-eligible root is compiled
 * depth-first. A component first becomes a CONTENT node over its compiled children. It is then
 * wrapped once per active effect in a fixed order: transform, motion path, clip, mask, filter,
 * backdrop, 3D context, stacking context, so later effects sit outside earlier ones. A per-call
 * Counters object and fallback set are threaded through the recursion. Frame ids and the set of
 * already-logged fallbacks are shared across all calls.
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

/**
 * Builds the GUI effect graph for a frame, recording render stats and the
 * fallbacks taken where the backend cannot render an effect exactly.
 */
final class GuiCompositor {

    /**
     * Shared by every compilation and incremented once per call, so the first frame gets id 1.
     */
    private static final AtomicLong FRAME_IDS = new AtomicLong();
    /**
     * Holds the fallback messages already warned about, so each distinct message is logged once
     * per process; every access synchronizes on this set because LinkedHashSet is not thread-safe.
     */
    private static final Set<String> LOGGED_FALLBACKS = new LinkedHashSet<>();

    private GuiCompositor() {}

    static Compilation compile(GuiComponent<?>... roots) {
        return compile(null, EffectSpace.virtualDefault(), roots);
    }

    /**
     * The screen space goes through EffectSpace.capture, which substitutes the virtual default for
     * null or invalid values instead of throwing.
     */
    static Compilation compile(GuiScreenSpace screenSpace,
                               GuiComponent<?>... roots) {
        return compile(null, EffectSpace.capture(screenSpace), roots);
    }

    static Compilation compile(GuiViewTransition transition,
                               GuiComponent<?>... roots) {
        return compile(transition, EffectSpace.virtualDefault(), roots);
    }

    static Compilation compile(GuiViewTransition transition,
                               GuiScreenSpace screenSpace,
                               GuiComponent<?>... roots) {
        return compile(transition, EffectSpace.capture(screenSpace), roots);
    }

    /**
     * All overloads end here; the effect space only shapes the transition node's bounds and is
     * passed through to the result.
     */
    static Compilation compile(GuiViewTransition transition,
                               EffectSpace effectSpace, GuiComponent<?>... roots) {
        long started = System.nanoTime();
        Counters counters = new Counters();
        LinkedHashSet<String> fallbacks = new LinkedHashSet<>();
        // The set is seeded with the projective pipeline fallbacks so they reach the report even
        // when no component degrades; the set keeps first-seen order and collapses repeated
        // messages from many components.
        fallbacks.addAll(GuiProjectivePipelines.fallbacks());
        ArrayList<Node> nodes = new ArrayList<>();
        for (GuiComponent<?> root : roots) {
            // Null and non-eligible roots are skipped, so an empty or all-null roots array yields
            // a graph with no roots unless a transition wraps it.
            if (root != null && root.paintEligible()) {
                nodes.add(compileComponent(root, counters, fallbacks));
            }
        }
        // All compiled roots are wrapped in one transition node bounded by the visible design
        // bounds of the effect space. It counts as a layer but not as content.
        if (transition != null && transition.active()) {
            // The transition is degraded when the backend holds no snapshot for it, and a fallback
            // message is then recorded below.
            boolean degraded = !GuiEffectBackend.hasViewTransitionSnapshot(transition);
            counters.graphNodes++;
            counters.layerNodes++;
            if (degraded) counters.degradedNodes++;
            Node transitionNode = new Node(Kind.VIEW_TRANSITION,
                    "view-transition", effectSpace.visibleDesignBounds(),
                    List.copyOf(nodes), degraded, transition);
            // Clearing before adding leaves the transition node as the single graph root, with the
            // compiled roots as its children.
            nodes.clear();
            nodes.add(transitionNode);
            if (degraded) {
                fallbacks.add("View transition pixel capture -> retained "
                        + "box-paint snapshot");
            }
        }
        // The clamp keeps the reported compile time from ever being negative.
        long elapsed = Math.max(0L, System.nanoTime() - started);
        long frameId = FRAME_IDS.incrementAndGet();
        GuiRenderStats stats = new GuiRenderStats(frameId,
                counters.graphNodes, counters.contentNodes,
                counters.transformNodes, counters.clipNodes,
                counters.maskNodes, counters.filterNodes,
                counters.backdropNodes, counters.layerNodes,
                counters.degradedNodes, counters.targetBytes,
                counters.filterPasses, elapsed);
        GuiRenderCompatibilityReport report = new GuiRenderCompatibilityReport(
                GuiEffectBackend.capabilities(), List.copyOf(fallbacks),
                GuiEffectBackend.failureReasons());
        // Logging happens after the report is built and covers every fallback in this frame, but
        // only messages not seen in earlier frames produce a warning.
        logFallbacks(fallbacks);
        return new Compilation(new Graph(nodes), report, stats, effectSpace);
    }

    private static Node compileComponent(GuiComponent<?> component,
                                         Counters counters,
                                         Set<String> fallbacks) {
        ArrayList<Node> children = new ArrayList<>();
        // Children are compiled before their parent, so their counts are added first; unlike
        // roots, children are not checked for null.
        for (GuiComponent<?> child : component.compositorChildren()) {
            if (child.paintEligible()) {
                children.add(compileComponent(child, counters, fallbacks));
            }
        }
        // Layout bounds resolve the transform and motion path, while the visual bounds are stored
        // on the content node and on every wrapper around it.
        GuiRect layoutBounds = component.compositorBounds();
        GuiRect bounds = component.compositorVisualBounds();
        GuiStyle style = component.compositorStyle();
        Node node = new Node(Kind.CONTENT, component.compositorName(), bounds,
                List.copyOf(children), false, null);
        // Content nodes are counted here directly; each wrapper is counted in graphNodes by wrap.
        counters.graphNodes++;
        counters.contentNodes++;

        if (!style.transform.isNone()) {
            Optional<GuiTransform.Projective> projective =
                    style.transform.resolveProjective(layoutBounds,
                            style.transformOrigin);
            // An empty result, meaning a singular or non-finite transform, still produces a
            // TRANSFORM wrapper, but its effect is null and it is marked degraded.
            boolean degraded = projective.isEmpty();
            node = wrap(Kind.TRANSFORM, component, bounds, node, degraded,
                    projective.orElse(null), counters);
            counters.transformNodes++;
            if (degraded) fallbacks.add(
                    "Singular or non-finite transform -> untransformed base content");
        }
        // Motion path wrappers have no dedicated counter and appear only in the graph and degraded
        // totals.
        if (!style.motionPath.isNone()) {
            Optional<GuiTransform.Affine> motion =
                    style.motionPath.resolveAffine(layoutBounds);
            boolean degraded = motion.isEmpty();
            node = wrap(Kind.MOTION_PATH, component, bounds, node, degraded,
                    motion.orElse(null), counters);
            if (degraded) fallbacks.add(
                    "Invalid motion path -> static base position");
        }
        if (style.clipPath != null) {
            // The clip degrades if its input is inexact, if it is not portable-exact while backend
            // effects are unavailable, or if the component has no visual transform; in that last
            // case the ClipEffect below is also null.
            boolean degraded = !style.clipPath.inputExact()
                    || (!style.clipPath.portableExact()
                    && !GuiEffectBackend.effectsAvailable())
                    || component.compositorVisualTransform().isEmpty();
            ClipEffect clipEffect = component.compositorVisualTransform()
                    .map(transform -> new ClipEffect(style.clipPath,
                            component.compositorClipReferenceBounds(
                                    style.clipPath.referenceBox()), transform))
                    .orElse(null);
            node = wrap(Kind.CLIP, component, bounds, node, degraded,
                    clipEffect, counters);
            counters.clipNodes++;
            // A clip only costs a layer and transient bytes when it renders exactly on an
            // available backend; a degraded clip adds neither.
            if (!degraded && GuiEffectBackend.effectsAvailable()) {
                counters.layerNodes++;
                counters.targetBytes = Math.max(counters.targetBytes,
                        GuiEffectBackend.estimatedTransientBytes());
            }
            if (degraded) fallbacks.add(
                    "Invalid path clip -> conservative rectangular clip");
        }
        // Masks always count as a layer and raise the transient estimate, even when the backend
        // cannot support them.
        if (!style.masks.isEmpty()) {
            boolean degraded = !GuiEffectBackend.supportsMasks(style.masks);
            node = wrap(Kind.MASK, component, bounds, node, degraded,
                    style.masks, counters);
            counters.maskNodes++;
            counters.layerNodes++;
            if (degraded) fallbacks.add(
                    "Unsupported mask image source -> unmasked base content");
            // targetBytes keeps the largest single estimate rather than a sum, so ten masked
            // components report the same value as one.
            counters.targetBytes = Math.max(counters.targetBytes,
                    GuiEffectBackend.estimatedTransientBytes());
        }
        if (!style.filters.isEmpty()) {
            boolean degraded = !GuiEffectBackend.effectsAvailable();
            node = wrap(Kind.FILTER, component, bounds, node, degraded,
                    style.filters, counters);
            counters.filterNodes++;
            counters.layerNodes++;
            if (degraded) fallbacks.add(
                    "Filter chain -> unfiltered base content");
            // Filter passes add up across all components; for example, two components whose chains
            // need 2 and 3 passes give 5.
            counters.filterPasses += GuiEffectBackend.passCount(
                    style.filters);
            counters.targetBytes = Math.max(counters.targetBytes,
                    GuiEffectBackend.estimatedTransientBytes());
        }
        if (!style.backdropFilters.isEmpty()) {
            boolean degraded = !GuiEffectBackend.effectsAvailable();
            node = wrap(Kind.BACKDROP, component, bounds, node, degraded,
                    style.backdropFilters, counters);
            counters.backdropNodes++;
            counters.layerNodes++;
            if (degraded) fallbacks.add("Backdrop filter -> dropped");
            counters.filterPasses += GuiEffectBackend.passCount(
                    style.backdropFilters);
            counters.targetBytes = Math.max(counters.targetBytes,
                    GuiEffectBackend.estimatedTransientBytes());
        }
        // A hidden backface with flat transform style produces a non-degraded node and no
        // fallback; only preserve-3D is degraded, because shared depth is replaced by planar
        // projection.
        if (style.transformStyle == GuiTransformStyle.PRESERVE_3D
                || style.backfaceVisibility == GuiBackfaceVisibility.HIDDEN) {
            boolean degraded = style.transformStyle
                    == GuiTransformStyle.PRESERVE_3D;
            node = wrap(Kind.THREE_D_CONTEXT, component, bounds, node,
                    degraded, style.transformStyle, counters);
            if (degraded) fallbacks.add(
                    "Preserve-3D shared depth -> independently projected "
                            + "planar surfaces");
            counters.layerNodes++;
        }
        // The stacking context wrapper is the outermost, is never degraded, and carries the
        // isolation value as its effect.
        if (component.compositorEstablishesStackingContext()) {
            node = wrap(Kind.STACKING_CONTEXT, component, bounds, node, false,
                    style.isolation, counters);
            counters.layerNodes++;
        }
        return node;
    }

    /**
     * Each wrapper adds one graph node and one degraded node when flagged, and has the previous
     * node as its only child, reusing the content's visual bounds.
     */
    private static Node wrap(Kind kind, GuiComponent<?> component,
                             GuiRect bounds, Node child, boolean degraded,
                             Object effect, Counters counters) {
        counters.graphNodes++;
        if (degraded) counters.degradedNodes++;
        return new Node(kind, component.compositorName(), bounds,
                List.of(child), degraded, effect);
    }

    private static void logFallbacks(Set<String> fallbacks) {
        synchronized (LOGGED_FALLBACKS) {
            for (String fallback : fallbacks) {
                if (LOGGED_FALLBACKS.add(fallback)) {
                    Renderlib.LOGGER.warn(
                            "RenderLib GUI compositor fallback: {}", fallback);
                }
            }
        }
    }

    record Compilation(Graph graph, GuiRenderCompatibilityReport report,
                       GuiRenderStats stats,
                       EffectSpace effectSpace) {}

    /**
     * Screen rectangle and design-to-screen transform in which effect
     * coordinates are interpreted; the virtual default is an unscaled
     * 1920x1080 space.
     */
    record EffectSpace(float screenWidth, float screenHeight, float scale,
                       float offsetX, float offsetY) {
        /**
         * Floor for divisions by scale in the inverse mapping and for the result of deviceScale.
         */
        private static final float MIN_SCALE = 0.0001F;

        /**
         * Width, height and scale must be finite and strictly positive; offsets may be any finite
         * value, including negative ones.
         */
        EffectSpace {
            if (!Float.isFinite(screenWidth) || screenWidth <= 0F
                    || !Float.isFinite(screenHeight) || screenHeight <= 0F
                    || !Float.isFinite(scale) || scale <= 0F
                    || !Float.isFinite(offsetX)
                    || !Float.isFinite(offsetY)) {
                throw new IllegalArgumentException(
                        "Effect-space dimensions and transform must be "
                                + "finite and positive");
            }
        }

        /**
         * The checks repeat the constructor's rules, so capture returns the virtual default rather
         * than throwing.
         */
        static EffectSpace capture(GuiScreenSpace screenSpace) {
            // Null, non-positive or non-finite values fall back to the virtual default.
            if (screenSpace == null
                    || !Float.isFinite(screenSpace.screenWidth()) || screenSpace.screenWidth() <= 0F
                    || !Float.isFinite(screenSpace.screenHeight()) || screenSpace.screenHeight() <= 0F
                    || !Float.isFinite(screenSpace.scale()) || screenSpace.scale() <= 0F
                    || !Float.isFinite(screenSpace.offsetX()) || !Float.isFinite(screenSpace.offsetY())) {
                return virtualDefault();
            }
            return new EffectSpace(screenSpace.screenWidth(),
                    screenSpace.screenHeight(), screenSpace.scale(),
                    screenSpace.offsetX(), screenSpace.offsetY());
        }

        static EffectSpace virtualDefault() {
            return new EffectSpace(1_920F, 1_080F, 1F, 0F, 0F);
        }

        /**
         * Maps a design coordinate to a 0..1 screen fraction; in the default space, designX 960
         * gives (0 + 960 * 1) / 1920 = 0.5.
         */
        float normalizedX(float designX) {
            return (offsetX + designX * scale) / screenWidth;
        }

        float normalizedY(float designY) {
            return (offsetY + designY * scale) / screenHeight;
        }

        /**
         * Device pixels are first converted to screen units by the framebuffer ratio, then the
         * offset and scale are undone; for example, 1920 on a 3840-wide framebuffer becomes
         * screenX 960, which is design 960 at scale 1. Width is clamped to at least 1 to avoid
         * division by zero.
         */
        float toDesignX(float deviceX, int framebufferWidth) {
            float screenX = deviceX * screenWidth
                    / Math.max(1, framebufferWidth);
            return (screenX - offsetX) / Math.max(MIN_SCALE, scale);
        }

        float toDesignY(float deviceY, int framebufferHeight) {
            float screenY = deviceY * screenHeight
                    / Math.max(1, framebufferHeight);
            return (screenY - offsetY) / Math.max(MIN_SCALE, scale);
        }

        /**
         * Uses the smaller axis ratio so effects fit both axes; scale 1 with a 3840x2160
         * framebuffer over a 1920x1080 screen gives 2.
         */
        float deviceScale(int framebufferWidth, int framebufferHeight) {
            float x = scale * framebufferWidth / screenWidth;
            float y = scale * framebufferHeight / screenHeight;
            return Math.max(MIN_SCALE, Math.min(x, y));
        }

        GuiRect visibleDesignBounds() {
            // Undoing the offset gives the design point at the screen origin; offsetX 100 at scale
            // 2 yields x -50 and width 1920 / 2 = 960. The zero test returns 0F instead of -0F.
            float x = offsetX == 0F ? 0F : -offsetX / scale;
            float y = offsetY == 0F ? 0F : -offsetY / scale;
            return new GuiRect(x, y, screenWidth / scale, screenHeight / scale);
        }
    }

    record Graph(List<Node> roots) {
        Graph {
            // The roots are copied into an immutable list so later changes to the caller's list do
            // not alter the graph.
            roots = List.copyOf(roots);
        }
    }

    /**
     * The type of effect depends on kind: Projective for TRANSFORM, Affine for MOTION_PATH,
     * ClipEffect for CLIP, the style's mask and filter lists, the transform style, isolation, or
     * the transition. It is null for degraded transform, motion-path and clip wrappers, and for
     * CONTENT.
     */
    record Node(Kind kind, String source, GuiRect bounds,
                List<Node> children, boolean degraded, Object effect) {
        Node {
            children = List.copyOf(children);
        }
    }

    record ClipEffect(GuiClipPath path, GuiRect reference,
                      GuiTransform.Projective visualTransform) {}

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
     * Mutable tallies scoped to a single compile call; every field except targetBytes is a running
     * count.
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
         * The largest transient byte estimate seen in the frame, not a total.
         */
        private long targetBytes;
        private int filterPasses;
    }
}
