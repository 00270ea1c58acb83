/*
 * Shared static state and helpers for GUI effect rendering: pooled offscreen targets,
 * CPU-rasterized masks, design-to-device rectangle mapping, target-to-target copies and the effect
 * pipeline. Masks become a NativeImage with coverage in the top byte and white colour bits, then
 * are written into a target's colour texture. UPLOADED_MASKS remembers which raster each target
 * last received, so an identical raster skips the upload; copy, copyRegion and writeMask each drop
 * that record before writing. bootstrap must run first to register the pipeline, a per-tick pool
 * hook and a shutdown hook that releases layers, backdrop, snapshots and finally the pool.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiMaskComposite;
import com.lannonia.api.gui.effects.GuiMaskLayer;
import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.internal.GuiLayerBoundaryRenderState;
import com.lannonia.api.gui.paint.GuiBackgroundBox;
import com.lannonia.api.gui.paint.GuiPaintWorkletContext;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Holds only static members, so it is used through the class itself; being abstract, it is never
 * instantiated directly.
 */
abstract class GuiEffectCore {
    /**
     * Source of every offscreen lease here; safeBoundary runs at the end of each client tick and
     * close runs on client shutdown.
     */
    static final GuiOffscreenTargetPool POOL = new GuiOffscreenTargetPool();
    /**
     * Emptied on client shutdown; each entry pairs a node with the effect space it was queued
     * under.
     */
    static final List<PendingRoot> pendingRoots = new ArrayList<>();
    /**
     * Closed and set back to null by closeBackdrop, so null means no backdrop is held.
     */
    static GuiOffscreenTargetPool.Lease backdrop;
    /**
     * Registered lazily by ensurePipeline; null means registration has not yet succeeded.
     */
    static RenderPipeline pipeline;
    /**
     * Set on the first bootstrap call so later calls return at once.
     */
    static boolean bootstrapped;
    static boolean failed;
    static String lastFailure;
    /**
     * Reset together with backdropBoundaryHandled by clearBackdropBoundaryState.
     */
    static boolean backdropBoundaryRequested;
    static boolean backdropBoundaryHandled;
    // Snapshot targets kept per transition object.
    static final IdentityHashMap<GuiViewTransition, GuiOffscreenTargetPool.Lease> transitionSnapshots = new IdentityHashMap<>();
    /**
     * Drained from its head by closeActiveLayers, which restores foreground layers before
     * releasing their leases.
     */
    static final Deque<ActiveLayer> activeLayers = new ArrayDeque<>();
    /**
     * Weak keys let an entry vanish once its target is no longer referenced; values are compared
     * by identity in uploadMask.
     */
    private static final Map<RenderTarget, GuiClipMaskRasterCache.Raster> UPLOADED_MASKS = new WeakHashMap<>();

    static GuiCompositor.EffectSpace activeEffectSpace = GuiCompositor.EffectSpace.virtualDefault();

    /**
     * Returns null for an empty boundary or when the pool yields no lease; the lease is sized to
     * the boundary and registered with that boundary and the main target size, which is what lets
     * copy detect targets covering different regions.
     */
    static GuiOffscreenTargetPool.Lease acquireMappedTarget(String label, DeviceRect boundary, RenderTarget mainTarget) {
        if (boundary.empty()) return null;
        var lease = POOL.acquire(label, boundary.width(), boundary.height(), false);
        if (lease != null) GuiEffectTargetSpace.register(lease.target(),
                boundary,
                mainTarget.width,
                mainTarget.height);
        return lease;
    }

    /**
     * Returns false when the bounds map to no device pixels or when raster resolution throws
     * IllegalStateException, rather than letting that exception escape.
     */
    static boolean writeClipMask(RenderTarget target,
                                 GuiCompositor.ClipEffect clip,
                                 GuiRect bounds,
                                 GuiCompositor.EffectSpace space,
                                 int targetWidth,
                                 int targetHeight) {
        var device = deviceRect(bounds, targetWidth, targetHeight, space);
        if (device.empty()) return false;
        final GuiClipMaskRasterCache.Raster raster;
        try {
            raster = GuiClipMaskRasterCache.resolve(clip, device, space, targetWidth, targetHeight);
        } catch (IllegalStateException invalidTransform) {
            return false;
        }
        return uploadMask(target, raster, device, targetWidth, targetHeight);
    }

