/*
 * Runs queued GUI effect graphs against the main render target across one GUI pass, in order.
 * submit queues compiled roots, and beginGuiPass snapshots the main target into a backdrop lease.
 * renderLayerBoundary then brackets isolated layers, renderBackdropBoundary runs backdrop work
 * once it has been requested, and endGuiPass executes every queued root and releases all per-pass
 * leases. State inherited from GuiEffectExecution (pendingRoots, the layer stack, the backdrop
 * lease, the failure fields) is shared between these calls, and every entry point is synchronized.
 * Once failed is set, the shown entry points that check it become no-ops, and nothing in this
 * class clears it.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lannonia.Renderlib;
import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.internal.GuiLayerBoundaryRenderState;
import com.lannonia.api.gui.paint.GuiCornerRadii;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Every member is static, so all callers share one queue and one set of render targets per
 * process.
 */
public final class GuiEffectBackend extends GuiEffectExecution {
    GuiEffectBackend() {
    }

    /**
     * bootstrap runs even for a null compilation, so the first call initialises shared state
     * either way. Each root is queued with its compilation's effect space so roots from different
     * compilations keep their own coordinate mapping.
     */
    static synchronized void submit(GuiCompositor.Compilation compilation) {
        bootstrap();
        if (compilation == null) {
            return;
        }
        for (GuiCompositor.Node root : compilation.graph().roots()) {
            pendingRoots.add(new GuiEffectCore.PendingRoot(root, compilation.effectSpace()));
        }
    }

    static synchronized void requestBackdropBoundary() {
        // Only sets the flag. renderBackdropBoundary does nothing until this has been called.
        backdropBoundaryRequested = true;
    }

    static synchronized void captureViewTransition(GuiViewTransition transition) {
        bootstrap();
        // Any earlier snapshot for the same transition is closed first, so the map holds at most
        // one live lease per transition and a re-capture never leaks the old one.
        releaseViewTransition(transition);
        if (transition == null || failed || !RenderSystem.isOnRenderThread()) {
            return;
        }
        RenderTarget main = mainTarget();
        if (main == null) {
            return;
        }
        // The snapshot matches the main target's full pixel size, so later compositing can sample
        // it one-to-one.
        GuiOffscreenTargetPool.Lease snapshot = POOL.acquire(
                "RenderLib view-transition snapshot",
                main.width,
                main.height,
                false
        );
        if (snapshot != null) {
            copy(main, snapshot.target());
            transitionSnapshots.put(transition, snapshot);
        } else {
            // A refused allocation is only recorded. hasViewTransitionSnapshot then reports false
            // for this transition.
            lastFailure = "Transient target budget could not allocate a view-transition snapshot";
        }
    }

    static synchronized boolean hasViewTransitionSnapshot(GuiViewTransition transition) {
        return transition != null && transitionSnapshots.containsKey(transition);
    }

    static synchronized void releaseViewTransition(GuiViewTransition transition) {
        GuiOffscreenTargetPool.Lease snapshot = transitionSnapshots.remove(transition);
        if (snapshot != null) {
            snapshot.close();
        }
    }

    static boolean canClaimBackdropBoundary(Screen screen) {
        return canClaimBackdropBoundary(
                screen != null,
                screen instanceof ManagedGuiScreen,
                screen != null && screen.isInGameUi(),
                screen instanceof ChatScreen
        );
    }

    static boolean canClaimBackdropBoundary(
            boolean screenPresent,
            boolean managedScreen,
            boolean inGameScreen,
            boolean transparentOverlayScreen
    ) {
        // A claim is refused only for a present screen that is none of managed, in-game or chat.
        // For example, no screen gives true, while a plain non-managed menu screen gives false.
        return !screenPresent || managedScreen || inGameScreen || transparentOverlayScreen;
    }

