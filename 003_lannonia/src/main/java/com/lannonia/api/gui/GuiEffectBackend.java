/*
 * Runs the GUI effect passes for each frame on the render thread, using static state shared by
 * every entry point. submit queues the compiled roots that need effects, beginGuiPass prepares the
 * target pool, and renderLayerBoundary and renderBackdropBoundary handle boundaries as they come
 * up mid-frame. endGuiPass then composites every queued root with full-size ping/pong targets and
 * resets the frame state. A runtime error in the backdrop or end pass sets a sticky failed flag,
 * which skips all later effect work while the base GUI stays visible. View-transition snapshots
 * live outside this frame cycle, held as pool leases keyed by transition until released.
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
 * Entry points are static and the public or mutating ones are synchronized on the class, so frame
 * state such as pendingRoots, activeLayers and the backdrop lease is changed by one caller at a
 * time.
 */
public final class GuiEffectBackend extends GuiEffectExecution {
    GuiEffectBackend() {
    }

    /**
     * bootstrap runs before the null check, so even a null compilation initializes the backend;
     * roots whose requirements report nothing are dropped instead of queued.
     */
    static synchronized void submit(GuiCompositor.Compilation compilation) {
        bootstrap();
        if (compilation == null) return;
        for (GuiCompositor.Node root : compilation.graph().roots()) {
            if (GuiEffectRequirements.of(root).any()) {
                // Each root keeps the effect space of its own compilation, so roots submitted from
                // different compilations are composited in their own coordinate mappings.
                pendingRoots.add(new GuiEffectCore.PendingRoot(root, compilation.effectSpace()));
            }
        }
    }

    static synchronized void requestBackdropBoundary() {
        // Read by renderBackdropBoundary and reset when finishGuiPass clears the backdrop boundary
        // state, so the request lasts for one frame only.
        backdropBoundaryRequested = true;
    }

    static synchronized void captureViewTransition(GuiViewTransition transition) {
        bootstrap();
        // The earlier snapshot for this transition is closed before any early return, so a
        // recapture that is skipped or fails leaves no stale snapshot and
        // hasViewTransitionSnapshot then reports false.
        releaseViewTransition(transition);
        if (transition == null || failed || !RenderSystem.isOnRenderThread()) return;
        RenderTarget main = mainTarget();
        if (main == null) return;
        // The snapshot is a full-size copy of the main target, held until releaseViewTransition
        // closes its lease.
        var lease = POOL.acquire("RenderLib view-transition snapshot", main.width, main.height, false);
        if (lease == null) {
            lastFailure = "Transient target budget could not allocate a view-transition snapshot";
            return;
        }
        copy(main, lease.target());
        transitionSnapshots.put(transition, lease);
    }

    static synchronized boolean hasViewTransitionSnapshot(GuiViewTransition transition) {
        return transition != null && transitionSnapshots.containsKey(transition);
    }

    static synchronized void releaseViewTransition(GuiViewTransition transition) {
        // Removing and closing together returns the lease to the pool exactly once; a transition
        // with no snapshot is a no-op.
        GuiOffscreenTargetPool.Lease lease = transitionSnapshots.remove(transition);
        if (lease != null) lease.close();
    }

    /**
     * A null screen maps to screenPresent false, which makes the boundary claimable for the HUD;
     * for example a ChatScreen returns true through the overlay flag, while a plain non-managed,
     * non-in-game screen returns false.
     */
    static boolean canClaimBackdropBoundary(Screen screen) {
        return canClaimBackdropBoundary(
            screen != null,
            screen instanceof ManagedGuiScreen,
            screen != null && screen.isInGameUi(),
            screen instanceof ChatScreen
        );
    }

    static boolean canClaimBackdropBoundary(boolean screenPresent, boolean managedScreen, boolean inGameScreen, boolean transparentOverlayScreen) {
        // Without a screen (the HUD) the boundary is always claimable; otherwise only managed,
        // in-game or transparent overlay screens may own the backdrop crop.
        return !screenPresent || managedScreen || inGameScreen || transparentOverlayScreen;
    }