    /**
     * Skips the upload when this exact raster object is already in the target; otherwise forgets
     * the old record, expands the byte coverage into pixels and writes only the device rectangle.
     */
    private static boolean uploadMask(RenderTarget target,
                                      GuiClipMaskRasterCache.Raster raster,
                                      DeviceRect device,
                                      int targetWidth,
                                      int targetHeight) {
        if (UPLOADED_MASKS.get(target) == raster) {
            GuiEffectTelemetry.maskHit();
            return true;
        }
        invalidateMaskUpload(target);
        try (var image = new NativeImage(device.width(), device.height(), true)) {
            for (int y = 0; y < device.height(); y++) {
                for (int x = 0; x < device.width(); x++) {
                    // Coverage is row-major with the device width as stride; the mask turns the
                    // signed byte into 0..255, so byte -1 reads as 255.
                    int coverage = raster.coverage()[y * device.width() + x] & 0xFF;
                    // Coverage goes into the top byte with the remaining bits set, e.g. coverage
                    // 128 gives 0x80FFFFFF.
                    image.setPixel(x, y, (coverage << 24) | 0x00FFFFFF);
                }
            }
            var encoder = RenderSystem.getDevice().createCommandEncoder();
            // A target the size of the full target receives the rectangle at its device position;
            // any other size is treated as a region-sized target and written from its corner, e.g.
            // a 200x100 target gets device rect (50,40)-(250,140) at (0,0).
            encoder.writeToTexture(target.getColorTexture(), image,
                    0, 0,
                    target.width == targetWidth ? device.left() : 0,
                    target.height == targetHeight ? device.top() : 0,
                    device.width(), device.height(), 0, 0);
        }
        // Recorded only after a successful write, so a throw leaves the target marked as holding
        // nothing.
        UPLOADED_MASKS.put(target, raster);
        GuiEffectTelemetry.uploaded((long) device.width() * device.height() * 4L);
        return true;
    }

    /**
     * Returns false when the backend cannot handle these masks or the bounds cover no device
     * pixels; otherwise prepares each mask image, resolves a cached raster and uploads it.
     */
    static boolean writeImageMasks(RenderTarget target,
                                          GuiLayerBoundary.Effects effects,
                                          GuiRect bounds,
                                          GuiCompositor.EffectSpace space,
                                          int targetWidth,
                                          int targetHeight) {
        var masks = effects.masks();
        if (!GuiEffectBackend.supportsMasks(masks)) return false;
        var decorationBounds = effects.maskReference() == null
                ? bounds : effects.maskReference();
        // Without a supplied context the device scale is derived as device pixels per design unit:
        // the normalized width of one unit times the target width, e.g. 2 for a space spreading
        // 1920 units across 3840 pixels.
        var paintContext = effects.paintContext() == null
                ? new GuiPaintWorkletContext(decorationBounds.width(), decorationBounds.height(),
                Math.abs(space.normalizedX(bounds.x() + 1f) - space.normalizedX(bounds.x()))
                        * targetWidth, Map.of(), Map.of(), 0.0)
                : effects.paintContext();
        var prepared = new ArrayList<GuiPreparedImage>(masks.size());
        try {
            for (var mask : masks) {
                var image = mask.image();
                // Each mask is sized to its own origin box, while scale, states, properties and
                // time are shared from the context above.
                var origin = maskReference(effects, mask.origin(), decorationBounds);
                prepared.add(GuiPreparedImage.prepare(image, origin, new GuiPaintWorkletContext(
                        origin.width(), origin.height(), paintContext.deviceScale(),
                        paintContext.states(), paintContext.properties(), paintContext.timeSeconds())));
            }
            var device = deviceRect(bounds, targetWidth, targetHeight, space);
            if (device.empty()) return false;
            var raster = GuiImageMaskRasterCache.resolve(effects, bounds, device,
                    space, targetWidth, targetHeight, prepared);
            return uploadMask(target, raster, device, targetWidth, targetHeight);
        } finally {
            // Runs whether the upload succeeded, returned early on an empty rectangle or threw, so
            // every prepared image is closed.
            prepared.forEach(GuiPreparedImage::close);
        }
    }

