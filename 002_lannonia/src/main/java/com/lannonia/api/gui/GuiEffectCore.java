/*
 * Holds the shared static state and helpers behind the GUI effect compositor. It rasterizes clip
 * and image masks on the CPU into a region of a render target's color texture, and samples images
 * of several kinds: gradients, mesh gradients, worklet paint commands and assets. It maps
 * design-space bounds to device pixels and copies between targets through one lazily registered
 * post-processing pipeline. The static fields hold the offscreen target pool, pending roots, the
 * backdrop lease, transition snapshots and the active layer stack. bootstrap hooks tick and
 * client-stopping events, and the stopping hook releases all of that state.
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

abstract class GuiEffectCore {
    /**
     * Shared pool of offscreen targets: safeBoundary runs at the end of every client tick, and the
     * pool is closed when the client stops.
     */
    static final GuiOffscreenTargetPool POOL = new GuiOffscreenTargetPool();
    static final List<PendingRoot> pendingRoots = new ArrayList<>();
    /**
     * Lease for the backdrop copy; closeBackdrop closes it and sets it to null, so a second call
     * does nothing.
     */
    static GuiOffscreenTargetPool.Lease backdrop;
    /**
     * Stays null until ensurePipeline registers it; if registration fails during bootstrap it is
     * still null, so a later ensurePipeline call tries again.
     */
    static RenderPipeline pipeline;
    static boolean bootstrapped;
    static boolean failed;
    static String lastFailure;
    static boolean backdropBoundaryRequested;
    static boolean backdropBoundaryHandled;
    /**
     * Keyed by object identity, not equals, so two equal transitions still get separate snapshots;
     * every lease here is closed when the client stops.
     */
    static final IdentityHashMap<GuiViewTransition, GuiOffscreenTargetPool.Lease> transitionSnapshots = new IdentityHashMap<>();
    /**
     * Stack of open layers; closeActiveLayers pops them last-in-first-out and closes each one's
     * before lease.
     */
    static final Deque<ActiveLayer> activeLayers = new ArrayDeque<>();
    static GuiCompositor.EffectSpace activeEffectSpace = GuiCompositor.EffectSpace.virtualDefault();
    record PendingRoot(GuiCompositor.Node node, GuiCompositor.EffectSpace effectSpace) {}

    /**
     * Uses a 4x4 grid, so 16 samples per pixel, and coverage moves in steps of 1/16: if 6 of 16
     * samples fall inside the path, coverage is 0.375 and alpha is round(0.375*255) = 96.
     */
    static boolean writeClipMask(
        RenderTarget target,
        GuiCompositor.ClipEffect clip,
        GuiRect bounds,
        GuiCompositor.EffectSpace effectSpace,
        int width,
        int height
    ) {
        return writeMask(
            target,
            bounds,
            effectSpace,
            width,
            height,
            4,
            (x, y) -> {
                // Maps the design point back through the inverse of the visual transform into the
                // path's local space; if that throws IllegalStateException, the sample counts as
                // uncovered.
                try {
                    GuiTransform.Point local = clip.visualTransform().inverse(x, y);
                    return clip.path().contains(clip.reference(), local.x(), local.y()) ? 1.0F : 0.0F;
                } catch (IllegalStateException ignored) {
                    return 0.0F;
                }
            }
        );
    }

    static boolean writeImageMasks(
        RenderTarget target,
        List<GuiMaskLayer> masks,
        GuiRect bounds,
        GuiCompositor.EffectSpace effectSpace,
        int width,
        int height
    ) {
        // Returns false before any pixel is written when the backend rejects this mask list; image
        // masks take one sample at each pixel center.
        if (!GuiEffectBackend.supportsMasks(masks)) {
            return false;
        }
        return writeMask(
            target,
            bounds,
            effectSpace,
            width,
            height,
            1,
            (x, y) -> {
                // Folds the layers in list order, starting from 0. A point outside a layer's tile
                // composes 0, so an INTERSECT layer clears the value while an ADD layer leaves it
                // unchanged.
                float value = 0.0F;
                for (GuiMaskLayer layer : masks) {
                    SampleCoordinates coordinates = maskCoordinates(layer, bounds, x, y);
                    if (!coordinates.inside()) {
                        value = compose(value, 0.0F, layer.composite());
                        continue;
                    }
                    // Starts the sampleImage recursion at depth 0.
                    RenderColor color = sampleImage(layer.image(), coordinates.u(), coordinates.v(), bounds, 0);
                    float sample = color.alpha() / 255.0F;
                    // In luminance mode, alpha is scaled by Rec. 709 luma weights, so opaque pure
                    // red gives 0.2126 and opaque white gives 1.
                    if (layer.mode() == GuiMaskMode.LUMINANCE) {
                        sample *= color.red() / 255.0F * 0.2126F
                            + color.green() / 255.0F * 0.7152F
                            + color.blue() / 255.0F * 0.0722F;
                    }
                    value = compose(value, sample, layer.composite());
                }
                return value;
            }
        );
    }

    /**
     * Maps a design point to u,v inside the layer's tile. EXPLICIT sizes are fractions of the
     * bounds, and every other mode uses the full bounds size. Position spreads the free space:
     * bounds x=100 width=200 with explicit width 0.5 gives width 100, and position x 0.5 gives
     * left = 100+100*0.5 = 150, so a point at x=175 has u=0.25.
     */
    static SampleCoordinates maskCoordinates(GuiMaskLayer layer, GuiRect bounds, float x, float y) {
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
        // A zero or negative tile size returns OUTSIDE, which also keeps the divisions below away
        // from zero.
        if (width <= 0.0F || height <= 0.0F) {
            return SampleCoordinates.OUTSIDE;
        }
        float left = bounds.x() + (bounds.width() - width) * layer.position().x();
        float top = bounds.y() + (bounds.height() - height) * layer.position().y();
        float u = (x - left) / width;
        float v = (y - top) / height;
        // Repeat wraps u into [0,1) by subtracting its floor: 1.25 becomes 0.25, and -0.25 becomes
        // 0.75.
        if (layer.repeat().repeatsX()) {
            u -= (float) Math.floor(u);
        }
        if (layer.repeat().repeatsY()) {
            v -= (float) Math.floor(v);
        }
        // Range checks apply only on axes that do not repeat, because repeating axes are already
        // wrapped.
        boolean inside =
            (layer.repeat().repeatsX() || u >= 0.0F && u <= 1.0F)
                && (layer.repeat().repeatsY() || v >= 0.0F && v <= 1.0F);
        return new SampleCoordinates(u, v, inside);
    }

    record SampleCoordinates(float u, float v, boolean inside) {
        static final SampleCoordinates OUTSIDE = new SampleCoordinates(0.0F, 0.0F, false);
    }

    /**
     * Depth grows only through nested worklet images; past 8 levels the sample is transparent,
     * which ends any self-referencing chain.
     */
    static RenderColor sampleImage(GuiImage image, float u, float v, GuiRect bounds, int depth) {
        if (depth > 8) {
            return RenderColor.TRANSPARENT;
        }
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
        // Image kinds not matched here give a null source; a null sample result from
        // GuiAssetManager becomes transparent.
        GuiAssetSource source = switch (image) {
            case GuiImage.Raster raster -> raster.source();
            case GuiImage.Svg svg -> svg.source();
            case GuiImage.RetainedSvg retained -> retained.document();
            default -> null;
        };
        Integer argb = GuiAssetManager.sample(source, u, v);
        return argb == null ? RenderColor.TRANSPARENT : RenderColor.argb(argb.intValue());
    }

    /**
     * Clamps u and v to [0, just under 1] so the cell index stays in range, then blends the patch
     * corners bilinearly. With 3 columns and u=0.5, x=1.5, so the code reads column 1 with localX
     * 0.5.
     */
    static RenderColor sampleMesh(GuiMeshGradient mesh, float u, float v) {
        float x = Math.max(0.0F, Math.min(Math.nextDown(1.0F), u)) * mesh.columns();
        float y = Math.max(0.0F, Math.min(Math.nextDown(1.0F), v)) * mesh.rows();
        int column = Math.min(mesh.columns() - 1, (int) x);
        int row = Math.min(mesh.rows() - 1, (int) y);
        float localX = x - column;
        float localY = y - row;
        GuiMeshGradient.Patch patch = mesh.patch(column, row);
        RenderColor top = GuiAnimationMath.lerpColor(patch.topLeft(), patch.topRight(), localX);
        RenderColor bottom = GuiAnimationMath.lerpColor(patch.bottomLeft(), patch.bottomRight(), localX);
        return GuiAnimationMath.lerpColor(top, bottom, localY);
    }

    /**
     * Scales u,v to a point in bounds. It resolves the worklet with the bounds size, scale 1,
     * empty maps and time 0, then draws every command that contains the point source-over, in list
     * order.
     */
    static RenderColor sampleWorklet(GuiImage.Worklet worklet, float u, float v, GuiRect bounds, int depth) {
        float x = u * bounds.width();
        float y = v * bounds.height();
        List<GuiPaintCommand> commands = GuiPaintWorkletCache.resolve(
            worklet.worklet(),
            new GuiPaintWorkletContext(bounds.width(), bounds.height(), 1.0F, Map.of(), Map.of(), 0.0)
        );
        RenderColor result = RenderColor.TRANSPARENT;
        for (GuiPaintCommand command : commands) {
            GuiRect commandBounds = switch (command) {
                case GuiPaintCommand.Fill fill -> fill.bounds();
                case GuiPaintCommand.Box box -> box.bounds();
                case GuiPaintCommand.Image nested -> nested.bounds();
            };
            if (!commandBounds.contains(x, y)) {
                continue;
            }
            RenderColor color = switch (command) {
                case GuiPaintCommand.Fill fill -> fill.color();
                case GuiPaintCommand.Box box -> box.color();
                case GuiPaintCommand.Image nested -> {
                    // Local coordinates inside the nested command's bounds; the 0.0001 floor stops
                    // a zero-width or zero-height command from dividing by zero.
                    float nestedU = (x - commandBounds.x()) / Math.max(0.0001F, commandBounds.width());
                    float nestedV = (y - commandBounds.y()) / Math.max(0.0001F, commandBounds.height());
                    RenderColor nestedColor = sampleImage(nested.image(), nestedU, nestedV, commandBounds, depth + 1);
                    // The nested opacity scales only the alpha; the color channels pass through
                    // unchanged.
                    yield RenderColor.argb(Math.round(nestedColor.alpha() * nested.opacity()), nestedColor.red(), nestedColor.green(), nestedColor.blue());
                }
            };
            result = sourceOver(result, color);
        }
        return result;
    }

    /**
     * Source-over on straight, non-premultiplied colors. Red at alpha 128 (0.502) over opaque blue
     * gives out = 0.502+1*0.498 = 1, so alpha is 255, red is about 128 and blue about 127.
     */
    static RenderColor sourceOver(RenderColor below, RenderColor above) {
        float aboveAlpha = above.alpha() / 255.0F;
        float belowAlpha = below.alpha() / 255.0F;
        float out = aboveAlpha + belowAlpha * (1.0F - aboveAlpha);
        // Near-zero output alpha returns transparent instead of dividing by almost nothing.
        if (out <= 0.0001F) {
            return RenderColor.TRANSPARENT;
        }
        return RenderColor.argb(
            Math.round(out * 255.0F),
            Math.round((above.red() * aboveAlpha + below.red() * belowAlpha * (1.0F - aboveAlpha)) / out),
            Math.round((above.green() * aboveAlpha + below.green() * belowAlpha * (1.0F - aboveAlpha)) / out),
            Math.round((above.blue() * aboveAlpha + below.blue() * belowAlpha * (1.0F - aboveAlpha)) / out)
        );
    }

    /**
     * The result is not clamped. Linear projects the centered point onto the angle's direction, so
     * 0 degrees gives progress x and 90 degrees gives y. Radial divides distance by radius and can
     * pass 1. Conic maps atan2's range [-pi, pi] onto [0, 1], giving 0.5 along the positive x
     * axis.
     */
    static float gradientProgress(GuiGradient gradient, float x, float y) {
        return switch (gradient.type()) {
            case LINEAR -> {
                double radians = Math.toRadians(gradient.angleDegrees());
                yield (float) ((x - 0.5F) * Math.cos(radians) + (y - 0.5F) * Math.sin(radians) + 0.5);
            }
            case RADIAL -> (float) Math.hypot(x - gradient.centerX(), y - gradient.centerY()) / gradient.radius();
            case CONIC -> (float) (Math.atan2(y - gradient.centerY(), x - gradient.centerX()) / (Math.PI * 2.0) + 0.5);
        };
    }

    /**
     * Combines two coverages and clamps the result to [0,1]; for below=0.5 and above=0.5, ADD
     * gives 0.75, SUBTRACT 0.25, INTERSECT 0.25 and EXCLUDE 0.5.
     */
    static float compose(float below, float above, GuiMaskComposite composite) {
        float value = switch (composite) {
            case ADD -> above + below * (1.0F - above);
            case SUBTRACT -> below * (1.0F - above);
            case INTERSECT -> below * above;
            case EXCLUDE -> below + above - 2.0F * below * above;
        };
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    @FunctionalInterface
    interface MaskSampler {
        float sample(float designX, float designY);
    }

    /**
     * Returns false without touching the texture when the device region is empty. Otherwise it
     * fills a region-sized image with white pixels whose alpha is the averaged coverage, then
     * uploads it at the region's offset in the target's color texture.
     */
    static boolean writeMask(
        RenderTarget target,
        GuiRect bounds,
        GuiCompositor.EffectSpace effectSpace,
        int width,
        int height,
        int samplesPerAxis,
        MaskSampler sampler
    ) {
        DeviceRect region = deviceRect(bounds, width, height, effectSpace);
        if (region.empty()) {
            return false;
        }
        try (NativeImage image = new NativeImage(region.width(), region.height(), true)) {
            for (int py = region.top(); py < region.bottom(); py++) {
                for (int px = region.left(); px < region.right(); px++) {
                    float coverage = 0.0F;
                    for (int sampleY = 0; sampleY < samplesPerAxis; sampleY++) {
                        // Sample offsets are (i+0.5)/n inside the pixel; with n=4 they are 0.125,
                        // 0.375, 0.625 and 0.875. Each one is converted to design space through
                        // the effect space.
                        float deviceY = py + (sampleY + 0.5F) / samplesPerAxis;
                        float designY = effectSpace.toDesignY(deviceY, height);
                        for (int sampleX = 0; sampleX < samplesPerAxis; sampleX++) {
                            float deviceX = px + (sampleX + 0.5F) / samplesPerAxis;
                            float designX = effectSpace.toDesignX(deviceX, width);
                            coverage += sampler.sample(designX, designY);
                        }
                    }
                    // Averages over n*n samples, so coverage stays in [0,1] as long as each sample
                    // does.
                    coverage /= samplesPerAxis * samplesPerAxis;
                    int alpha = Math.max(0, Math.min(255, Math.round(coverage * 255.0F)));
                    // Image pixels are relative to the region, while the loop runs in target
                    // pixels.
                    image.setPixel(px - region.left(), py - region.top(), (alpha << 24) | 0x00FF_FFFF);
                }
            }
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(
                target.getColorTexture(),
                image,
                0,
                0,
                region.left(),
                region.top(),
                region.width(),
                region.height(),
                0,
                0
            );
        }
        return true;
    }

    /**
     * The compact constructor clamps left and top to at least 0, and right and bottom to at least
     * left and top, so width and height are never negative: (-5, 0, -10, 4) becomes (0, 0, 0, 4),
     * which is empty.
     */
    record DeviceRect(int left, int top, int right, int bottom) {
        static final DeviceRect EMPTY = new DeviceRect(0, 0, 0, 0);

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

    /**
     * Letterboxes a 1920x1080 design canvas into the target. For 2560x1080, scale is min(1.333, 1)
     * = 1 and offsetX is 320. Left and top use floor and right and bottom use ceil, so partly
     * covered pixels are included before clamping to the target.
     */
    static DeviceRect deviceRect(GuiRect bounds, int width, int height) {
        if (bounds == null || width <= 0 || height <= 0) {
            return DeviceRect.EMPTY;
        }
        float scale = Math.min(width / 1920.0F, height / 1080.0F);
        float offsetX = (width - 1920.0F * scale) * 0.5F;
        float offsetY = (height - 1080.0F * scale) * 0.5F;
        return new DeviceRect(
            Math.max(0, (int) Math.floor(offsetX + bounds.x() * scale)),
            Math.max(0, (int) Math.floor(offsetY + bounds.y() * scale)),
            Math.min(width, (int) Math.ceil(offsetX + bounds.right() * scale)),
            Math.min(height, (int) Math.ceil(offsetY + bounds.bottom() * scale))
        );
    }

    /**
     * Converts through the effect space's normalized 0..1 coordinates times the target size,
     * instead of the fixed 1920x1080 letterbox.
     */
    static DeviceRect deviceRect(
        GuiRect bounds,
        int width,
        int height,
        GuiCompositor.EffectSpace effectSpace
    ) {
        if (bounds == null || width <= 0 || height <= 0) {
            return DeviceRect.EMPTY;
        }
        return new DeviceRect(
            Math.max(0, (int) Math.floor(effectSpace.normalizedX(bounds.x()) * width)),
            Math.max(0, (int) Math.floor(effectSpace.normalizedY(bounds.y()) * height)),
            Math.min(width, (int) Math.ceil(effectSpace.normalizedX(bounds.right()) * width)),
            Math.min(height, (int) Math.ceil(effectSpace.normalizedY(bounds.bottom()) * height))
        );
    }

    /**
     * Registers once: a screen-quad vertex shader, one uniform block and three samplers. If
     * register throws, pipeline stays null.
     */
    static void ensurePipeline() {
        if (pipeline != null) {
            return;
        }
        Identifier screenQuad = Identifier.withDefaultNamespace("core/screenquad");
        pipeline = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Renderlib.id("pipeline/gui_effect"))
            .withVertexShader(screenQuad)
            .withFragmentShader(Renderlib.id("core/gui_effect"))
            .withUniform("GuiEffect", UniformType.UNIFORM_BUFFER)
            .withSampler("InSampler")
            .withSampler("BaseSampler")
            .withSampler("MaskSampler")
            .build());
    }

    /**
     * Copies from the origin over the overlap of the two sizes, and throws if either color texture
     * is missing.
     */
    static void copy(RenderTarget source, RenderTarget target) {
        if (source.getColorTexture() == null || target.getColorTexture() == null) {
            throw new IllegalStateException("GUI target color attachment is unavailable");
        }
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
            source.getColorTexture(),
            target.getColorTexture(),
            0,
            0,
            0,
            0,
            0,
            Math.min(source.width, target.width),
            Math.min(source.height, target.height)
        );
    }

    /**
     * Draws one three-vertex screen pass into the target with all three samplers bound to source.
     * A scissor clips the pass to the region, so pixels outside it stay as they were.
     */
    static void copyRegion(
        RenderTarget source,
        RenderTarget target,
        GuiRect bounds,
        GuiCompositor.EffectSpace effectSpace,
        DeviceRect region
    ) {
        if (region.empty()) {
            return;
        }
        // Registers the pipeline if needed, so this method needs no earlier setup call.
        ensurePipeline();
        GpuTextureView outputView = target.getColorTextureView();
        if (outputView == null || outputView.isClosed()) {
            throw new IllegalStateException("GUI bounded-copy output is unavailable");
        }
        ByteBuffer data = GuiEffectBackend.uniformData(
            bounds,
            target.width,
            target.height,
            effectSpace,
            22,
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F
        );
        // try-with-resources closes the render pass before the uniform buffer, which is the
        // reverse of their declaration order.
        try (
            GpuBuffer uniform = RenderSystem.getDevice().createBuffer(
                () -> "RenderLib bounded-copy uniform",
                136,
                data
            );
            RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "RenderLib bounded-copy composite",
                outputView,
                OptionalInt.empty()
            )
        ) {
            pass.setPipeline(pipeline);
            pass.setUniform("GuiEffect", uniform);
            GuiEffectBackend.bind(pass, "InSampler", source);
            GuiEffectBackend.bind(pass, "BaseSampler", source);
            GuiEffectBackend.bind(pass, "MaskSampler", source);
            // Scissor y is measured from the bottom: with a target height of 1080 and a region
            // from 100 to 300, y is 780 and the height is 200.
            pass.enableScissor(region.left(), target.height - region.bottom(), region.width(), region.height());
            pass.draw(0, 3);
        }
    }

    /**
     * Returns null when there is no client, no target, or a zero-sized target; callers must handle
     * null.
     */
    static RenderTarget mainTarget() {
        Minecraft client = Minecraft.getInstance();
        RenderTarget target = client == null ? null : client.getMainRenderTarget();
        return target == null || target.width <= 0 || target.height <= 0 ? null : target;
    }

    record FilterParameters(int mode, float a, float b, float c, float d) {}

    record RoundedInset(GuiRect bounds, float radius) {}

    /**
     * Owns its before lease, and close releases that lease.
     */
    record ActiveLayer(
        GuiLayerBoundary boundary,
        GuiOffscreenTargetPool.Lease before,
        GuiCompositor.EffectSpace effectSpace
    ) implements AutoCloseable {
        @Override
        public void close() {
            before.close();
        }
    }

    /**
     * The flag is set before any work, so even if a later step fails, the listeners are never
     * registered twice.
     */
    static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        // Create the layer-boundary pipeline up front rather than on first use.
        GuiLayerBoundaryRenderState.boundaryPipeline();
        try {
            // A failure here is only logged; the pipeline is left null so that ensurePipeline
            // retries on first use.
            ensurePipeline();
        } catch (RuntimeException error) {
            Renderlib.LOGGER.warn(
                "Could not register the GUI effect pipeline during bootstrap; first use will retry",
                error
            );
        }
        ClientTickEvents.END_CLIENT_TICK.register(client -> POOL.safeBoundary());
        // Releases the layers, boundary state, backdrop, pending roots and snapshot leases first,
        // and closes the pool last, after all its leases are released.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            closeActiveLayers();
            GuiLayerBoundaryRenderState.clear();
            closeBackdrop();
            pendingRoots.clear();
            for (GuiOffscreenTargetPool.Lease lease : transitionSnapshots.values()) {
                lease.close();
            }
            transitionSnapshots.clear();
            POOL.close();
        });
    }

    /**
     * Pops and closes each layer's before lease until the stack is empty.
     */
    static void closeActiveLayers() {
        while (!activeLayers.isEmpty()) {
            activeLayers.pop().before().close();
        }
    }

    static void closeBackdrop() {
        if (backdrop != null) {
            backdrop.close();
            backdrop = null;
        }
    }

    // Resets the backdrop boundary request/handled flags.
    static void clearBackdropBoundaryState() {
        backdropBoundaryRequested = false;
        backdropBoundaryHandled = false;
    }
}
