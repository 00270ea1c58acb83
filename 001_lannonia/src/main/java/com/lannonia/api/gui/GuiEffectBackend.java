/*
 * Runs GUI post-processing on the game's main render target: effect trees submitted during a frame
 * are queued as pending roots, then executed as full-screen shader passes that read from copies of
 * the target and write results back into it. beginGuiPass snapshots the target as the backdrop.
 * endGuiPass walks each root's tree children-first, applies filters, clip and mask blends and view
 * transitions, then releases every per-pass resource. renderBackdropBoundary and
 * renderLayerBoundary run in between, at points the GUI requests. Working targets are leased from
 * a shared pool, while view-transition snapshots persist until released or the client stops. Clip
 * and image masks are rasterised on the CPU into a texture the shader samples alongside its input
 * and base targets, and a runtime error sets a sticky failure flag after which most entry points
 * skip effect work.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiMaskComposite;
import com.lannonia.api.gui.effects.GuiMaskLayer;
import com.lannonia.api.gui.effects.GuiMaskMode;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.internal.GuiLayerBoundaryRenderState;
import com.lannonia.api.gui.paint.GuiBackgroundSize;
import com.lannonia.api.gui.paint.GuiImage;
import com.lannonia.api.gui.paint.GuiMeshGradient;
import com.lannonia.api.gui.paint.GuiPaintCommand;
import com.lannonia.api.gui.paint.GuiPaintWorkletContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Executes compiled GUI effects as post-processing passes over the main render target. */
public final class GuiEffectBackend {
    /**
     * Shared pool that hands out offscreen targets at a requested size; every lease taken from it
     * is returned either by a try-with-resources block or by one of the close helpers below.
     */
    private static final GuiOffscreenTargetPool POOL = new GuiOffscreenTargetPool();
    /** Effect roots submitted for the current GUI pass. */
    private static final List<PendingRoot> pendingRoots = new ArrayList<>();
    /** Base copy for backdrop filters during the current GUI pass. */
    private static GuiOffscreenTargetPool.Lease backdrop;
    /**
     * Registered lazily by ensurePipeline and reused for every pass; apply uses it directly, so
     * each path runs ensurePipeline before its first apply.
     */
    private static RenderPipeline pipeline;
    /**
     * Guards bootstrap so the tick and shutdown listeners are registered only once.
     */
    private static boolean bootstrapped;
    /**
     * Set when a pass throws; nothing in this class clears it, so later passes skip effect work
     * and capabilities reports the reduced set.
     */
    private static boolean failed;
    /**
     * Latest readable reason effects could not run; any non-null value makes effectsAvailable
     * false. beginGuiPass clears it after a successful backdrop allocation.
     */
    private static String lastFailure;

    /** Open layer boundaries; each begin owns a copy of the target taken before its content. */
    private static final Deque<ActiveLayer> activeLayers = new ArrayDeque<>();
    /**
     * Set by requestBackdropBoundary and cleared at the end of every GUI pass;
     * renderBackdropBoundary does nothing until it is set.
     */
    private static boolean backdropBoundaryRequested;
    private static boolean backdropBoundaryHandled;
    /** Captured old scene per view transition. */
    private static final IdentityHashMap<GuiViewTransition, GuiOffscreenTargetPool.Lease> transitionSnapshots =
            new IdentityHashMap<>();
    private static GuiCompositor.EffectSpace activeEffectSpace = GuiCompositor.EffectSpace.virtualDefault();

    private GuiEffectBackend() {
    }

    /**
     * Each root is queued with its own compilation's effect space, so roots from different
     * compilations keep their own design-to-device mapping. A null compilation still triggers
     * bootstrap but queues nothing; the queue is drained by the next endGuiPass.
     */
    static synchronized void submit(GuiCompositor.Compilation compilation) {
        bootstrap();
        if (compilation == null) return;
        for (GuiCompositor.Node root : compilation.graph().roots()) {
            pendingRoots.add(new PendingRoot(root, compilation.effectSpace()));
        }
    }

    static synchronized void requestBackdropBoundary() {
        backdropBoundaryRequested = true;
    }

    /**
     * Any earlier snapshot for the same transition is released first, so recapturing replaces it
     * instead of holding two leases. The snapshot is a full-size copy of main at call time and
     * outlives the GUI pass until releaseViewTransition or client shutdown.
     */
    static synchronized void captureViewTransition(GuiViewTransition transition) {
        bootstrap();
        releaseViewTransition(transition);
        // The release above runs before this check, so even off the render thread or after a
        // failure a stale snapshot is dropped.
        if (transition == null || failed || !RenderSystem.isOnRenderThread()) return;
        RenderTarget main = mainTarget();
        if (main == null) return;
        GuiOffscreenTargetPool.Lease lease = POOL.acquire(
                "RenderLib view-transition snapshot", main.width, main.height, false);
        if (lease != null) {
            copy(main, lease.target());
            transitionSnapshots.put(transition, lease);
        } else {
            lastFailure = "Transient target budget could not allocate a view-transition snapshot";
        }
    }

    static synchronized boolean hasViewTransitionSnapshot(GuiViewTransition transition) {
        return transition != null && transitionSnapshots.containsKey(transition);
    }

    /**
     * Unknown or null transitions are a no-op: the identity map returns null and nothing is
     * closed.
     */
    static synchronized void releaseViewTransition(GuiViewTransition transition) {
        GuiOffscreenTargetPool.Lease lease = transitionSnapshots.remove(transition);
        if (lease != null) lease.close();
    }

    static boolean canClaimBackdropBoundary(Screen screen) {
        // With no screen open every flag is false, so the claim is allowed.
        return canClaimBackdropBoundary(
                screen != null,
                screen instanceof ManagedGuiScreen,
                screen != null && screen.isInGameUi(),
                screen instanceof ChatScreen);
    }

    /** Pure policy: no screen, managed screens, in-game screens and chat's transparent overlay may claim it. */
    static boolean canClaimBackdropBoundary(
            boolean screenPresent,
            boolean managedScreen,
            boolean inGameScreen,
            boolean transparentOverlayScreen) {
        // Only a present screen that is neither managed, in-game nor chat blocks the claim.
        return !screenPresent || managedScreen || inGameScreen || transparentOverlayScreen;
    }

    public static synchronized void beginGuiPass() {
        // With nothing submitted before the pass no backdrop is copied, so frames without effects
        // skip the full-target copy.
        if (pendingRoots.isEmpty() || failed || !RenderSystem.isOnRenderThread()) return;
        backdropBoundaryHandled = false;
        activeEffectSpace = pendingRoots.isEmpty()
                ? GuiCompositor.EffectSpace.virtualDefault()
                : pendingRoots.getFirst().effectSpace();
        RenderTarget main = mainTarget();
        if (main == null) return;
        // A backdrop left by a pass that never reached endGuiPass is released before the new one
        // is leased.
        closeBackdrop();
        backdrop = POOL.acquire("RenderLib GUI backdrop", main.width, main.height, false);
        if (backdrop != null) {
            // The backdrop is main as it stood when the pass began; clip and mask nodes later
            // blend main against it, and renderBackdropBoundary refreshes it.
            copy(main, backdrop.target());
            // A successful allocation clears an older budget failure so effectsAvailable can
            // recover; it does not clear the failed flag.
            lastFailure = null;
        } else {
            lastFailure = "Transient target budget could not allocate the GUI backdrop";
        }
    }