    public static synchronized void beginGuiPass() {
        // Without queued roots there is nothing to composite, so no backdrop is taken and the
        // lease from the previous pass stays untouched until closeBackdrop runs.
        if (pendingRoots.isEmpty() || failed || !RenderSystem.isOnRenderThread()) {
            return;
        }
        backdropBoundaryHandled = false;
        // The active effect space follows the first queued root, so later roots are assumed to
        // share its mapping for pass-wide work.
        activeEffectSpace = pendingRoots.isEmpty()
                ? GuiCompositor.EffectSpace.virtualDefault()
                : pendingRoots.getFirst().effectSpace();
        RenderTarget main = mainTarget();
        if (main == null) {
            return;
        }
        // The previous backdrop lease is released before a new one is acquired, so only one
        // backdrop is held at a time.
        closeBackdrop();
        backdrop = POOL.acquire("RenderLib GUI backdrop", main.width, main.height, false);
        if (backdrop != null) {
            copy(main, backdrop.target());
            // A successful capture clears any stale failure message from an earlier frame.
            lastFailure = null;
        } else {
            lastFailure = "Transient target budget could not allocate the GUI backdrop";
        }
    }

    public static synchronized void renderLayerBoundary() {
        // One boundary record is consumed per call, so callers must invoke this once for each
        // recorded BEGIN or END.
        GuiLayerBoundary boundary = GuiLayerBoundaryRenderState.poll();
        if (boundary == null || failed || !RenderSystem.isOnRenderThread()) {
            return;
        }
        RenderTarget main = mainTarget();
        if (main == null) {
            return;
        }
        // BEGIN captures the pixels under the layer before its content is drawn. That captured
        // base is what the END branch composites against.
        if (boundary.phase() == GuiLayerBoundary.Phase.BEGIN) {
            GuiOffscreenTargetPool.Lease before = POOL.acquire(
                    "RenderLib isolated layer base",
                    main.width,
                    main.height,
                    false
            );
            if (before == null) {
                lastFailure = "Transient target budget could not allocate an isolated stacking context";
                return;
            }
            GuiCompositor.EffectSpace layerSpace = effectSpace(boundary);
            // Rounded and path-clipped layers copy only their device-space region, which saves
            // bandwidth. Every other kind copies the whole frame.
            if (usesBoundedLayerComposite(boundary.kind())) {
                copyRegion(
                        main,
                        before.target(),
                        boundary.bounds(),
                        layerSpace,
                        layerCopyRegion(boundary, main.width, main.height)
                );
            } else {
                copy(main, before.target());
            }
            // The layer keeps its own effect space so END uses the same mapping even if later
            // boundaries differ.
            activeLayers.push(new GuiEffectCore.ActiveLayer(boundary, before, layerSpace));
            return;
        }

        // BEGIN and END must nest like a stack with matching ids. On a mismatch, the open layer is
        // kept and the stray END is dropped.
        GuiEffectCore.ActiveLayer active = activeLayers.peek();
        if (active == null || active.boundary().id() != boundary.id()) {
            lastFailure = "Unbalanced GUI layer boundary";
            return;
        }
        // Pop happens before acquiring output, so a failed allocation still drops the layer and
        // the try closes its base lease.
        activeLayers.pop();
        // Resources close in reverse order, output (when allocated) then active, on every return
        // path. Try-with-resources skips closing a null lease.
        try (active; GuiOffscreenTargetPool.Lease output = POOL.acquire(
                "RenderLib isolated layer output",
                main.width,
                main.height,
                false
        )) {
            if (output == null) {
                lastFailure = "Transient target budget could not composite an isolated stacking context";
                return;
            }
            ensurePipeline();
            GuiCompositor.EffectSpace layerSpace = active.effectSpace();
            if (boundary.kind() == GuiLayerBoundary.Kind.ISOLATED_GROUP) {
                try (GuiOffscreenTargetPool.Lease mask = POOL.acquire(
                        "RenderLib isolated layer mask",
                        main.width,
                        main.height,
                        false
                )) {
                    if (mask == null) {
                        lastFailure = "Transient target budget could not composite an isolated stacking context";
                        return;
                    }
                    // Blends the drawn layer (main) over its captured base with shader mode 24 and
                    // the boundary's opacity across the whole visible design area, writing into
                    // output.
                    apply(
                            main,
                            active.before().target(),
                            mask.target(),
                            output.target(),
                            layerSpace.visibleDesignBounds(),
                            layerSpace,
                            24,
                            boundary.opacity(),
                            0.0F,
                            0.0F,
                            0.0F
                    );
                    // The entire output replaces main, since this composite covers the full
                    // visible bounds.
                    copy(output.target(), main);
                }
                return;
            }
            if (boundary.kind() == GuiLayerBoundary.Kind.ROUNDED_OVERFLOW) {
                GuiEffectCore.DeviceRect region = layerCopyRegion(boundary, main.width, main.height);
                // An empty device region means the layer is off-target, so main is left exactly as
                // drawn.
                if (!region.empty()) {
                    applyRoundedBoundary(main, active.before().target(), output.target(), boundary, layerSpace, region);
                    copyRegion(output.target(), main, boundary.bounds(), layerSpace, region);
                }
                return;
            }
            // Any kind other than ISOLATED_GROUP and ROUNDED_OVERFLOW is handled as a path clip.
            applyPathBoundary(main, active.before().target(), output.target(), boundary, layerSpace);
        }
    }