    /**
     * Chooses the border, padding or content reference for the box kind and falls back to the
     * given rectangle when that reference is null.
     */
    static GuiRect maskReference(GuiLayerBoundary.Effects effects,
                                 GuiBackgroundBox box,
                                 GuiRect fallback) {
        GuiRect reference = switch (box) {
            case BORDER_BOX -> effects.maskReference();
            case PADDING_BOX -> effects.maskPaddingReference();
            case CONTENT_BOX -> effects.maskContentReference();
        };
        return reference == null ? fallback : reference;
    }

    static SampleCoordinates maskCoordinates(
            GuiMaskLayer mask,
            GuiRect reference,
            float x,
            float y
    ) {
        // Uses the reference size as the image's intrinsic size.
        return maskCoordinates(mask, reference, x, y,
                reference.width(), reference.height());
    }

    static SampleCoordinates maskCoordinates(
            GuiMaskLayer mask,
            GuiRect reference,
            float x,
            float y,
            float intrinsicWidth,
            float intrinsicHeight
    ) {
        // The tiling layout maps a design-space point to image coordinates per axis; a negative u
        // or v is reported as outside the mask.
        var layout = GuiImageTiling.resolve(reference,
                intrinsicWidth,
                intrinsicHeight,
                mask.size(), mask.position(), mask.repeat());
        float u = layout.x().coordinate(x);
        float v = layout.y().coordinate(y);
        return new SampleCoordinates(u, v, u >= 0f && v >= 0f);
    }

    /**
     * Source-over on straight (non-premultiplied) colour. Example: above red 255 at alpha 128 over
     * opaque black gives out alpha 1.0 and red about 128.
     */
    static RenderColor sourceOver(RenderColor below, RenderColor above) {
        float aa = above.alpha() / 255f;
        float ab = below.alpha() / 255f;
        float out = aa + ab * (1f - aa);
        // Guards the division below when both inputs are almost fully transparent.
        if (out <= 0.0001f) return RenderColor.TRANSPARENT;
        return RenderColor.argb(Math.round(out * 255f),
                Math.round((above.red() * aa + below.red() * ab * (1f - aa)) / out),
                Math.round((above.green() * aa + below.green() * ab * (1f - aa)) / out),
                Math.round((above.blue() * aa + below.blue() * ab * (1f - aa)) / out));
    }

    /**
     * Combines two coverages in 0..1; e.g. EXCLUDE of 1 and 1 gives 0, of 0.5 and 0.5 gives 0.5,
     * and SUBTRACT of 0.8 and 0.5 gives 0.4.
     */
    static float compose(float below, float above, GuiMaskComposite operation) {
        float result = switch (operation) {
            case ADD -> above + below * (1f - above);
            case SUBTRACT -> below * (1f - above);
            case INTERSECT -> below * above;
            case EXCLUDE -> below + above - 2f * below * above;
        };
        // Clamps so rounding or out-of-range inputs never leave the 0..1 coverage range.
        return Math.max(0f, Math.min(1f, result));
    }

    /**
     * Rasterizes any sampler by supersampling each device pixel on a samples-by-samples grid,
     * mapping every sample back to design coordinates, then uploads the averaged coverage.
     */
    static boolean writeMask(RenderTarget target,
                             GuiRect bounds,
                             GuiCompositor.EffectSpace space,
                             int width,
                             int height,
                             int samples,
                             MaskSampler sampler) {
        // Cleared before the empty check, so even a rejected call leaves the target unmarked.
        invalidateMaskUpload(target);
        DeviceRect tight = deviceRect(bounds, width, height, space);
        if (tight.empty()) return false;
        long started = System.nanoTime();
        try (var image = new NativeImage(tight.width(), tight.height(), true)) {
            for (int y = tight.top(); y < tight.bottom(); y++) {
                for (int x = tight.left(); x < tight.right(); x++) {
                    float coverage = 0f;
                    for (int sy = 0; sy < samples; sy++) {
                        // Samples sit at sub-pixel centres; with samples = 2 the offsets are 0.25
                        // and 0.75.
                        float y0 = y + (sy + 0.5f) / samples;
                        float sample_y = space.toDesignY(y0, height);
                        for (int sx = 0; sx < samples; sx++) {
                            float x0 = x + (sx + 0.5f) / samples;
                            float sample_x = space.toDesignX(x0, width);
                            coverage += sampler.sample(sample_x, sample_y);
                        }
                    }
                    // With samples of zero no sample runs and this yields NaN, which rounds to 0
                    // and leaves the pixel transparent.
                    coverage /= samples * samples;
                    int value = Math.max(0, Math.min(255, Math.round(coverage * 255f)));
                    // Image coordinates are local to the tight rectangle, while the loops walk
                    // device coordinates.
                    image.setPixel(x - tight.left(), y - tight.top(), (value << 24) | 0x00FFFFFF);
                }
            }
            GuiEffectTelemetry.rasterized((long) tight.width() * tight.height(), System.nanoTime() - started);
            var encoder = RenderSystem.getDevice().createCommandEncoder();
            // Same offset rule as uploadMask: full-size targets get the device position, others
            // the corner.
            encoder.writeToTexture(target.getColorTexture(), image, 0, 0,
                    target.width == width ? tight.left() : 0,
                    target.height == height ? tight.top() : 0,
                    tight.width(), tight.height(), 0, 0);
        }
        GuiEffectTelemetry.uploaded((long) tight.width() * tight.height() * 4L);
        return true;
    }