    /**
     * Consumes one queued boundary per call. BEGIN stacks a full copy of main taken before the
     * layer's content is drawn; the matching END composites what was drawn since against that copy
     * and writes the result into main. Boundaries must nest like brackets, matched by id.
     */
    public static synchronized void renderLayerBoundary() {
        GuiLayerBoundary boundary = GuiLayerBoundaryRenderState.poll();
        if (boundary == null || failed || !RenderSystem.isOnRenderThread()) return;
        RenderTarget main = mainTarget();
        if (main == null) return;
        if (boundary.phase() == GuiLayerBoundary.Phase.BEGIN) {
            GuiOffscreenTargetPool.Lease before = POOL.acquire(
                    "RenderLib isolated layer base", main.width, main.height, false);
            if (before == null) {
                lastFailure = "Transient target budget could not allocate an isolated stacking context";
                // Without a base copy the BEGIN is dropped, so its END later finds either no layer
                // or another id and is dropped too, leaving the content drawn directly.
                return;
            }
            copy(main, before.target());
            activeLayers.push(new ActiveLayer(boundary, before, effectSpace(boundary)));
            return;
        }
        ActiveLayer active = activeLayers.peek();
        // END must close the most recently opened layer. On an id mismatch the open layer is kept,
        // the stray END is dropped and main is left as drawn.
        if (active == null || active.boundary().id() != boundary.id()) {
            lastFailure = "Unbalanced GUI layer boundary";
            return;
        }
        // Popping before the try hands the base copy to try-with-resources, which closes it on
        // every exit, including the early returns below.
        activeLayers.pop();
        // A lease the pool cannot supply is null; try-with-resources skips closing null resources,
        // and the check below records the failure.
        try (ActiveLayer layer = active;
             GuiOffscreenTargetPool.Lease output = POOL.acquire(
                     "RenderLib isolated layer output", main.width, main.height, false);
             GuiOffscreenTargetPool.Lease mask = POOL.acquire(
                     "RenderLib isolated layer mask", main.width, main.height, false)) {
            if (output == null || mask == null) {
                lastFailure = "Transient target budget could not composite an isolated stacking context";
                return;
            }
            ensurePipeline();
            GuiCompositor.EffectSpace layerSpace = layer.effectSpace();
            // Isolated groups blend the whole visible design area with the group opacity in mode
            // 24; the mask target is only bound for this mode, not written.
            if (boundary.kind() == GuiLayerBoundary.Kind.ISOLATED_GROUP) {
                apply(main, layer.before().target(), mask.target(), output.target(),
                        layerSpace.visibleDesignBounds(), layerSpace, 24,
                        boundary.opacity(), 0.0F, 0.0F, 0.0F);
            } else {
                // Other kinds clip to a rounded rectangle whose CPU mask holds shape coverage
                // times opacity; an empty device region returns here and leaves main as drawn.
                if (!writeRoundedBoundaryMask(mask.target(), boundary, main.width, main.height, layerSpace)) return;
                applyMask(main, layer.before().target(), mask.target(), output.target(),
                        boundary.bounds(), layerSpace);
            }
            // Output was seeded with the layer base and holds the blend only inside the scissored
            // bounds, so outside those bounds main is restored to the base copy.
            copy(output.target(), main);
        }
    }

    /** Writes a rounded-rectangle coverage mask scaled by the boundary opacity. */
    private static boolean writeRoundedBoundaryMask(
            RenderTarget target, GuiLayerBoundary boundary, int width, int height,
            GuiCompositor.EffectSpace effectSpace
    ) {
        GuiRect rect = boundary.bounds();
        GuiBox box = new GuiBox(rect.x(), rect.y(), rect.width(), rect.height());
        // Four samples per axis give sixteen per pixel, so a pixel half inside the rounded edge
        // gets about half the boundary opacity.
        return writeMask(target, rect, effectSpace, width, height, 4,
                (x, y) -> GuiRoundedClipGeometry.contains(box, boundary.radii(), x, y)
                        ? boundary.opacity() : 0.0F);
    }

    private static GuiCompositor.EffectSpace effectSpace(GuiLayerBoundary boundary) {
        // Rebuilds the mapping from values recorded on the BEGIN boundary, so the END composites
        // with the geometry that was current when the layer opened.
        return new GuiCompositor.EffectSpace(
                boundary.screenWidth(), boundary.screenHeight(), boundary.scale(),
                boundary.offsetX(), boundary.offsetY());
    }

    /** Applies the backdrop filters of all pending roots at the requested boundary. */
    public static synchronized boolean renderBackdropBoundary() {
        // Returns false only when there is nothing to do here: no request, no roots, or off the
        // render thread. Every other path, failures included, returns true and marks the boundary
        // handled.
        if (!backdropBoundaryRequested || pendingRoots.isEmpty() || !RenderSystem.isOnRenderThread()) {
            return false;
        }
        RenderTarget main = mainTarget();
        // After an earlier failure the boundary is still reported handled while no filtering runs.
        if (main == null || failed) {
            backdropBoundaryHandled = true;
            return true;
        }
        // The three full-size targets serve unreduced chains and the final composite; the three
        // quarter-size targets hold the downsampled backdrop and its ping-pong pair for chains
        // that blur by 12 or more.
        try (GuiOffscreenTargetPool.Lease ping = POOL.acquire(
                "RenderLib GUI backdrop ping", main.width, main.height, false);
             GuiOffscreenTargetPool.Lease pong = POOL.acquire(
                     "RenderLib GUI backdrop pong", main.width, main.height, false);
             GuiOffscreenTargetPool.Lease mask = POOL.acquire(
                     "RenderLib GUI backdrop mask", main.width, main.height, false);
             GuiOffscreenTargetPool.Lease blurSource = POOL.acquire(
                     "RenderLib GUI backdrop reduced source",
                     reducedSize(main.width), reducedSize(main.height), false);
             GuiOffscreenTargetPool.Lease blurPing = POOL.acquire(
                     "RenderLib GUI backdrop reduced ping",
                     reducedSize(main.width), reducedSize(main.height), false);
             GuiOffscreenTargetPool.Lease blurPong = POOL.acquire(
                     "RenderLib GUI backdrop reduced pong",
                     reducedSize(main.width), reducedSize(main.height), false)) {
            if (ping == null || pong == null || mask == null
                    || blurSource == null || blurPing == null || blurPong == null
                    || backdrop == null) {
                lastFailure = "Transient target budget could not allocate the backdrop-filter working set";
                backdropBoundaryHandled = true;
                return true;
            }
            ensurePipeline();
            // Refreshing the backdrop here makes it reflect everything drawn before the boundary,
            // and clip and mask nodes in endGuiPass then read this state instead of the pass
            // start.
            copy(main, backdrop.target());
            // Roots run in submission order and each composite lands in main, but all roots filter
            // the same backdrop copy taken above.
            for (PendingRoot pending : pendingRoots) {
                executeBackdropNode(
                        pending.node(), pending.effectSpace(), main, backdrop.target(),
                        ping.target(), pong.target(), blurSource.target(), blurPing.target(),
                        blurPong.target(), mask.target());
            }
            backdropBoundaryHandled = true;
            return true;
        } catch (RuntimeException error) {
            // The flag is sticky; try-with-resources has already returned the leases to the pool
            // before this handler runs.
            failed = true;
            lastFailure = error.getClass().getSimpleName() + ": " + error.getMessage();
            backdropBoundaryHandled = true;
            Renderlib.LOGGER.error("RenderLib GUI backdrop backend failed closed; earlier content remains visible", error);
            return true;
        }
    }