    public static synchronized void beginGuiPass() {
        // Telemetry and pool frame statistics start on every call, before any early return, so
        // frames without effects are still counted.
        GuiEffectTelemetry.begin();
        POOL.beginFrameStats();
        RenderTarget frameTarget = mainTarget();
        if (frameTarget != null) {
            POOL.prepareFrame(frameTarget.width, frameTarget.height);
        }
        // lastFailure is cleared only while not failed, so the message that caused a sticky
        // failure keeps being reported on later frames.
        POOL.safeBoundary();
        if (!failed) lastFailure = null;
        // The rest of setup runs only when roots are queued, the backend has not failed and the
        // call is on the render thread.
        if (pendingRoots.isEmpty() || failed || !RenderSystem.isOnRenderThread()) return;
        backdropBoundaryHandled = false;
        activeEffectSpace = pendingRoots.isEmpty() ? GuiCompositor.EffectSpace.virtualDefault() : pendingRoots.getFirst().effectSpace();
        RenderTarget main = mainTarget();
        if (main == null) return;
        // Releases any backdrop lease still held, so each frame's backdrop capture starts from a
        // fresh acquisition in renderBackdropBoundary.
        closeBackdrop();
        if (!pendingRequirements().backdropCapture()) {
            lastFailure = null;
            return;
        }
    }

    /**
     * Handles one polled boundary per call. Foreground-effect and backdrop-filter boundaries
     * render at once, while the other kinds come as BEGIN/END pairs matched through the
     * activeLayers stack by boundary id.
     */
    public static synchronized void renderLayerBoundary() {
        GuiLayerBoundary boundary = GuiLayerBoundaryRenderState.poll();
        if (boundary == null || failed || !RenderSystem.isOnRenderThread()) return;
        RenderTarget main = mainTarget();
        if (main == null) return;
        if (boundary.kind() == GuiLayerBoundary.Kind.FOREGROUND_EFFECT) {
            GuiForegroundEffects.renderBoundary(boundary, main);
            return;
        }
        if (boundary.kind() == GuiLayerBoundary.Kind.BACKDROP_FILTER) {
            renderBackdropLayer(boundary, main);
            return;
        }
        if (boundary.phase() == GuiLayerBoundary.Phase.BEGIN) {
            GuiCompositor.EffectSpace layerSpace = effectSpace(boundary);
            GuiEffectCore.DeviceRect region = layerCopyRegion(boundary, main.width, main.height);
            // A layer is pushed even when its region is empty or its snapshot cannot be allocated,
            // with a null base, so the matching END still pops its own entry and keeps the stack
            // balanced.
            if (region.empty()) {
                activeLayers.push(new GuiEffectCore.ActiveLayer(boundary, null, layerSpace));
                return;
            }
            var before = acquireMappedTarget("RenderLib isolated layer base", region, main);
            if (before == null) {
                lastFailure = "Transient target budget could not allocate an isolated stacking context";
                activeLayers.push(new GuiEffectCore.ActiveLayer(boundary, null, effectSpace(boundary)));
                return;
            }
            // The base snapshot holds what the main target showed under the layer before its
            // content was drawn; END blends against this copy.
            copy(main, before.target());
            activeLayers.push(new GuiEffectCore.ActiveLayer(boundary, before, layerSpace));
            return;
        }
        GuiEffectCore.ActiveLayer active = activeLayers.isEmpty() ? null : activeLayers.pop();
        // On an id mismatch the popped layer is closed and discarded, and nothing is composited
        // for this END.
        if (active == null || active.boundary().id() != boundary.id()) {
            if (active != null) active.close();
            lastFailure = "Unbalanced GUI layer boundary";
            return;
        }
        // Closing the popped layer releases its base lease on every path below, including the
        // early returns.
        try (active) {
            try (var output = acquireMappedTarget(
                "RenderLib isolated layer output",
                layerCopyRegion(boundary, main.width, main.height),
                main
            )) {
                // A null base means BEGIN had an empty region or no budget, so the layer content
                // drawn since then is left in the main target as is.
                if (active.before() == null) return;
                if (output == null) {
                    lastFailure = "Transient target budget could not composite an isolated stacking context";
                    return;
                }
                ensurePipeline();
                GuiCompositor.EffectSpace layerSpace = active.effectSpace();
                if (boundary.kind() == GuiLayerBoundary.Kind.ISOLATED_GROUP) {
                    // The main target, holding the layer content, is blended over the base
                    // snapshot with the boundary opacity, and the result is copied back into main.
                    apply(
                        main,
                        active.before().target(),
                        active.before().target(),
                        output.target(),
                        boundary.bounds(),
                        layerSpace,
                        24,
                        boundary.opacity(),
                        0.0F,
                        0.0F,
                        0.0F
                    );
                    copy(output.target(), main);
                    return;
                }
                if (boundary.kind() != GuiLayerBoundary.Kind.ROUNDED_OVERFLOW) {
                    // Every kind other than isolated group and rounded overflow takes the
                    // path-clip route, which copies its own result into main, so there is no copy
                    // here.
                    applyPathBoundary(main, active.before().target(), output.target(), boundary, layerSpace);
                    return;
                }
                GuiEffectCore.DeviceRect region = layerCopyRegion(boundary, main.width, main.height);
                if (region.empty()) return;
                applyRoundedBoundary(main, active.before().target(), output.target(), boundary, layerSpace, region);
                copy(output.target(), main);
            }
        }
    }