    /**
     * Fits a 1920x1080 design canvas into the target, preserving aspect and centring it. Example:
     * a 1920x1200 target gives scale 1 and top 60, so bounds (0,0)-(100,50) map to
     * (0,60)-(100,110).
     */
    static DeviceRect deviceRect(GuiRect bounds, int width, int height) {
        if (bounds == null || width <= 0 || height <= 0) {
            return DeviceRect.EMPTY;
        }
        final float virtual_width = 1920.0f;
        final float virtual_height = 1080.0f;
        float scale = Math.min(width / virtual_width, height / virtual_height);
        float left = (width - virtual_width * scale) * 0.5f;
        float top = (height - virtual_height * scale) * 0.5f;
        // Floor on the near edges and ceil on the far edges keep partly covered pixels, then both
        // are clamped to the target.
        return new DeviceRect(
                Math.max(0, (int) Math.floor(left + bounds.x() * scale)),
                Math.max(0, (int) Math.floor(top + bounds.y() * scale)),
                Math.min(width, (int) Math.ceil(left + bounds.right() * scale)),
                Math.min(height, (int) Math.ceil(top + bounds.bottom() * scale)));
    }

    /**
     * Same floor, ceil and clamp rule, but positions come from the effect space's normalized
     * coordinates scaled by the target size.
     */
    static DeviceRect deviceRect(GuiRect bounds,
                                 int width,
                                 int height,
                                 GuiCompositor.EffectSpace space) {
        if (bounds == null || width <= 0 || height <= 0) return DeviceRect.EMPTY;
        return new DeviceRect(Math.max(0, (int) Math.floor(space.normalizedX(bounds.x()) * width)),
                Math.max(0, (int) Math.floor(space.normalizedY(bounds.y()) * height)),
                Math.min(width, (int) Math.ceil(space.normalizedX(bounds.right()) * width)),
                Math.min(height, (int) Math.ceil(space.normalizedY(bounds.bottom()) * height)));
    }