    public static synchronized void endGuiPass() {
        // Roots are copied and the queue cleared first, so a pass that fails or exits early never
        // replays its roots in the next frame.
        List<PendingRoot> roots = List.copyOf(pendingRoots);
        pendingRoots.clear();
        // Each early exit does the same cleanup as the finally block: open layers, queued
        // boundaries, the backdrop and the boundary flags are released or reset.
        if (roots.isEmpty()) {
            closeActiveLayers();
            GuiLayerBoundaryRenderState.clear();
            closeBackdrop();
            clearBackdropBoundaryState();
            return;
        }
        if (failed || !RenderSystem.isOnRenderThread()) {
            closeActiveLayers();
            GuiLayerBoundaryRenderState.clear();
            closeBackdrop();
            clearBackdropBoundaryState();
            return;
        }
        RenderTarget main = mainTarget();
        if (main == null) {
            closeActiveLayers();
            GuiLayerBoundaryRenderState.clear();
            closeBackdrop();
            clearBackdropBoundaryState();
            return;
        }

        try (GuiOffscreenTargetPool.Lease ping = POOL.acquire(
                "RenderLib GUI effect ping", main.width, main.height, false);
             GuiOffscreenTargetPool.Lease pong = POOL.acquire(
                     "RenderLib GUI effect pong", main.width, main.height, false);
             GuiOffscreenTargetPool.Lease mask = POOL.acquire(
                     "RenderLib GUI effect mask", main.width, main.height, false)) {
            if (ping == null || pong == null || mask == null) {
                lastFailure = "Transient target budget could not allocate the GUI effect working set";
                // Returning inside the try still runs the finally cleanup; this pass's roots are
                // dropped.
                return;
            }
            ensurePipeline();
            // Each root writes into main, so later roots act on the results of earlier ones.
            for (PendingRoot root : roots) {
                execute(
                        root.node(), root.effectSpace(), main, ping.target(), pong.target(),
                        mask.target(), false);
            }
        } catch (RuntimeException error) {
            failed = true;
            lastFailure = error.getClass().getSimpleName() + ": " + error.getMessage();
            Renderlib.LOGGER.error("RenderLib GUI effect backend failed closed; base GUI remains visible", error);
        } finally {
            closeActiveLayers();
            GuiLayerBoundaryRenderState.clear();
            closeBackdrop();
            clearBackdropBoundaryState();
        }
    }

    /**
     * Searches each branch for the first non-degraded BACKDROP node and stops descending there,
     * since that node's subtree is covered through its clip lookup. Returns whether any backdrop
     * was composited.
     */
    private static boolean executeBackdropNode(
            GuiCompositor.Node node, GuiCompositor.EffectSpace effectSpace,
            RenderTarget main, RenderTarget source, RenderTarget ping,
            RenderTarget pong, RenderTarget blurSource, RenderTarget blurPing,
            RenderTarget blurPong, RenderTarget mask
    ) {
        boolean executed = false;
        if (node.kind() == GuiCompositor.Kind.BACKDROP && !node.degraded()) {
            GuiFilterChain chain = (GuiFilterChain) node.effect();
            // Large blurs run at quarter resolution: a mode 22 pass draws the full-size backdrop
            // into blurSource, and the chain then ping-pongs between the reduced pair.
            boolean reduced = backdropDownsampleFactor(chain) > 1;
            RenderTarget chainSource = source;
            RenderTarget chainPing = ping;
            RenderTarget chainPong = pong;
            if (reduced) {
                apply(source, source, mask, blurSource, effectSpace.visibleDesignBounds(), effectSpace, 22,
                        0.0F, 0.0F, 0.0F, 0.0F);
                chainSource = blurSource;
                chainPing = blurPing;
                chainPong = blurPong;
            }
            RenderTarget filtered = filterChainOutput(
                    chain, node.bounds(), effectSpace, chainSource, chainSource, chainPing, chainPong, true);
            GuiCompositor.ClipEffect clip = findClipEffect(node);
            // The composite output must not be the filtered result. Reduced chains finish in
            // blurPing or blurPong, so full-size ping is free; otherwise the full-size target the
            // chain did not finish in is used.
            RenderTarget output = reduced ? ping : (filtered == ping ? pong : ping);
            compositeBackdrop(filtered, main, mask, output, node.bounds(), clip, effectSpace);
            executed = true;
        } else {
            for (GuiCompositor.Node child : node.children()) {
                executed |= executeBackdropNode(
                        child, effectSpace, main, source, ping, pong, blurSource, blurPing, blurPong, mask);
            }
        }
        return executed;
    }

    /** Finds a clip effect in the subtree rooted at node. */
    private static GuiCompositor.ClipEffect findClipEffect(GuiCompositor.Node node) {
        // Depth-first with the node checked before its children, so the first clip in child order
        // wins and a clip on the node itself beats any below it.
        if (node.kind() == GuiCompositor.Kind.CLIP && node.effect() instanceof GuiCompositor.ClipEffect clip) {
            return clip;
        }
        for (GuiCompositor.Node child : node.children()) {
            GuiCompositor.ClipEffect clip = findClipEffect(child);
            if (clip != null) return clip;
        }
        return null;
    }

    /** Without a working effect backend only direct paint, transforms and rectangular clips are reported. */
    static Set<GuiRenderCapability> capabilities() {
        // Copying the full enum set gives an immutable set of every capability.
        if (effectsAvailable()) return Set.copyOf(EnumSet.allOf(GuiRenderCapability.class));
        return Set.of(GuiRenderCapability.DIRECT_PAINT, GuiRenderCapability.AXIS_ALIGNED_TRANSFORMS,
                GuiRenderCapability.TRANSFORMS_2D, GuiRenderCapability.TRANSFORMS_3D,
                GuiRenderCapability.MOTION_PATHS_2D, GuiRenderCapability.RECTANGULAR_CLIP);
    }

    static boolean effectsAvailable() {
        // A sticky failure and a recorded budget failure both count as unavailable.
        return !failed && lastFailure == null;
    }

    static List<String> failureReasons() {
        return lastFailure == null ? List.of() : List.of(lastFailure);
    }

    static boolean supportsMasks(List<GuiMaskLayer> masks) {
        // An empty list passes allMatch and so counts as supported whenever effects are available.
        return effectsAvailable() && masks != null && masks.stream().allMatch(mask -> mask != null && mask.image() != null);
    }

    /**
     * Counts the shader passes a chain issues: two per blur iteration, the same for a drop shadow
     * plus one composite, and one for each other filter. Example: blur 30 (three iterations) then
     * brightness gives 3 × 2 + 1 = 7.
     */
    static int passCount(GuiFilterChain chain) {
        int count = 0;
        for (GuiFilter filter : chain.filters()) {
            count += switch (filter) {
                case GuiFilter.Blur blur -> blurIterations(blur.radius()) * 2;
                case GuiFilter.DropShadow shadow -> blurIterations(shadow.blur()) * 2 + 1;
                default -> 1;
            };
        }
        return count;
    }

    /** Splits larger blur radii into up to three repeated passes. */
    static int blurIterations(float radius) {
        // Non-finite or non-positive radii still cost one iteration, matching the single
        // zero-radius iteration the chain runs.
        if (!Float.isFinite(radius) || radius <= 0.0F) return 1;
        // One iteration per started 12 units of radius, capped at three: radius 5 gives 1, radius
        // 20 gives ceil(1.67) = 2, radius 30 or 100 gives 3.
        return Math.max(1, Math.min(3, (int) Math.ceil(radius / 12.0F)));
    }