    static void applyPathBoundary(
            RenderTarget foreground,
            RenderTarget background,
            RenderTarget output,
            GuiLayerBoundary boundary,
            GuiCompositor.EffectSpace effectSpace
    ) {
        // The region is clamped to the target size, so an off-screen clip returns before any mask
        // is allocated.
        GuiEffectCore.DeviceRect region = layerCopyRegion(boundary, foreground.width, foreground.height);
        if (region.empty()) {
            return;
        }
        GuiCompositor.ClipEffect clip = new GuiCompositor.ClipEffect(
                boundary.clip().path(),
                boundary.clip().reference(),
                boundary.clip().visualTransform()
        );
        try (GuiOffscreenTargetPool.Lease mask = POOL.acquire(
                "RenderLib path-clip layer mask",
                foreground.width,
                foreground.height,
                false
        )) {
            if (mask == null) {
                lastFailure = "Transient target budget could not composite a path-clip layer";
                return;
            }
            // If the mask cannot be written, the function returns early and main keeps the
            // unclipped layer content.
            if (!writeClipMask(mask.target(), clip, boundary.bounds(), effectSpace, foreground.width, foreground.height)) {
                return;
            }
            apply(
                    foreground,
                    background,
                    mask.target(),
                    output,
                    boundary.bounds(),
                    effectSpace,
                    20,
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0F
            );
            // Only the clip region is copied back, so pixels outside the bounds keep main's
            // current content.
            copyRegion(output, foreground, boundary.bounds(), effectSpace, region);
        }
    }