    static void ensurePipeline() {
        if (pipeline != null) return;
        // The vertex shader only needs to cover the pass, since copyRegion draws just three
        // vertices without a vertex buffer.
        var coreQuad = Identifier.withDefaultNamespace("core/screenquad");
        pipeline = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(Renderlib.id("pipeline/gui_effect"))
                .withVertexShader(coreQuad)
                .withFragmentShader(Renderlib.id("core/gui_effect"))
                .withUniform("GuiEffect", UniformType.UNIFORM_BUFFER)
                .withSampler("InSampler")
                .withSampler("BaseSampler")
                .withSampler("MaskSampler")
                .build());
    }

    /**
     * A target copied onto itself is a no-op; targets registered with different regions copy only
     * their overlap through the shader, others take a direct texture copy from the origin.
     */
    static void copy(RenderTarget source, RenderTarget destination) {
        if (source == destination) return;
        if (!Objects.equals(GuiEffectTargetSpace.registered(source),
                GuiEffectTargetSpace.registered(destination))) {
            var sourceRegion = GuiEffectExecution.targetRegion(source);
            var destinationRegion = GuiEffectExecution.targetRegion(destination);
            // Intersection of both targets' device regions; the DeviceRect constructor turns a
            // disjoint pair into an empty rectangle, which copyRegion then ignores.
            var overlap = new DeviceRect(
                    Math.max(sourceRegion.rect().left(), destinationRegion.rect().left()),
                    Math.max(sourceRegion.rect().top(), destinationRegion.rect().top()),
                    Math.min(sourceRegion.rect().right(), destinationRegion.rect().right()),
                    Math.min(sourceRegion.rect().bottom(), destinationRegion.rect().bottom()));
            var destinationLocal = GuiEffectTargetSpace.localRect(overlap, destinationRegion);
            var feature = GuiCompositor.EffectSpace.virtualDefault();
            // The default virtual space's visible bounds serve as the logical rect, while the
            // destination-local overlap limits what is drawn.
            copyRegion(source, destination, feature.visibleDesignBounds(), feature, destinationLocal);
            return;
        }
        invalidateMaskUpload(destination);
        if (source.getColorTexture() == null || destination.getColorTexture() == null)
            throw new IllegalStateException("GUI target color attachment is unavailable");
        // Copies the smaller width and height of the two targets so neither texture is overrun.
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                source.getColorTexture(),
                destination.getColorTexture(),
                0, 0, 0, 0, 0,
                Math.min(source.width, destination.width),
                Math.min(source.height, destination.height));
        GuiEffectTelemetry.copied();
    }

    /**
     * Draws source into destination through the effect pipeline, limited by a scissor to the
     * device rectangle in destination pixels.
     */
    static void copyRegion(RenderTarget source,
                                  RenderTarget destination,
                                  GuiRect logical,
                                  GuiCompositor.EffectSpace space,
                                  DeviceRect device) {
        // Cleared even for an empty rectangle, before the early return.
        invalidateMaskUpload(destination);
        if (device.empty()) return;
        ensurePipeline();
        GpuTextureView output = destination.getColorTextureView();
        if (output == null || output.isClosed())
            throw new IllegalStateException("GUI bounded-copy output is unavailable");
        ByteBuffer data = GuiEffectBackend.targetUniformData(
                logical, source, source, destination, space,
                22, 0f, 0f, 0f, 0f, 0f);
        // Both the uniform buffer and the pass are closed by try-with-resources once the draw is
        // recorded.
        try (GpuBuffer ubo = RenderSystem.getDevice().createBuffer(
                () -> "RenderLib bounded-copy uniform", 136, data);
             RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "RenderLib bounded-copy composite", output, OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            pass.setUniform("GuiEffect", ubo);
            // The same source is bound to all three samplers the pipeline declares, so none is
            // left without a texture.
            GuiEffectBackend.bind(pass, "InSampler", source);
            GuiEffectBackend.bind(pass, "BaseSampler", source);
            GuiEffectBackend.bind(pass, "MaskSampler", source);
            // The scissor origin is at the bottom, so the top-origin rectangle is flipped; e.g.
            // height 1080 with top 100 and bottom 300 gives y 780 and height 200.
            pass.enableScissor(device.left(), destination.height - device.bottom(),
                    device.width(), device.height());
            pass.draw(0, 3);
            GuiEffectTelemetry.copied();
        }
    }

    /**
     * Null when there is no client, no main target, or a target with a zero or negative side.
     */
    static RenderTarget mainTarget() {
        var client = Minecraft.getInstance();
        var target = client == null ? null : client.getMainRenderTarget();
        return target == null || target.width <= 0 || target.height <= 0 ? null : target;
    }

    static void bootstrap() {
        if (bootstrapped) return;
        // Set before the work below, so a second call returns even if this one fails partway.
        bootstrapped = true;
        GuiLayerBoundaryRenderState.boundaryPipeline();
        // A failed registration here does not stop bootstrapping; the first use
        // retries it.
        try { ensurePipeline(); } catch (RuntimeException error) {
            Renderlib.LOGGER.warn("Could not register the GUI effect pipeline during bootstrap; first use will retry", error);
        }
        ClientTickEvents.END_CLIENT_TICK.register(client -> POOL.safeBoundary());
        // Layers close before the backdrop and pool so foreground layers can still copy into the
        // main target, and every lease is returned before the pool itself closes.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            clearMaskCaches();
            closeActiveLayers();
            GuiLayerBoundaryRenderState.clear();
            closeBackdrop();
            pendingRoots.clear();
            // Closes every snapshot lease before the map is cleared and the pool closes.
            for (var lease : transitionSnapshots.values()) lease.close();
            transitionSnapshots.clear();
            POOL.close();
        });
    }

    static void invalidateMaskUpload(RenderTarget target) {
        UPLOADED_MASKS.remove(target);
    }

    /**
     * Clears both raster caches and the upload records together, so no target stays marked with a
     * raster the caches no longer hold.
     */
    static void clearMaskCaches() {
        GuiClipMaskRasterCache.clear();
        GuiImageMaskRasterCache.clear();
        UPLOADED_MASKS.clear();
    }

    static void closeActiveLayers() {
        // Foreground layers copy their saved target back into the main target
        // before their temporary targets are released.
        while (!activeLayers.isEmpty()) {
            var layer = activeLayers.pop();
            // Only foreground layers with a saved target copy it back; a missing main target skips
            // the restore but the leases are still released.
            if (layer.boundary().kind() == GuiLayerBoundary.Kind.FOREGROUND_EFFECT
                    && layer.before() != null) {
                var main = mainTarget();
                if (main != null) copy(layer.before().target(), main);
            }
            layer.close();
        }
    }

    static void closeBackdrop() {
        if (backdrop != null) {
            backdrop.close();
            backdrop = null;
        }
    }

    static void clearBackdropBoundaryState() {
        backdropBoundaryRequested = false;
        backdropBoundaryHandled = false;
    }

    /**
     * Pairs a node with the effect space it was queued under; pendingRoots stores these.
     */
    record PendingRoot(GuiCompositor.Node node, GuiCompositor.EffectSpace effectSpace) {}
    record FilterParameters(int mode, float a, float b, float c, float d) {}
    record RoundedInset(GuiRect bounds, float radius) {}

    /**
     * Returns coverage for a design-space point; writeMask averages these values and expects them
     * in 0..1 before clamping.
     */
    @FunctionalInterface interface MaskSampler {
        float sample(float logicalX, float logicalY);
    }

    /**
     * Inside is true only when both coordinates are non-negative; OUTSIDE is a ready-made value
     * with inside false.
     */
    record SampleCoordinates(float u, float v, boolean inside) {
        static final SampleCoordinates OUTSIDE = new SampleCoordinates(0f, 0f, false);
    }

    /**
     * Device-pixel rectangle with exclusive right and bottom edges, as the loops in writeMask
     * show.
     */
    record DeviceRect(int left, int top, int right, int bottom) {
        static final DeviceRect EMPTY = new DeviceRect(0, 0, 0, 0);
        int width() {
            return right - left;
        }
        int height() {
            return bottom - top;
        }
        boolean empty() {
            return width() <= 0 || height() <= 0;
        }
        /**
         * Clamps so width and height are never negative; e.g. (-5,10,-2,4) becomes (0,10,0,10),
         * which is empty.
         */
        DeviceRect {
            left = Math.max(0, left);
            top = Math.max(0, top);
            right = Math.max(left, right);
            bottom = Math.max(top, bottom);
        }
    }

    /**
     * Pairs a layer boundary with the lease saving the target it replaced and an optional output
     * lease; closing releases both.
     */
    record ActiveLayer(GuiLayerBoundary boundary,
                       GuiOffscreenTargetPool.Lease before,
                       GuiCompositor.EffectSpace effectSpace,
                       GuiOffscreenTargetPool.Lease output) implements AutoCloseable {
        /**
         * Builds a layer without an output lease.
         */
        ActiveLayer(GuiLayerBoundary boundary,
                    GuiOffscreenTargetPool.Lease before,
                    GuiCompositor.EffectSpace effectSpace) {
            this(boundary, before, effectSpace, null);
        }
        @Override public void close() {
            // Each lease's target space registration is dropped before the lease goes back to the
            // pool, and either lease may be null.
            if (before != null) { GuiEffectTargetSpace.forget(before.target()); before.close(); }
            if (output != null) { GuiEffectTargetSpace.forget(output.target()); output.close(); }
        }
    }
}