    /**
     * The first blur or drop-shadow blur of 12 or more selects quarter resolution; chains without
     * one return 1 and run at full size.
     */
    static int backdropDownsampleFactor(GuiFilterChain chain) {
        for (GuiFilter filter : chain.filters()) {
            if (filter instanceof GuiFilter.Blur blur && blur.radius() >= 12.0F) return 4;
            if (filter instanceof GuiFilter.DropShadow shadow && shadow.blur() >= 12.0F) return 4;
        }
        return 1;
    }

    private static int reducedSize(int dimension) {
        // Rounds the quarter size up with a floor of one pixel: 1920 gives 480, 1921 gives 481 and
        // 2 gives 1.
        return Math.max(1, (dimension + 3) / 4);
    }

    /**
     * Estimates four full-size targets at the current main size, falling back to 1920 by 1080 when
     * there is no usable main target.
     */
    static long estimatedTransientBytes() {
        RenderTarget main = mainTarget();
        int width = main == null ? Math.round(1920.0F) : main.width;
        int height = main == null ? Math.round(1080.0F) : main.height;
        return 4L * GuiOffscreenTargetPool.estimateBytes(width, height, false);
    }

    /**
     * Post-order walk: children run before their parent, so a parent's filter, clip or mask acts
     * on content its children have already processed. insideBackdrop is true for every descendant
     * of a BACKDROP node, whose clip the backdrop boundary composite already applied.
     */
    private static void execute(
            GuiCompositor.Node node, GuiCompositor.EffectSpace effectSpace, RenderTarget main,
            RenderTarget ping, RenderTarget pong, RenderTarget mask,
            boolean insideBackdrop
    ) {
        boolean backdropScope = insideBackdrop || node.kind() == GuiCompositor.Kind.BACKDROP;
        for (GuiCompositor.Node child : node.children()) {
            execute(child, effectSpace, main, ping, pong, mask, backdropScope);
        }
        // Degraded nodes skip only their own effect; their children have already run above.
        if (node.degraded()) return;
        switch (node.kind()) {
            // Filters read and write main; filterChainOutput copies main into ping first, so no
            // pass reads the target it writes.
            case FILTER -> applyChain(
                    (GuiFilterChain) node.effect(), node.bounds(), effectSpace, main, main, ping, pong);
            case CLIP -> {
                // Clips need the backdrop as the content shown outside the shape; without it, or
                // when the clip covers no device pixels, main keeps its unclipped content.
                if (!insideBackdrop && backdrop != null
                        && writeClipMask(
                        mask, (GuiCompositor.ClipEffect) node.effect(), node.bounds(),
                        effectSpace, main.width, main.height)) {
                    applyMask(main, backdrop.target(), mask, ping, node.bounds(), effectSpace);
                }
            }
            case MASK -> {
                @SuppressWarnings("unchecked")
                List<GuiMaskLayer> masks = (List<GuiMaskLayer>) node.effect();
                // writeImageMasks refuses lists with missing images or when effects are
                // unavailable, and the mask node is then left unapplied.
                if (backdrop != null && writeImageMasks(mask, masks, node.bounds(), effectSpace, main.width, main.height)) {
                    applyMask(main, backdrop.target(), mask, ping, node.bounds(), effectSpace);
                }
            }
            case VIEW_TRANSITION -> {
                if (node.effect() instanceof GuiViewTransition transition) {
                    // Nodes whose effect is not a view transition are ignored.
                    applyViewTransition(transition, effectSpace, main, ping);
                }
            }
            default -> {
            }
        }
    }

    /** Blends each texture snapshot of the captured old scene into its current bounds. */
    private static void applyViewTransition(
            GuiViewTransition transition, GuiCompositor.EffectSpace effectSpace,
            RenderTarget main, RenderTarget output
    ) {
        GuiOffscreenTargetPool.Lease lease = transitionSnapshots.get(transition);
        // Without a captured snapshot there is no old scene to blend, so nothing is drawn.
        if (lease == null) return;
        for (GuiViewTransition.TextureSnapshot snapshot : transition.textureSnapshots()) {
            GuiRect old = snapshot.oldBounds();
            GuiRect current = snapshot.currentBounds();
            float oldLeft = effectSpace.normalizedX(old.x());
            float oldTop = effectSpace.normalizedY(old.y());
            float oldRight = effectSpace.normalizedX(old.right());
            float oldBottom = effectSpace.normalizedY(old.bottom());
            float currentLeft = effectSpace.normalizedX(current.x());
            float currentTop = effectSpace.normalizedY(current.y());
            float currentRight = effectSpace.normalizedX(current.right());
            float currentBottom = effectSpace.normalizedY(current.bottom());
            // Scale and offset map the current rectangle onto the old one in normalized space, old
            // = current × scale + offset. Example: old x 0.1 to 0.3 and current 0.2 to 0.6 give
            // scale 0.2 / 0.4 = 0.5 and offset 0.1 − 0.2 × 0.5 = 0. The 1e-6 floor avoids dividing
            // by a zero-width current rectangle.
            float scaleX = (oldRight - oldLeft) / Math.max(1.0e-6F, currentRight - currentLeft);
            float scaleY = (oldBottom - oldTop) / Math.max(1.0e-6F, currentBottom - currentTop);
            float offsetX = oldLeft - currentLeft * scaleX;
            float offsetY = oldTop - currentTop * scaleY;
            // The snapshot is the input and main serves as base and mask; the result is copied
            // back before the next snapshot, so later snapshots blend over earlier ones.
            apply(lease.target(), main, main, output, current, effectSpace,
                    23, scaleX, scaleY, offsetX, offsetY, snapshot.opacity());
            copy(output, main);
        }
    }

    /** Applies the resolved chain in visual order and copies the result back into base. */
    private static void applyChain(
            GuiFilterChain chain, GuiRect bounds, GuiCompositor.EffectSpace effectSpace,
            RenderTarget source, RenderTarget base,
            RenderTarget ping, RenderTarget pong
    ) {
        // An empty chain leaves base untouched and skips two full-target copies.
        if (chain.isEmpty()) return;
        RenderTarget input = filterChainOutput(chain, bounds, effectSpace, source, base, ping, pong, false);
        copy(input, base);
    }