    static void applyRoundedBoundary(
            RenderTarget foreground,
            RenderTarget background,
            RenderTarget output,
            GuiLayerBoundary boundary,
            GuiCompositor.EffectSpace effectSpace,
            GuiEffectCore.DeviceRect region
    ) {
        // Seed the composite region of the output from the isolated-layer base.
        copyRegion(background, output, boundary.bounds(), effectSpace, region);
        // The view is checked before the uniform buffer is created. A closed view throws rather
        // than recording into a dead texture.
        GpuTextureView outputView = output.getColorTextureView();
        if (outputView == null || outputView.isClosed()) {
            throw new IllegalStateException("GUI rounded-layer output is unavailable");
        }
        ByteBuffer data = roundedBoundaryUniformData(
                boundary,
                output.width,
                output.height,
                effectSpace
        );
        // The uniform buffer is created with 136 bytes, and both the buffer and the pass are
        // closed at the end of the try.
        try (
                GpuBuffer uniform = RenderSystem.getDevice().createBuffer(
                        () -> "RenderLib rounded-layer uniform",
                        136,
                        data
                );
                RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> "RenderLib rounded-layer composite",
                        outputView,
                        OptionalInt.empty()
                )
        ) {
            pass.setPipeline(pipeline);
            pass.setUniform("GuiEffect", uniform);
            bind(pass, "InSampler", foreground);
            bind(pass, "BaseSampler", background);
            bind(pass, "MaskSampler", background);
            // The scissor y is measured from the bottom of the target. For example, with output
            // height 1080 and a region bottom of 300 and height 100, the scissor starts at y 780.
            pass.enableScissor(region.left(), output.height - region.bottom(), region.width(), region.height());
            // A single three-vertex draw, with the scissor limiting writes to the region.
            pass.draw(0, 3);
        }
    }

    static GuiEffectCore.DeviceRect layerCopyRegion(GuiLayerBoundary boundary, int width, int height) {
        // Uses the boundary's recorded effect space, not the pass's active one, so BEGIN and END
        // compute the same rectangle.
        return deviceRect(boundary.bounds(), width, height, effectSpace(boundary));
    }

    static boolean usesBoundedLayerComposite(GuiLayerBoundary.Kind kind) {
        return kind == GuiLayerBoundary.Kind.ROUNDED_OVERFLOW
                || kind == GuiLayerBoundary.Kind.PATH_CLIP;
    }

    static ByteBuffer roundedBoundaryUniformData(
            GuiLayerBoundary boundary,
            int width,
            int height,
            GuiCompositor.EffectSpace effectSpace
    ) {
        GuiRect bounds = boundary.bounds();
        // The radii are normalised against the bounds first, so oversized corners are scaled to
        // fit before mode selection and packing.
        GuiCornerRadii radii = boundary.radii().normalized(bounds.width(), bounds.height());
        int mode = roundedBoundaryMode(boundary);
        // Mode 21 puts the single uniform radius into the scalar slot, and mode 25 puts the
        // opacity there instead.
        ByteBuffer data = uniformData(
                bounds,
                width,
                height,
                effectSpace,
                mode,
                mode == 21 ? radii.uniformRadius() : boundary.opacity(),
                0.0F,
                0.0F,
                0.0F,
                0.0F
        );
        // Corner radii start at byte offset 64: the four X radii, then the four Y radii.
        data.position(64);
        data.putFloat(radii.topLeftX());
        data.putFloat(radii.topRightX());
        data.putFloat(radii.bottomRightX());
        data.putFloat(radii.bottomLeftX());
        data.putFloat(radii.topLeftY());
        data.putFloat(radii.topRightY());
        data.putFloat(radii.bottomRightY());
        data.putFloat(radii.bottomLeftY());
        // After the eight floats the position is 96, so flip leaves the buffer readable from byte
        // 0 to 96.
        return data.flip();
    }

    static int roundedBoundaryMode(GuiLayerBoundary boundary) {
        GuiRect bounds = boundary.bounds();
        GuiCornerRadii radii = boundary.radii().normalized(bounds.width(), bounds.height());
        // Mode 21 is chosen only for an effectively opaque layer with uniform circular corners.
        // For example, opacity 1.0 with four 8-by-8 corners gives 21, while opacity 0.5 with the
        // same corners gives 25.
        return boundary.opacity() >= 0.9999F && radii.isUniformCircular()
                ? 21
                : 25;
    }

    static GuiCompositor.EffectSpace effectSpace(GuiLayerBoundary boundary) {
        return new GuiCompositor.EffectSpace(
                boundary.screenWidth(),
                boundary.screenHeight(),
                boundary.scale(),
                boundary.offsetX(),
                boundary.offsetY()
        );
    }

    /**
     * Returns true whenever a backdrop was requested, roots are queued and this runs on the render
     * thread, even when it fails. False means the caller should handle the boundary itself.
     */
    public static synchronized boolean renderBackdropBoundary() {
        if (!backdropBoundaryRequested || pendingRoots.isEmpty() || !RenderSystem.isOnRenderThread()) {
            return false;
        }
        RenderTarget main = mainTarget();
        // A missing target or an earlier failure still counts as handled, so the caller does not
        // fall back to another path.
        if (main == null || failed) {
            backdropBoundaryHandled = true;
            return true;
        }
        try (
                GuiOffscreenTargetPool.Lease ping = POOL.acquire(
                        "RenderLib GUI backdrop ping", main.width, main.height, false
                );
                GuiOffscreenTargetPool.Lease pong = POOL.acquire(
                        "RenderLib GUI backdrop pong", main.width, main.height, false
                );
                GuiOffscreenTargetPool.Lease mask = POOL.acquire(
                        "RenderLib GUI backdrop mask", main.width, main.height, false
                );
                GuiOffscreenTargetPool.Lease blurSource = POOL.acquire(
                        "RenderLib GUI backdrop reduced source",
                        reducedSize(main.width),
                        reducedSize(main.height),
                        false
                );
                GuiOffscreenTargetPool.Lease blurPing = POOL.acquire(
                        "RenderLib GUI backdrop reduced ping",
                        reducedSize(main.width),
                        reducedSize(main.height),
                        false
                );
                GuiOffscreenTargetPool.Lease blurPong = POOL.acquire(
                        "RenderLib GUI backdrop reduced pong",
                        reducedSize(main.width),
                        reducedSize(main.height),
                        false
                )
        ) {
            // The backdrop lease from beginGuiPass is checked too, because its allocation may have
            // failed earlier.
            if (ping == null || pong == null || mask == null || blurSource == null
                    || blurPing == null || blurPong == null || backdrop == null) {
                lastFailure = "Transient target budget could not allocate the backdrop-filter working set";
                backdropBoundaryHandled = true;
                return true;
            }
            ensurePipeline();
            // The backdrop is refreshed from main here, so content drawn since beginGuiPass is
            // included.
            copy(main, backdrop.target());
            // The queue is iterated but not drained, so the same roots still run in endGuiPass.
            for (GuiEffectCore.PendingRoot pending : pendingRoots) {
                executeBackdropNode(
                        pending.node(),
                        pending.effectSpace(),
                        main,
                        backdrop.target(),
                        ping.target(),
                        pong.target(),
                        blurSource.target(),
                        blurPing.target(),
                        blurPong.target(),
                        mask.target()
                );
            }
            backdropBoundaryHandled = true;
            return true;
        } catch (RuntimeException error) {
            // Setting failed disables the later effect work in this pass and in following passes,
            // while already-drawn content stays in main.
            failed = true;
            lastFailure = error.getClass().getSimpleName() + ": " + error.getMessage();
            backdropBoundaryHandled = true;
            Renderlib.LOGGER.error(
                    "RenderLib GUI backdrop backend failed closed; earlier content remains visible",
                    error
            );
            return true;
        }
    }

    public static synchronized void endGuiPass() {
        // Roots are copied and the queue cleared first, so it is empty on every exit path and
        // later submits belong to the next pass.
        List<GuiEffectCore.PendingRoot> roots = List.copyOf(pendingRoots);
        pendingRoots.clear();
        if (roots.isEmpty() || failed || !RenderSystem.isOnRenderThread()) {
            // The same four cleanup steps run on every exit, so no layer, boundary record,
            // backdrop or request outlives the pass.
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
        try (
                GuiOffscreenTargetPool.Lease ping = POOL.acquire(
                        "RenderLib GUI effect ping", main.width, main.height, false
                );
                GuiOffscreenTargetPool.Lease pong = POOL.acquire(
                        "RenderLib GUI effect pong", main.width, main.height, false
                );
                GuiOffscreenTargetPool.Lease mask = POOL.acquire(
                        "RenderLib GUI effect mask", main.width, main.height, false
                )
        ) {
            // This return still goes through finally, so cleanup runs even when the working set is
            // refused.
            if (ping == null || pong == null || mask == null) {
                lastFailure = "Transient target budget could not allocate the GUI effect working set";
                return;
            }
            ensurePipeline();
            // Roots run in submission order, each drawing into main with the shared ping, pong and
            // mask targets.
            for (GuiEffectCore.PendingRoot root : roots) {
                execute(
                        root.node(),
                        root.effectSpace(),
                        main,
                        ping.target(),
                        pong.target(),
                        mask.target(),
                        false
                );
            }
        } catch (RuntimeException error) {
            failed = true;
            lastFailure = error.getClass().getSimpleName() + ": " + error.getMessage();
            Renderlib.LOGGER.error(
                    "RenderLib GUI effect backend failed closed; base GUI remains visible",
                    error
            );
        } finally {
            // Runs after success, failure or early return. Any layer still open because of an
            // unmatched BEGIN has its lease released here.
            closeActiveLayers();
            GuiLayerBoundaryRenderState.clear();
            closeBackdrop();
            clearBackdropBoundaryState();
        }
    }
}