    /**
     * Wraps the boundary's filters in a synthetic backdrop node, with a single clip child when the
     * boundary carries a clip. It then runs that node against a full-size source target.
     */
    private static void renderBackdropLayer(GuiLayerBoundary boundary, RenderTarget main) {
        GuiCompositor.EffectSpace space = effectSpace(boundary);
        GuiCompositor.Node clip = boundary.clip() == null ? null : new GuiCompositor.Node(
            GuiCompositor.Kind.CLIP,
            "backdrop-boundary",
            boundary.bounds(),
            List.of(),
            false,
            new GuiCompositor.ClipEffect(boundary.clip().path(), boundary.clip().reference(), boundary.clip().visualTransform())
        );
        GuiCompositor.Node node = new GuiCompositor.Node(
            GuiCompositor.Kind.BACKDROP,
            "backdrop-boundary",
            boundary.bounds(),
            clip == null ? List.of() : List.of(clip),
            false,
            boundary.effects().filters()
        );
        try (var source = POOL.acquire("RenderLib ordered backdrop source", main.width, main.height, false)) {
            if (source == null) {
                lastFailure = "Transient target budget could not allocate an ordered backdrop source";
                return;
            }
            ensurePipeline();
            executeBackdropNode(node, space, main, source.target());
        } catch (RuntimeException error) {
            lastFailure = "Ordered backdrop degraded: " + error.getMessage();
        }
    }