    /**
     * Runs each filter as one or more shader passes, swapping ping and pong so every pass reads
     * the previous result; the returned target is whichever holds the last one. source is read
     * only by the initial copy, so it may be base itself or a backdrop that must stay intact.
     */
    private static RenderTarget filterChainOutput(
            GuiFilterChain chain, GuiRect bounds, GuiCompositor.EffectSpace effectSpace,
            RenderTarget source, RenderTarget base, RenderTarget ping,
            RenderTarget pong, boolean expandBackdropBlur
    ) {
        copy(source, ping);
        RenderTarget input = ping;
        RenderTarget output = pong;
        for (GuiFilter filter : chain.filters()) {
            if (filter instanceof GuiFilter.Blur blur) {
                // For backdrop chains a negative inset of three times the radius widens the pass
                // area, e.g. 30 units for radius 10, so blur passes also write around the node
                // bounds.
                GuiRect passBounds = expandBackdropBlur
                        ? bounds.inset(-blur.radius() * 3.0F) : bounds;
                int iterations = blurIterations(blur.radius());
                // Dividing by the square root of the pass count keeps the squared pass radii
                // summing to the squared requested radius: radius 30 over three iterations uses 30
                // / √3 ≈ 17.3 per pass.
                float passRadius = blur.radius() / (float) Math.sqrt(iterations);
                for (int iteration = 0; iteration < iterations; iteration++) {
                    // Each iteration is two directional passes, the radius first in parameter a
                    // and then in b, with a swap after each so the next pass reads this one's
                    // output.
                    apply(input, base, input, output, passBounds, effectSpace, 1, passRadius, 0, 0, 0);
                    RenderTarget swap = input;
                    input = output;
                    output = swap;
                    apply(input, base, input, output, passBounds, effectSpace, 1, 0, passRadius, 0, 0);
                    swap = input;
                    input = output;
                    output = swap;
                }
                // Blur passes already swapped inside the loop, so they skip the swap at the end of
                // the filter loop.
                continue;
            }
            if (filter instanceof GuiFilter.DropShadow shadow) {
                int iterations = blurIterations(shadow.blur());
                float passRadius = shadow.blur() / (float) Math.sqrt(iterations);
                for (int iteration = 0; iteration < iterations; iteration++) {
                    apply(input, base, input, output, bounds, effectSpace, 1, passRadius, 0, 0, 0);
                    RenderTarget swap = input;
                    input = output;
                    output = swap;
                    apply(input, base, input, output, bounds, effectSpace, 1, 0, passRadius, 0, 0);
                    swap = input;
                    input = output;
                    output = swap;
                }
                // The shadow composite gets the offset in a and b and the ARGB color bit-packed
                // into a float in d; uniformData re-emits those raw bits as an integer, so the
                // color is never converted as a float.
                apply(input, base, input, output, bounds, effectSpace, 10,
                        shadow.x(), shadow.y(), 0,
                        Float.intBitsToFloat(shadow.color().argb()));
            } else {
                // parameters throws for blur and drop shadow, which the two branches above always
                // take first.
                FilterParameters parameters = parameters(filter);
                apply(input, base, input, output, bounds, effectSpace,
                        parameters.mode, parameters.a, parameters.b, parameters.c, parameters.d);
            }
            RenderTarget swap = input;
            input = output;
            output = swap;
        }
        return input;
    }

    /**
     * Writes the filtered backdrop into main by one of three routes: no clip uses mode 22 over the
     * node bounds; a uniformly scaled axis-aligned inset uses mode 21 with the transformed
     * rectangle and radius and needs no CPU mask; any other clip rasterises a mask and uses mode
     * 20. A mask covering no pixels leaves main unchanged.
     */
    private static void compositeBackdrop(
            RenderTarget filtered, RenderTarget main, RenderTarget mask, RenderTarget output,
            GuiRect bounds, GuiCompositor.ClipEffect clip,
            GuiCompositor.EffectSpace effectSpace
    ) {
        if (clip == null) {
            apply(filtered, main, mask, output, bounds, effectSpace, 22, 0, 0, 0, 0);
            copy(output, main);
            return;
        }
        RoundedInset roundedInset = axisAlignedRoundedInset(clip);
        if (roundedInset != null) {
            apply(filtered, main, mask, output, roundedInset.bounds(), effectSpace,
                    21, roundedInset.radius(), 0, 0, 0);
            copy(output, main);
            return;
        }
        if (writeClipMask(mask, clip, bounds, effectSpace, main.width, main.height)) {
            apply(filtered, main, mask, output, bounds, effectSpace, 20, 0, 0, 0, 0);
            copy(output, main);
        }
    }

    /** Returns the transformed inset for a uniformly scaled, axis-aligned inset clip; otherwise null. */
    private static RoundedInset axisAlignedRoundedInset(GuiCompositor.ClipEffect clip) {
        if (!(clip.path() instanceof GuiClipPath.Inset inset)) return null;
        GuiTransform.Affine affine = clip.visualTransform().asAffine().orElse(null);
        // The affine must have no off-diagonal terms, positive scales and equal x and y scale
        // within 1e-4, so the inset stays a rectangle and one radius scales uniformly.
        if (affine == null || Math.abs(affine.b()) > 1.0e-4F || Math.abs(affine.c()) > 1.0e-4F
                || affine.a() <= 0.0F || affine.d() <= 0.0F
                || Math.abs(affine.a() - affine.d()) > 1.0e-4F) {
            return null;
        }
        GuiRect clipped = inset.conservativeBounds(clip.reference());
        GuiTransform.Point topLeft = affine.transform(clipped.x(), clipped.y());
        GuiTransform.Point bottomRight = affine.transform(clipped.right(), clipped.bottom());
        // Negative extents collapse to zero width or height.
        GuiRect transformed = new GuiRect(
                topLeft.x(), topLeft.y(),
                Math.max(0.0F, bottomRight.x() - topLeft.x()),
                Math.max(0.0F, bottomRight.y() - topLeft.y()));
        // The radius scales with the transform and is clamped to half the shorter side: radius 8
        // at scale 2 on a 100 by 10 rectangle gives min(16, 5) = 5.
        float radius = Math.min(inset.radius() * affine.a(),
                Math.min(transformed.width(), transformed.height()) * 0.5F);
        return new RoundedInset(transformed, radius);
    }

    private static FilterParameters parameters(GuiFilter filter) {
        // Maps each single-pass filter to shader modes 2 to 9 with its amount or angle in
        // parameter a; the two multi-pass filters are rejected because filterChainOutput runs them
        // itself.
        return switch (filter) {
            case GuiFilter.Brightness value -> new FilterParameters(2, value.amount(), 0, 0, 0);
            case GuiFilter.Contrast value -> new FilterParameters(3, value.amount(), 0, 0, 0);
            case GuiFilter.Grayscale value -> new FilterParameters(4, value.amount(), 0, 0, 0);
            case GuiFilter.HueRotate value -> new FilterParameters(5, value.degrees(), 0, 0, 0);
            case GuiFilter.Invert value -> new FilterParameters(6, value.amount(), 0, 0, 0);
            case GuiFilter.Opacity value -> new FilterParameters(7, value.amount(), 0, 0, 0);
            case GuiFilter.Saturate value -> new FilterParameters(8, value.amount(), 0, 0, 0);
            case GuiFilter.Sepia value -> new FilterParameters(9, value.amount(), 0, 0, 0);
            case GuiFilter.DropShadow ignored ->
                    throw new IllegalArgumentException("Drop shadow uses blur and composite passes");
            case GuiFilter.Blur ignored ->
                    throw new IllegalArgumentException("Blur uses two directional passes");
        };
    }

    /**
     * Blends foreground over background through the mask in mode 20 inside the bounds, then writes
     * the result back into foreground; output's earlier content is overwritten.
     */
    private static void applyMask(
            RenderTarget foreground, RenderTarget background, RenderTarget mask, RenderTarget output,
            GuiRect bounds, GuiCompositor.EffectSpace effectSpace
    ) {
        apply(foreground, background, mask, output, bounds, effectSpace, 20, 0, 0, 0, 0);
        copy(output, foreground);
    }

    private static void apply(
            RenderTarget input, RenderTarget base, RenderTarget mask, RenderTarget output,
            GuiRect bounds, GuiCompositor.EffectSpace effectSpace, int mode, float a, float b, float c,
            float d
    ) {
        // The extra uniform is zero for passes that do not use it.
        apply(input, base, mask, output, bounds, effectSpace, mode, a, b, c, d, 0.0F);
    }

    private static void apply(
            RenderTarget input, RenderTarget base, RenderTarget mask, RenderTarget output,
            GuiRect bounds, GuiCompositor.EffectSpace effectSpace, int mode, float a, float b, float c,
            float d, float extra
    ) {
        // Seeding output with base means everything outside the scissor keeps base content, and an
        // empty device rectangle leaves output an exact copy of base.
        copy(base, output);
        DeviceRect deviceBounds = deviceRect(bounds, output.width, output.height, effectSpace);
        if (deviceBounds.empty()) return;
        GpuTextureView outputView = output.getColorTextureView();
        // A missing or closed output view throws; in endGuiPass and renderBackdropBoundary that
        // becomes the sticky failure.
        if (outputView == null || outputView.isClosed()) {
            throw new IllegalStateException("GUI effect output is unavailable");
        }
        ByteBuffer data = uniformData(
                bounds, output.width, output.height, effectSpace, mode, a, b, c, d, extra);
        // The uniform buffer and render pass are closed once the draw is recorded, so each pass
        // carries only its own parameters.
        try (GpuBuffer uniform = RenderSystem.getDevice().createBuffer(
                () -> "RenderLib GUI effect uniform", 136, data);
             RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                     () -> "RenderLib GUI effect", outputView, OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            pass.setUniform("GuiEffect", uniform);
            bind(pass, "InSampler", input);
            bind(pass, "BaseSampler", base);
            bind(pass, "MaskSampler", mask);
            // The device rectangle has a top-left origin while the scissor y counts from the
            // bottom, hence height minus bottom. Example: rows 100 to 300 on a 1080-high target
            // give y 780 with height 200.
            pass.enableScissor(deviceBounds.left(), output.height - deviceBounds.bottom(),
                    deviceBounds.width(), deviceBounds.height());
            // Three vertices from the screen-quad vertex shader cover the target; the scissor
            // limits writes to the bounds.
            pass.draw(0, 3);
        }
    }