    static void applyPathBoundary(
        RenderTarget foreground,
        RenderTarget background,
        RenderTarget output,
        GuiLayerBoundary boundary,
        GuiCompositor.EffectSpace effectSpace
    ) {
        // An empty device region means nothing to clip, so foreground is left untouched.
        GuiEffectCore.DeviceRect region = layerCopyRegion(boundary, foreground.width, foreground.height);
        if (region.empty()) return;
        // The boundary's clip is dereferenced without a null check, so callers must send only
        // boundaries that carry a clip.
        GuiLayerBoundary.Clip boundaryClip = boundary.clip();
        GuiCompositor.ClipEffect clip = new GuiCompositor.ClipEffect(
            boundaryClip.path(),
            boundaryClip.reference(),
            boundaryClip.visualTransform()
        );
        // The mask is sized to the device region rather than the full screen, which keeps the
        // lease within the transient budget for small clips.
        try (var mask = POOL.acquire("RenderLib path-clip layer mask", region.width(), region.height(), false)) {
            if (mask == null) {
                lastFailure = "Transient target budget could not composite a path-clip layer";
                return;
            }
            // If the mask cannot be written the composite is skipped and foreground keeps the
            // unclipped layer content.
            if (!writeClipMask(mask.target(), clip, boundary.bounds(), effectSpace, foreground.width, foreground.height)) return;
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
            copy(output, foreground);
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
        // The output first receives a copy of background, so any pixel outside the scissored draw
        // below keeps the pre-layer content when output is later copied into main.
        invalidateMaskUpload(output);
        copy(background, output);
        GpuTextureView outputView = output.getColorTextureView();
        // A missing or closed output view throws, so the caller's error handling deals with it
        // instead of drawing into nothing.
        if (outputView == null || outputView.isClosed()) {
            throw new IllegalStateException("GUI rounded-layer output is unavailable");
        }
        GuiEffectTargetSpace.Region outputRegion = targetRegion(output);
        // Uniform layout: the common effect block and radii fill the first 96 bytes, three 16-byte
        // target mappings follow at 96, 112 and 128, and the output size sits at 144 and 148.
        ByteBuffer data = roundedBoundaryUniformData(boundary, outputRegion.width(), outputRegion.height(), effectSpace);
        GuiEffectTargetSpace.writeMapping(data, 96, targetRegion(foreground));
        GuiEffectTargetSpace.writeMapping(data, 112, targetRegion(background));
        GuiEffectTargetSpace.writeMapping(data, 128, outputRegion);
        data.putFloat(144, output.width);
        data.putFloat(148, output.height);
        GuiEffectCore.DeviceRect localRegion = targetDeviceRect(boundary.bounds(), output, effectSpace);
        try (
            GpuBuffer uniform = RenderSystem.getDevice().createBuffer(() -> "RenderLib rounded-layer uniform", 136, data);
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
            // No separate mask target exists for rounded layers, so the mask slot is bound to
            // background as well.
            bind(pass, "MaskSampler", background);
            // The y origin is flipped from top-down bounds to bottom-up scissor space; for an
            // output 1080 high and a region with bottom 300 and height 100, the scissor starts at
            // y = 780.
            pass.enableScissor(
                localRegion.left(),
                output.height - localRegion.bottom(),
                localRegion.width(),
                localRegion.height()
            );
            pass.draw(0, 3);
            GuiEffectTelemetry.passed();
        }
    }

    static GuiEffectCore.DeviceRect layerCopyRegion(GuiLayerBoundary boundary, int width, int height) {
        // Uses the boundary's own effect space rather than activeEffectSpace, so BEGIN and END
        // compute the same region for a boundary.
        return deviceRect(boundary.bounds(), width, height, effectSpace(boundary));
    }

    static boolean usesBoundedLayerComposite(GuiLayerBoundary.Kind kind) {
        return kind == GuiLayerBoundary.Kind.ROUNDED_OVERFLOW
            || kind == GuiLayerBoundary.Kind.PATH_CLIP
            || kind == GuiLayerBoundary.Kind.ISOLATED_GROUP;
    }

    static ByteBuffer roundedBoundaryUniformData(
        GuiLayerBoundary boundary,
        int width,
        int height,
        GuiCompositor.EffectSpace effectSpace
    ) {
        GuiRect bounds = boundary.bounds();
        // Radii are normalized against the bounds before use, so both the mode choice and the
        // uniform values see the same adjusted corners.
        GuiCornerRadii radii = boundary.radii().normalized(bounds.width(), bounds.height());
        int mode = roundedBoundaryMode(boundary);
        ByteBuffer buffer = uniformData(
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
        // The eight radii are written as relative floats from byte 64: X radii clockwise from
        // top-left, then Y radii in the same order, ending at byte 96 where the caller's absolute
        // mapping writes begin.
        buffer.position(64);
        buffer.putFloat(radii.topLeftX());
        buffer.putFloat(radii.topRightX());
        buffer.putFloat(radii.bottomRightX());
        buffer.putFloat(radii.bottomLeftX());
        buffer.putFloat(radii.topLeftY());
        buffer.putFloat(radii.topRightY());
        buffer.putFloat(radii.bottomRightY());
        buffer.putFloat(radii.bottomLeftY());
        // The position is reset to zero so whoever reads the buffer sees it from its first byte.
        return buffer.position(0);
    }

    static int roundedBoundaryMode(GuiLayerBoundary boundary) {
        GuiRect bounds = boundary.bounds();
        GuiCornerRadii radii = boundary.radii().normalized(bounds.width(), bounds.height());
        // Mode 21 is chosen only for effectively opaque layers with uniform circular corners; for
        // example opacity 1.0 with equal circular radii gives 21, while opacity 0.5 or mixed radii
        // gives 25. The 0.9999 threshold counts a nearly opaque layer as opaque.
        return boundary.opacity() >= 0.9999F && radii.isUniformCircular() ? 21 : 25;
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

    public static synchronized boolean renderBackdropBoundary() {
        // A false result means nothing was consumed: no request was made, no roots are queued, or
        // the call is off the render thread.
        if (!backdropBoundaryRequested || pendingRoots.isEmpty()) return false;
        if (!RenderSystem.isOnRenderThread()) return false;
        RenderTarget main = mainTarget();
        // With no main target or an earlier failure, the boundary is still marked handled and true
        // is returned, though nothing is drawn.
        if (main == null || failed) {
            backdropBoundaryHandled = true;
            return true;
        }
        try {
            if (backdrop == null) {
                backdrop = POOL.acquire("RenderLib GUI backdrop source", main.width, main.height, false);
            }
            if (backdrop == null) {
                lastFailure = "Transient target budget could not allocate the backdrop source";
                backdropBoundaryHandled = true;
                return true;
            }
            ensurePipeline();
            // Backdrop nodes of all queued roots run in submission order into the same backdrop
            // target.
            for (GuiEffectCore.PendingRoot pending : pendingRoots) {
                executeBackdropNode(pending.node(), pending.effectSpace(), main, backdrop.target());
            }
            backdropBoundaryHandled = true;
        } catch (RuntimeException error) {
            // The failure is sticky: later begin, boundary and end calls skip effect work until
            // failed is reset.
            failed = true;
            lastFailure = error.getClass().getSimpleName() + ": " + error.getMessage();
            backdropBoundaryHandled = true;
            Renderlib.LOGGER.error("RenderLib GUI backdrop backend failed closed; earlier content remains visible", error);
        } finally {
            // The backdrop lease is released after every run, whether it succeeded or failed.
            closeBackdrop();
        }
        return true;
    }

    public static synchronized void endGuiPass() {
        try {
            finishGuiPass();
        } finally {
            GuiEffectTelemetry.finish(POOL.frameStats(), failureReasons());
        }
    }

    public static GuiRenderExecutionStats executionStats() {
        return GuiEffectTelemetry.latest();
    }

    private static void finishGuiPass() {
        // The queue is copied and cleared first, so the next frame starts empty even when this
        // pass returns early or throws.
        List<GuiEffectCore.PendingRoot> roots = List.copyOf(pendingRoots);
        pendingRoots.clear();
        GuiEffectRequirements requirements = requirements(roots);
        // Every exit path runs the same cleanup: unbalanced layers are closed, recorded boundaries
        // cleared, the backdrop released and the backdrop request reset.
        if (!requirements.endPass() || failed || !RenderSystem.isOnRenderThread()) {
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
        // Try-with-resources skips null resources, so a failed acquisition or an absent mask lease
        // is safe to close here.
        try (
            var ping = POOL.acquire("RenderLib GUI effect ping", main.width, main.height, false);
            var pong = POOL.acquire("RenderLib GUI effect pong", main.width, main.height, false);
            var mask = requirements.imageMasks()
                ? POOL.acquire("RenderLib GUI effect mask", main.width, main.height, false)
                : null
        ) {
            // A working set that cannot be allocated skips effects for this frame only; failed
            // stays unset, so the next frame tries again.
            if (ping == null || pong == null || (requirements.imageMasks() && mask == null)) {
                lastFailure = "Transient target budget could not allocate the GUI effect working set";
                return;
            }
            ensurePipeline();
            for (GuiEffectCore.PendingRoot root : roots) {
                execute(
                    root.node(),
                    root.effectSpace(),
                    main,
                    ping.target(),
                    pong.target(),
                    mask == null ? main : mask.target(),
                    false
                );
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

    private static GuiEffectRequirements pendingRequirements() {
        return requirements(pendingRoots);
    }

    private static GuiEffectRequirements requirements(List<GuiEffectCore.PendingRoot> roots) {
        GuiEffectRequirements requirements = GuiEffectRequirements.NONE;
        // Requirements are merged with plus starting from NONE, so an empty queue yields NONE and
        // anything one root needs carries into the result.
        for (GuiEffectCore.PendingRoot root : roots) requirements = requirements.plus(GuiEffectRequirements.of(root.node()));
        return requirements;
    }
}