    private static void bind(RenderPass pass, String name, RenderTarget target) {
        GpuTextureView view = target.getColorTextureView();
        if (view == null || view.isClosed()) {
            throw new IllegalStateException(name + " attachment is unavailable");
        }
        // Clamp-to-edge linear sampling avoids wrapping at target edges and filters smoothly when
        // a quarter-size filtered target is read into a full-size output.
        pass.bindTexture(name, view,
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
    }

    private static ByteBuffer uniformData(
            GuiRect bounds, int width, int height, GuiCompositor.EffectSpace effectSpace,
            int mode, float a, float b, float c, float d, float extra
    ) {
        float scale = effectSpace.deviceScale(width, height);
        // Lays out sixteen 4-byte values in native order: normalized bounds left, top, right,
        // bottom; parameters a to d; inverse width, inverse height, device scale and extra; then
        // mode, the raw bits of d and two zero pads.
        ByteBuffer buffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
        buffer.putFloat(effectSpace.normalizedX(bounds.x()));
        buffer.putFloat(effectSpace.normalizedY(bounds.y()));
        buffer.putFloat(effectSpace.normalizedX(bounds.right()));
        buffer.putFloat(effectSpace.normalizedY(bounds.bottom()));
        // For mode 10 the float d slot is zeroed, since d then carries packed color bits
        // meaningful only as the integer below.
        buffer.putFloat(a).putFloat(b).putFloat(c).putFloat(mode == 10 ? 0.0F : d);
        buffer.putFloat(1.0F / width).putFloat(1.0F / height).putFloat(scale).putFloat(extra);
        buffer.putInt(mode).putInt(Float.floatToRawIntBits(d)).putInt(0).putInt(0);
        // flip sets the limit to 64 and the position to zero so the whole block is uploaded.
        return buffer.flip();
    }

    private static boolean writeClipMask(
            RenderTarget target, GuiCompositor.ClipEffect clip, GuiRect bounds,
            GuiCompositor.EffectSpace effectSpace, int width, int height
    ) {
        // Tests each design point against the clip path in its own space by inverting the visual
        // transform; four samples per axis antialias the edge.
        return writeMask(target, bounds, effectSpace, width, height, 4, (x, y) -> {
            try {
                GuiTransform.Point local = clip.visualTransform().inverse(x, y);
                return clip.path().contains(clip.reference(), local.x(), local.y()) ? 1.0F : 0.0F;
            } catch (IllegalStateException ignored) {
                return 0.0F;
            }
        });
    }

    private static boolean writeImageMasks(
            RenderTarget target, List<GuiMaskLayer> masks, GuiRect bounds,
            GuiCompositor.EffectSpace effectSpace, int width, int height
    ) {
        if (!supportsMasks(masks)) return false;
        // Combines every layer in list order at one sample per pixel, composing each onto the
        // running coverage with its own rule, starting from zero.
        return writeMask(target, bounds, effectSpace, width, height, 1, (x, y) -> {
            float value = 0.0F;
            for (GuiMaskLayer layer : masks) {
                SampleCoordinates coordinates = maskCoordinates(layer, bounds, x, y);
                if (!coordinates.inside()) {
                    // Outside a non-repeating tile the layer contributes no coverage.
                    value = compose(value, 0.0F, layer.composite());
                    continue;
                }
                RenderColor color = sampleImage(layer.image(), coordinates.u(), coordinates.v(), bounds, 0);
                float sample = color.alpha() / 255.0F;
                // Alpha mode uses the sample's alpha alone; luminance mode multiplies alpha by the
                // color's luminance, so opaque white gives 1 and opaque pure blue about 0.07.
                if (layer.mode() == GuiMaskMode.LUMINANCE) {
                    sample *= (color.red() / 255.0F) * 0.2126F
                            + (color.green() / 255.0F) * 0.7152F
                            + (color.blue() / 255.0F) * 0.0722F;
                }
                value = compose(value, sample, layer.composite());
            }
            return value;
        });
    }

    private static SampleCoordinates maskCoordinates(
            GuiMaskLayer layer, GuiRect bounds, float x, float y
    ) {
        // Without intrinsic image sizes, AUTO, CONTAIN and COVER fill the mask bounds.
        float intrinsicWidth = bounds.width();
        float intrinsicHeight = bounds.height();
        GuiBackgroundSize size = layer.size();
        float width = switch (size.mode()) {
            case EXPLICIT -> bounds.width() * size.width();
            case AUTO, CONTAIN, COVER -> intrinsicWidth;
        };
        float height = switch (size.mode()) {
            case EXPLICIT -> bounds.height() * size.height();
            case AUTO, CONTAIN, COVER -> intrinsicHeight;
        };
        // Zero or negative sizes, such as an explicit size of 0, contribute no coverage.
        if (width <= 0.0F || height <= 0.0F) return SampleCoordinates.OUTSIDE;
        float left = bounds.x() + (bounds.width() - width) * layer.position().x();
        float top = bounds.y() + (bounds.height() - height) * layer.position().y();
        float u = (x - left) / width;
        float v = (y - top) / height;
        // Repeating axes wrap into [0, 1) with floor, which also handles negative values: -0.25
        // becomes 0.75.
        if (layer.repeat().repeatsX()) u -= (float) Math.floor(u);
        if (layer.repeat().repeatsY()) v -= (float) Math.floor(v);
        boolean inside = (layer.repeat().repeatsX() || (u >= 0.0F && u <= 1.0F))
                && (layer.repeat().repeatsY() || (v >= 0.0F && v <= 1.0F));
        return new SampleCoordinates(u, v, inside);
    }

    private static RenderColor sampleImage(
            GuiImage image, float u, float v, GuiRect bounds, int depth
    ) {
        // Nested worklet images recurse through sampleWorklet; beyond depth 8 sampling stops with
        // transparency, which bounds worklets that contain themselves.
        if (depth > 8) return RenderColor.TRANSPARENT;
        if (image instanceof GuiImage.Gradient gradientImage) {
            GuiGradient gradient = gradientImage.retainedGradient();
            return gradient.colorAt(gradientProgress(gradient, u, v));
        }
        if (image instanceof GuiImage.Mesh meshImage) {
            return sampleMesh(meshImage.mesh(), u, v);
        }
        if (image instanceof GuiImage.Worklet workletImage) {
            return sampleWorklet(workletImage, u, v, bounds, depth);
        }
        GuiAssetSource source = switch (image) {
            case GuiImage.Raster raster -> raster.source();
            case GuiImage.Svg svg -> svg.source();
            case GuiImage.RetainedSvg retained -> retained.document();
            default -> null;
        };
        // A null sample from the asset manager is treated as transparent.
        Integer argb = GuiAssetManager.sample(source, u, v);
        return argb == null ? RenderColor.TRANSPARENT : RenderColor.argb(argb);
    }

    private static RenderColor sampleMesh(GuiMeshGradient mesh, float u, float v) {
        // u and v are clamped to [0, 1) with nextDown so u = 1 still lands in the last column, and
        // the patch's four corner colors are blended bilinearly. Example: 4 columns and u = 0.6
        // give x = 2.4, column 2 and localX 0.4.
        float x = Math.max(0.0F, Math.min(Math.nextDown(1.0F), u)) * mesh.columns();
        float y = Math.max(0.0F, Math.min(Math.nextDown(1.0F), v)) * mesh.rows();
        int column = Math.min(mesh.columns() - 1, (int) x);
        int row = Math.min(mesh.rows() - 1, (int) y);
        float localX = x - column;
        float localY = y - row;
        GuiMeshGradient.Patch patch = mesh.patch(column, row);
        RenderColor top = GuiAnimationMath.lerpColor(
                patch.topLeft(), patch.topRight(), localX);
        RenderColor bottom = GuiAnimationMath.lerpColor(
                patch.bottomLeft(), patch.bottomRight(), localX);
        return GuiAnimationMath.lerpColor(top, bottom, localY);
    }

    private static RenderColor sampleWorklet(
            GuiImage.Worklet worklet, float u, float v, GuiRect bounds, int depth
    ) {
        // The worklet is resolved at the mask bounds' size with scale 1, empty maps and time 0,
        // and u and v are turned back into positions within that area.
        float x = u * bounds.width();
        float y = v * bounds.height();
        List<GuiPaintCommand> commands =
                GuiPaintWorkletCache.resolve(
                        worklet.worklet(),
                        new GuiPaintWorkletContext(
                                bounds.width(), bounds.height(), 1.0F,
                                Map.of(), Map.of(), 0.0));
        RenderColor result = RenderColor.TRANSPARENT;
        for (GuiPaintCommand command : commands) {
            GuiRect commandBounds = switch (command) {
                case GuiPaintCommand.Fill fill -> fill.bounds();
                case GuiPaintCommand.Box box -> box.bounds();
                case GuiPaintCommand.Image nested -> nested.bounds();
            };
            // Commands not covering the point add nothing; the rest are layered in command order
            // with source-over.
            if (!commandBounds.contains(x, y)) continue;
            RenderColor sample = switch (command) {
                case GuiPaintCommand.Fill fill -> fill.color();
                case GuiPaintCommand.Box box -> box.color();
                case GuiPaintCommand.Image nested -> {
                    // Nested images get their own local coordinates; the 0.0001 floor avoids
                    // dividing by a zero width or height, and the nested opacity scales only
                    // alpha.
                    float nestedU = (x - commandBounds.x()) / Math.max(0.0001F, commandBounds.width());
                    float nestedV = (y - commandBounds.y()) / Math.max(0.0001F, commandBounds.height());
                    RenderColor color = sampleImage(nested.image(), nestedU, nestedV, commandBounds, depth + 1);
                    yield RenderColor.argb(Math.round(color.alpha() * nested.opacity()),
                            color.red(), color.green(), color.blue());
                }
            };
            result = sourceOver(result, sample);
        }
        return result;
    }

    /**
     * Straight-alpha source-over: output alpha is a + b(1 − a) and each channel is the
     * alpha-weighted mix divided by it. Example: opaque red above anything stays opaque red; two
     * layers at alpha 0.5 give alpha 0.75.
     */
    private static RenderColor sourceOver(RenderColor below, RenderColor above) {
        float a = above.alpha() / 255.0F;
        float b = below.alpha() / 255.0F;
        float out = a + b * (1.0F - a);
        // Nearly transparent results return transparent instead of dividing by an alpha close to
        // zero.
        if (out <= 0.0001F) return RenderColor.TRANSPARENT;
        return RenderColor.argb(Math.round(out * 255.0F),
                Math.round((above.red() * a + below.red() * b * (1.0F - a)) / out),
                Math.round((above.green() * a + below.green() * b * (1.0F - a)) / out),
                Math.round((above.blue() * a + below.blue() * b * (1.0F - a)) / out));
    }

    private static float gradientProgress(GuiGradient gradient, float x, float y) {
        // Maps normalized coordinates to a gradient position: linear projects onto the angle's
        // direction through the centre 0.5, 0.5, so angle 0 gives progress equal to x; radial
        // divides distance from the centre by the radius; conic maps atan2's −π..π range to 0..1.
        return switch (gradient.type()) {
            case LINEAR -> {
                double radians = Math.toRadians(gradient.angleDegrees());
                yield (float) ((x - 0.5F) * Math.cos(radians) + (y - 0.5F) * Math.sin(radians) + 0.5D);
            }
            case RADIAL -> (float) Math.hypot(x - gradient.centerX(), y - gradient.centerY()) / gradient.radius();
            case CONIC -> (float) (Math.atan2(y - gradient.centerY(), x - gradient.centerX()) / (Math.PI * 2.0D) + 0.5D);
        };
    }

    private static float compose(float below, float above, GuiMaskComposite composite) {
        // ADD is a union (0.5 and 0.5 give 0.75), SUBTRACT removes the new layer (0.25), INTERSECT
        // multiplies (0.25) and EXCLUDE keeps the non-overlap (0.5); the result is clamped to
        // 0..1.
        float result = switch (composite) {
            case ADD -> above + below * (1.0F - above);
            case SUBTRACT -> below * (1.0F - above);
            case INTERSECT -> below * above;
            case EXCLUDE -> below + above - 2.0F * below * above;
        };
        return Math.max(0.0F, Math.min(1.0F, result));
    }

    private static boolean writeMask(
            RenderTarget target, GuiRect bounds, GuiCompositor.EffectSpace effectSpace, int width,
            int height, int samplesPerAxis, MaskSampler sampler
    ) {
        // Rasterises coverage over the device region of bounds with samplesPerAxis² sub-pixel
        // samples per pixel, then uploads only that region; target pixels outside it keep their
        // earlier content. An empty region writes nothing and returns false.
        DeviceRect region = deviceRect(bounds, width, height, effectSpace);
        if (region.empty()) return false;
        try (NativeImage image = new NativeImage(region.width(), region.height(), true)) {
            for (int py = region.top(); py < region.bottom(); py++) {
                for (int px = region.left(); px < region.right(); px++) {
                    float coverage = 0.0F;
                    for (int sampleY = 0; sampleY < samplesPerAxis; sampleY++) {
                        float deviceY = py + (sampleY + 0.5F) / samplesPerAxis;
                        float designY = effectSpace.toDesignY(deviceY, height);
                        for (int sampleX = 0; sampleX < samplesPerAxis; sampleX++) {
                            float deviceX = px + (sampleX + 0.5F) / samplesPerAxis;
                            float designX = effectSpace.toDesignX(deviceX, width);
                            coverage += sampler.sample(designX, designY);
                        }
                    }
                    // Averages the samples: with four per axis, 6 of 16 inside gives 0.375, stored
                    // as alpha 96.
                    coverage /= samplesPerAxis * samplesPerAxis;
                    int alpha = Math.max(0, Math.min(255, Math.round(coverage * 255.0F)));
                    // Coverage is stored in alpha over white, with pixels addressed relative to
                    // the region's top-left corner.
                    image.setPixel(px - region.left(), py - region.top(), (alpha << 24) | 0x00FFFFFF);
                }
            }
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(
                    target.getColorTexture(), image, 0, 0,
                    region.left(), region.top(), region.width(), region.height(), 0, 0);
        }
        return true;
    }

    static DeviceRect deviceRect(
            GuiRect bounds, int width, int height
    ) {
        // Fits a 1920 by 1080 design area into the target with uniform scale, centred: 2560 by
        // 1080 gives scale 1 and a 320-pixel horizontal offset. Edges are floored and ceiled
        // outward and clamped to the target.
        if (bounds == null || width <= 0 || height <= 0) return DeviceRect.EMPTY;
        // Maps a 1920x1080 design rectangle into the letterboxed device area.
        float scale = Math.min(width / 1920.0F, height / 1080.0F);
        float offsetX = (width - 1920.0F * scale) * 0.5F;
        float offsetY = (height - 1080.0F * scale) * 0.5F;
        return new DeviceRect(
                Math.max(0, (int) Math.floor(offsetX + bounds.x() * scale)),
                Math.max(0, (int) Math.floor(offsetY + bounds.y() * scale)),
                Math.min(width, (int) Math.ceil(offsetX + bounds.right() * scale)),
                Math.min(height, (int) Math.ceil(offsetY + bounds.bottom() * scale)));
    }

    static DeviceRect deviceRect(
            GuiRect bounds, int width, int height, GuiCompositor.EffectSpace effectSpace
    ) {
        if (bounds == null || width <= 0 || height <= 0) return DeviceRect.EMPTY;
        // Uses the effect space's normalized mapping; flooring the leading edges and ceiling the
        // trailing edges takes in every partly covered pixel, and the result is clamped to the
        // target.
        return new DeviceRect(
                Math.max(0, (int) Math.floor(effectSpace.normalizedX(bounds.x()) * width)),
                Math.max(0, (int) Math.floor(effectSpace.normalizedY(bounds.y()) * height)),
                Math.min(width, (int) Math.ceil(effectSpace.normalizedX(bounds.right()) * width)),
                Math.min(height, (int) Math.ceil(effectSpace.normalizedY(bounds.bottom()) * height)));
    }

    private static void ensurePipeline() {
        // Registers the effect pipeline once; its uniform block and sampler names must match the
        // ones apply and bind use.
        if (pipeline != null) return;
        Identifier screenQuad = Identifier.withDefaultNamespace("core/screenquad");
        pipeline = RenderPipelines.register(RenderPipeline
                .builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(Renderlib.id("pipeline/gui_effect"))
                .withVertexShader(screenQuad)
                .withFragmentShader(Renderlib.id("core/gui_effect"))
                .withUniform("GuiEffect", UniformType.UNIFORM_BUFFER)
                .withSampler("InSampler")
                .withSampler("BaseSampler")
                .withSampler("MaskSampler")
                .build());
    }

    private static void copy(RenderTarget source, RenderTarget target) {
        // Throws when either color texture is missing; otherwise copies the overlapping top-left
        // region of mip level 0, so differing sizes copy the smaller extent and leave the rest of
        // target unchanged.
        if (source.getColorTexture() == null || target.getColorTexture() == null) {
            throw new IllegalStateException("GUI target color attachment is unavailable");
        }
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                source.getColorTexture(), target.getColorTexture(), 0, 0, 0, 0,
                0, Math.min(source.width, target.width), Math.min(source.height, target.height));
    }

    private static RenderTarget mainTarget() {
        Minecraft client = Minecraft.getInstance();
        RenderTarget target = client == null ? null : client.getMainRenderTarget();
        // Returns null when there is no client, no main target, or a target with zero width or
        // height.
        return target == null || target.width <= 0 || target.height <= 0 ? null : target;
    }

    private static void bootstrap() {
        // Runs on first submit or capture: each client tick end calls the pool's safeBoundary, and
        // client shutdown releases layers, queued boundaries, the backdrop, queued roots, every
        // transition snapshot and finally the pool.
        if (bootstrapped) return;
        bootstrapped = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> POOL.safeBoundary());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            closeActiveLayers();
            GuiLayerBoundaryRenderState.clear();
            closeBackdrop();
            pendingRoots.clear();
            for (GuiOffscreenTargetPool.Lease lease : transitionSnapshots.values()) lease.close();
            transitionSnapshots.clear();
            POOL.close();
        });
    }

    /**
     * Releases the base copy of every layer whose END never arrived before the pass ended.
     */
    private static void closeActiveLayers() {
        while (!activeLayers.isEmpty()) activeLayers.pop().before().close();
    }

    private static void closeBackdrop() {
        if (backdrop != null) {
            backdrop.close();
            backdrop = null;
        }
    }

    private static void clearBackdropBoundaryState() {
        backdropBoundaryRequested = false;
        backdropBoundaryHandled = false;
    }

    private record PendingRoot(GuiCompositor.Node node, GuiCompositor.EffectSpace effectSpace) {
    }

    /**
     * Shader mode and the four float parameters for one single-pass filter.
     */
    private record FilterParameters(int mode, float a, float b, float c, float d) {
    }

    /** Axis-aligned inset geometry after its affine view transform has been applied. */
    private record RoundedInset(GuiRect bounds, float radius) {
    }

    /**
     * Tile coordinates for one mask sample; inside false means the layer contributes zero
     * coverage.
     */
    private record SampleCoordinates(float u, float v, boolean inside) {
        private static final SampleCoordinates OUTSIDE = new SampleCoordinates(0.0F, 0.0F, false);
    }

    /** A begin record and its original target copy are inseparable. */
    private record ActiveLayer(
            GuiLayerBoundary boundary, GuiOffscreenTargetPool.Lease before,
            GuiCompositor.EffectSpace effectSpace
    ) implements AutoCloseable {
        /**
         * Closing a layer returns its base copy to the pool.
         */
        @Override
        public void close() {
            before.close();
        }
    }

    /**
     * Pixel rectangle with a top-left origin, left and top inclusive, right and bottom exclusive.
     */
    record DeviceRect(int left, int top, int right, int bottom) {
        private static final DeviceRect EMPTY = new DeviceRect(0, 0, 0, 0);

        /**
         * Negative edges clamp to zero and right and bottom never fall below left and top: (-5,
         * 10, -2, 4) becomes (0, 10, 0, 10), which is empty.
         */
        DeviceRect {
            left = Math.max(0, left);
            top = Math.max(0, top);
            right = Math.max(left, right);
            bottom = Math.max(top, bottom);
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }

        boolean empty() {
            return width() <= 0 || height() <= 0;
        }
    }

    /** Returns mask coverage for a design-space coordinate. */
    @FunctionalInterface
    private interface MaskSampler {
        float sample(float x, float y);
    }
}
