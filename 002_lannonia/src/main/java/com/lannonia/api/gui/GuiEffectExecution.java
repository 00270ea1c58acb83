/*
 * Runs the GUI effect graph on the GPU, turning filter chains, image masks, view transitions and
 * backdrop blurs into shader passes over render targets. Every pass goes through apply, which
 * first copies the source target into the output and then draws one scissored triangle that
 * samples an input, a base and a mask texture, driven by a 96-byte uniform block. Filter chains
 * alternate between two scratch targets, swapping read and write after each pass, so the last read
 * target holds the result. Capability and failure queries read the failed and lastFailure state
 * inherited from GuiEffectCore.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiMaskLayer;
import com.lannonia.api.gui.effects.GuiTransform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Holds only static helpers; copy, copyRegion, deviceRect, pipeline, backdrop and
 * transitionSnapshots are used here without being declared here, so they come from GuiEffectCore
 * or above it.
 */
abstract class GuiEffectExecution extends GuiEffectCore {
    /**
     * Handles every non-degraded BACKDROP node it reaches and does not descend into it; any other
     * node, a degraded backdrop included, recurses into its children, and the result is true if at
     * least one backdrop ran.
     */
    static boolean executeBackdropNode(
            GuiCompositor.Node node, GuiCompositor.EffectSpace effectSpace,
            RenderTarget main, RenderTarget frame, RenderTarget ping, RenderTarget pong,
            RenderTarget blurFrame, RenderTarget blurPing, RenderTarget blurPong, RenderTarget mask) {
        boolean executed = false;
        if (node.kind() == GuiCompositor.Kind.BACKDROP && !node.degraded()) {
            GuiFilterChain chain = (GuiFilterChain) node.effect();
            // The factor is either 1 or 4, and only whether it exceeds 1 is used here.
            int factor = backdropDownsampleFactor(chain);
            boolean downsampled = factor > 1;
            RenderTarget source = frame, first = ping, second = pong;
            if (downsampled) {
                // A mode 22 pass over the visible bounds moves the frame into blurFrame, after
                // which the chain reads from blurFrame and writes into the separate blur ping and
                // pong targets.
                apply(frame, frame, mask, blurFrame, effectSpace.visibleDesignBounds(),
                        effectSpace, 22, 0f, 0f, 0f, 0f);
                source = blurFrame;
                first = blurPing;
                second = blurPong;
            }
            RenderTarget blurred = filterChainOutput(chain, node.bounds(), effectSpace,
                    source, source, first, second, true);
            GuiCompositor.ClipEffect clip = findClipEffect(node);
            // The composite target must not be the one holding the blur result: when downsampled,
            // the result lives in blurPing or blurPong, so ping is free; otherwise whichever of
            // ping or pong the chain finished in is avoided.
            RenderTarget composite = downsampled ? ping
                    : blurred == ping ? pong : ping;
            compositeBackdrop(blurred, main, mask, composite, node.bounds(), clip, effectSpace);
            executed = true;
        } else {
            for (GuiCompositor.Node child : node.children())
                executed |= executeBackdropNode(child, effectSpace, main, frame,
                        ping, pong, blurFrame, blurPing, blurPong, mask);
        }
        return executed;
    }

    /**
     * Searches depth-first in pre-order and returns the first CLIP node whose effect is a
     * ClipEffect, or null if none; a CLIP node carrying another effect type keeps the search going
     * into its children.
     */
    static GuiCompositor.ClipEffect findClipEffect(GuiCompositor.Node node) {
        if (node.kind() == GuiCompositor.Kind.CLIP
                && node.effect() instanceof GuiCompositor.ClipEffect clip)
            return clip;
        for (GuiCompositor.Node child : node.children()) {
            GuiCompositor.ClipEffect clip = findClipEffect(child);
            if (clip != null) return clip;
        }
        return null;
    }

    static Set<GuiRenderCapability> capabilities() {
        // With effects available every enum constant is reported; otherwise only the six listed
        // capabilities that need no effect passes.
        return effectsAvailable()
                ? Set.copyOf(EnumSet.allOf(GuiRenderCapability.class))
                : Set.of(GuiRenderCapability.DIRECT_PAINT,
                        GuiRenderCapability.AXIS_ALIGNED_TRANSFORMS,
                        GuiRenderCapability.TRANSFORMS_2D,
                        GuiRenderCapability.TRANSFORMS_3D,
                        GuiRenderCapability.MOTION_PATHS_2D,
                        GuiRenderCapability.RECTANGULAR_CLIP);
    }

    static boolean effectsAvailable() {
        // Both conditions must hold; a recorded failure message alone disables effects even if
        // failed is false.
        return !failed && lastFailure == null;
    }

    static List<String> failureReasons() {
        // At most one reason is ever reported, the last recorded failure.
        return lastFailure == null ? List.of() : List.of(lastFailure);
    }

    /**
     * A null list is unsupported, while an empty list passes because allMatch is true on an empty
     * stream.
     */
    static boolean supportsMasks(List<GuiMaskLayer> masks) {
        return effectsAvailable() && masks != null
                && masks.stream().allMatch(mask -> mask != null && mask.image() != null);
    }

    /**
     * Mirrors the passes filterChainOutput draws: two per blur iteration, plus one composite for a
     * drop shadow. A blur of radius 30 gives 3 iterations and 6 passes; a shadow blur of 5 gives 1
     * iteration and 3 passes.
     */
    static int passCount(GuiFilterChain chain) {
        int count = 0;
        for (GuiFilter filter : chain.filters())
            count += switch (filter) {
                case GuiFilter.Blur blur -> blurIterations(blur.radius()) * 2;
                case GuiFilter.DropShadow shadow -> blurIterations(shadow.blur()) * 2 + 1;
                default -> 1;
            };
        return count;
    }

    static int blurIterations(float radius) {
        // NaN, infinite, zero and negative radii still get one iteration.
        if (!Float.isFinite(radius) || radius <= 0f) return 1;
        // Radius 12 gives 1, 12.1 gives 2, 36 gives 3, and anything larger stays capped at 3.
        return Math.max(1, Math.min(3, (int) Math.ceil(radius / 12f)));
    }

    /**
     * The first blur or drop shadow with radius 12 or more selects a factor of 4, and the filter
     * order does not matter otherwise.
     */
    static int backdropDownsampleFactor(GuiFilterChain chain) {
        for (GuiFilter filter : chain.filters()) {
            if (filter instanceof GuiFilter.Blur blur && blur.radius() >= 12f) return 4;
            if (filter instanceof GuiFilter.DropShadow shadow && shadow.blur() >= 12f) return 4;
        }
        return 1;
    }

    static int reducedSize(int size) {
        // Ceiling division by four, never below one: 1921 gives 481, and 0 or 3 give 1.
        return Math.max(1, (size + 3) / 4);
    }

    static long estimatedTransientBytes() {
        RenderTarget main = mainTarget();
        // Without a main target the estimate falls back to 1920 by 1080.
        int width = main == null ? Math.round(1920f) : main.width;
        int height = main == null ? Math.round(1080f) : main.height;
        // Counts four full-size targets at the pool's estimate for the main size.
        return 4L * GuiOffscreenTargetPool.estimateBytes(width, height, false);
    }

    /**
     * Children run before their parent, so nested effects are already in main when an outer filter
     * or mask reads it; a degraded node still lets its children run but skips its own effect.
     */
    static void execute(GuiCompositor.Node node, GuiCompositor.EffectSpace effectSpace,
                        RenderTarget main, RenderTarget ping, RenderTarget pong,
                        RenderTarget mask, boolean insideBackdrop) {
        boolean nestedInsideBackdrop =
                insideBackdrop || node.kind() == GuiCompositor.Kind.BACKDROP;
        for (GuiCompositor.Node child : node.children()) {
            execute(child, effectSpace, main, ping, pong, mask, nestedInsideBackdrop);
        }
        if (node.degraded()) return;
        switch (node.kind()) {
            // Input and source are both main, so the chain result is copied back over main in
            // place.
            case FILTER ->
                    applyChain((GuiFilterChain) node.effect(), node.bounds(), effectSpace,
                            main, main, ping, pong);
            case MASK -> {
                // Masks run only while a backdrop is held, and a false return from writeImageMasks
                // skips the mask pass entirely.
                if (backdrop != null) {
                    List<GuiMaskLayer> masks = (List<GuiMaskLayer>) node.effect();
                    if (writeImageMasks(mask, masks, node.bounds(), effectSpace,
                            main.width, main.height)) {
                        // Main is the input and the backdrop target is the base that the mask pass
                        // draws over.
                        applyMask(main, backdrop.target(), mask, ping, node.bounds(), effectSpace);
                    }
                }
            }
            case VIEW_TRANSITION -> {
                // A VIEW_TRANSITION node whose effect is not a GuiViewTransition does nothing.
                if (node.effect() instanceof GuiViewTransition transition)
                    applyViewTransition(transition, effectSpace, main, ping);
            }
            default -> {
            }
        }
    }

    /**
     * For each texture snapshot it maps the current bounds back onto the old bounds in normalized
     * space: old 0.1 to 0.3 and current 0.2 to 0.6 give scaleX 0.5 and offsetX 0, so 0.2 maps to
     * 0.1 and 0.6 to 0.3.
     */
    static void applyViewTransition(
            GuiViewTransition transition, GuiCompositor.EffectSpace effectSpace,
            RenderTarget main, RenderTarget ping) {
        GuiOffscreenTargetPool.Lease snapshot = transitionSnapshots.get(transition);
        // Without a leased snapshot for this transition nothing is drawn.
        if (snapshot == null) return;
        for (GuiViewTransition.TextureSnapshot texture : transition.textureSnapshots()) {
            GuiRect oldBounds = texture.oldBounds(), current = texture.currentBounds();
            float oldLeft = effectSpace.normalizedX(oldBounds.x());
            float oldTop = effectSpace.normalizedY(oldBounds.y());
            float oldRight = effectSpace.normalizedX(oldBounds.right());
            float oldBottom = effectSpace.normalizedY(oldBounds.bottom());
            float left = effectSpace.normalizedX(current.x());
            float top = effectSpace.normalizedY(current.y());
            float right = effectSpace.normalizedX(current.right());
            float bottom = effectSpace.normalizedY(current.bottom());
            float scaleX = (oldRight - oldLeft)
                    / Math.max(1e-6f, (right - left));
            float scaleY = (oldBottom - oldTop)
                    / Math.max(1e-6f, (bottom - top));
            float offsetX = oldLeft - left * scaleX;
            float offsetY = oldTop - top * scaleY;
            // Opacity travels in the offsetW slot of the twelve-argument apply.
            apply(snapshot.target(), main, main, ping, current, effectSpace,
                    23, scaleX, scaleY, offsetX, offsetY, texture.opacity());
            // Each snapshot result is copied back into main so the next snapshot draws over it.
            copy(ping, main);
        }
    }

    static void applyChain(
            GuiFilterChain chain, GuiRect bounds, GuiCompositor.EffectSpace effectSpace,
            RenderTarget input, RenderTarget source, RenderTarget ping, RenderTarget pong) {
        // An empty chain returns before any copy, leaving source untouched.
        if (chain.isEmpty()) return;
        RenderTarget output = filterChainOutput(
                chain, bounds, effectSpace, input, source, ping, pong, false);
        copy(output, source);
    }

    /**
     * Input is first copied into ping so the chain never writes to input; the return value is ping
     * or pong, whichever was written last, and an empty chain returns ping holding a copy of
     * input.
     */
    static RenderTarget filterChainOutput(
            GuiFilterChain chain, GuiRect bounds, GuiCompositor.EffectSpace effectSpace,
            RenderTarget input, RenderTarget source, RenderTarget ping, RenderTarget pong,
            boolean expandedBlurBounds) {
        copy(input, ping);
        RenderTarget read = ping, write = pong;
        for (GuiFilter filter : chain.filters()) {
            if (filter instanceof GuiFilter.Blur blur) {
                // Backdrop blurs sample a wider area, inset by minus three times the radius, so
                // radius 10 gives an inset of -30.
                GuiRect samplingBounds = expandedBlurBounds
                        ? bounds.inset(-blur.radius() * 3f) : bounds;
                int iterations = blurIterations(blur.radius());
                // Splits the radius across iterations: radius 30 with 3 iterations gives a kernel
                // of about 17.32 per pass, first in parameter a, then in b.
                float kernel = blur.radius() / (float) Math.sqrt(iterations);
                for (int i = 0; i < iterations; i++) {
                    apply(read, source, read, write, samplingBounds, effectSpace,
                            1, kernel, 0f, 0f, 0f);
                    RenderTarget exchange = read;
                    read = write;
                    write = exchange;
                    apply(read, source, read, write, samplingBounds, effectSpace,
                            1, 0f, kernel, 0f, 0f);
                    exchange = read;
                    read = write;
                    write = exchange;
                }
                // The blur passes have already swapped the buffers.
                continue;
            } else if (filter instanceof GuiFilter.DropShadow shadow) {
                int iterations = blurIterations(shadow.blur());
                float kernel = shadow.blur() / (float) Math.sqrt(iterations);
                for (int i = 0; i < iterations; i++) {
                    apply(read, source, read, write, bounds, effectSpace,
                            1, kernel, 0f, 0f, 0f);
                    RenderTarget exchange = read;
                    read = write;
                    write = exchange;
                    apply(read, source, read, write, bounds, effectSpace,
                            1, 0f, kernel, 0f, 0f);
                    exchange = read;
                    read = write;
                    write = exchange;
                }
                // The colour's ARGB bits are carried bit for bit in d; uniformData writes them
                // into the integer slot and zeroes the float d slot for mode 10.
                apply(read, source, read, write, bounds, effectSpace,
                        10, shadow.x(), shadow.y(), 0f,
                        Float.intBitsToFloat(shadow.color().argb()));
            } else {
                // Blur and DropShadow never reach parameters, because they are handled above and
                // it throws for both.
                FilterParameters parameters = parameters(filter);
                apply(read, source, read, write, bounds, effectSpace,
                        parameters.mode(), parameters.a(), parameters.b(),
                        parameters.c(), parameters.d());
            }
            // After the swap read holds the pass just written, which the next filter consumes.
            RenderTarget exchange = read;
            read = write;
            write = exchange;
        }
        return read;
    }

    /**
     * Chooses one of three composites: unclipped mode 22; a mode 21 rounded rectangle when the
     * clip reduces to one; or mode 20 through a written clip mask. If writeClipMask returns false,
     * nothing is composited and source stays as it was.
     */
    static void compositeBackdrop(
            RenderTarget read, RenderTarget source, RenderTarget mask, RenderTarget write,
            GuiRect bounds, GuiCompositor.ClipEffect clip,
            GuiCompositor.EffectSpace effectSpace) {
        if (clip == null) {
            apply(read, source, mask, write, bounds, effectSpace, 22, 0f, 0f, 0f, 0f);
            copy(write, source);
            return;
        }
        RoundedInset rounded = axisAlignedRoundedInset(clip);
        if (rounded != null) {
            apply(read, source, mask, write, rounded.bounds(), effectSpace,
                    21, rounded.radius(), 0f, 0f, 0f);
            copy(write, source);
        } else if (writeClipMask(mask, clip, bounds, effectSpace, source.width, source.height)) {
            apply(read, source, mask, write, bounds, effectSpace,
                    20, 0f, 0f, 0f, 0f);
            copy(write, source);
        }
    }

    /**
     * Returns null unless the clip is an Inset under an affine transform with no shear or rotation
     * (b and c within 1e-4) and equal positive scales a and d.
     */
    static RoundedInset axisAlignedRoundedInset(GuiCompositor.ClipEffect clip) {
        if (!(clip.path() instanceof GuiClipPath.Inset inset)) return null;
        GuiTransform.Affine linear = clip.visualTransform().asAffine().orElse(null);
        if (linear == null || Math.abs(linear.b()) > 1e-4f
                || Math.abs(linear.c()) > 1e-4f
                || linear.a() <= 0f || linear.d() <= 0f
                || Math.abs(linear.a() - linear.d()) > 1e-4f) return null;

        GuiRect local = inset.conservativeBounds(clip.reference());
        GuiTransform.Point topLeft = linear.transform(local.x(), local.y());
        GuiTransform.Point bottomRight = linear.transform(local.right(), local.bottom());
        // Negative extents after transforming clamp to zero width or height.
        GuiRect bounds = new GuiRect(topLeft.x(), topLeft.y(),
                Math.max(0f, bottomRight.x() - topLeft.x()),
                Math.max(0f, bottomRight.y() - topLeft.y()));

        float designScale = linear.a();
        float maxRadius = Math.min(bounds.width(), bounds.height()) * 0.5f;
        // The radius scales with the transform and is clamped to half the shorter side: a 100 by
        // 40 rectangle with radius 30 at scale 1 gets 20.
        return new RoundedInset(bounds, Math.min(inset.radius() * designScale, maxRadius));
    }

    static FilterParameters parameters(GuiFilter filter) {
        // The pattern switch has no default, so it must cover every GuiFilter subtype; the simple
        // filters map to modes 2 through 9.
        return switch (filter) {
            case GuiFilter.Blur ignored ->
                    throw new IllegalArgumentException("Blur uses two directional passes");
            case GuiFilter.Brightness value ->
                    new FilterParameters(2, value.amount(), 0f, 0f, 0f);
            case GuiFilter.Contrast value ->
                    new FilterParameters(3, value.amount(), 0f, 0f, 0f);
            case GuiFilter.Grayscale value ->
                    new FilterParameters(4, value.amount(), 0f, 0f, 0f);
            case GuiFilter.HueRotate value ->
                    new FilterParameters(5, value.degrees(), 0f, 0f, 0f);
            case GuiFilter.Invert value ->
                    new FilterParameters(6, value.amount(), 0f, 0f, 0f);
            case GuiFilter.Opacity value ->
                    new FilterParameters(7, value.amount(), 0f, 0f, 0f);
            case GuiFilter.Saturate value ->
                    new FilterParameters(8, value.amount(), 0f, 0f, 0f);
            case GuiFilter.Sepia value ->
                    new FilterParameters(9, value.amount(), 0f, 0f, 0f);
            case GuiFilter.DropShadow ignored ->
                    throw new IllegalArgumentException("Drop shadow uses blur and composite passes");
        };
    }

    /**
     * Because apply fills output with the whole source first, only the masked bounds are copied
     * back into input, and input outside them stays unchanged.
     */
    static void applyMask(
            RenderTarget input, RenderTarget source, RenderTarget mask, RenderTarget output,
            GuiRect bounds, GuiCompositor.EffectSpace effectSpace) {
        apply(input, source, mask, output, bounds, effectSpace, 20, 0f, 0f, 0f, 0f);
        GuiEffectCore.DeviceRect rect =
                deviceRect(bounds, input.width, input.height, effectSpace);
        copyRegion(output, input, bounds, effectSpace, rect);
    }

    static void apply(
            RenderTarget input, RenderTarget source, RenderTarget mask, RenderTarget output,
            GuiRect bounds, GuiCompositor.EffectSpace effectSpace, int mode,
            float a, float b, float c, float d) {
        // Passes zero for offsetW.
        apply(input, source, mask, output, bounds, effectSpace, mode, a, b, c, d, 0f);
    }

    static void apply(
            RenderTarget input, RenderTarget source, RenderTarget mask, RenderTarget output,
            GuiRect bounds, GuiCompositor.EffectSpace effectSpace, int mode,
            float a, float b, float c, float d, float offsetW) {
        // Copying source into output first means pixels outside the scissor keep the source image,
        // and an empty rectangle leaves output as a plain copy of source.
        copy(source, output);
        GuiEffectCore.DeviceRect rect =
                deviceRect(bounds, output.width, output.height, effectSpace);
        if (rect.empty()) return;

        GpuTextureView target = output.getColorTextureView();
        if (target == null || target.isClosed())
            throw new IllegalStateException("GUI effect output is unavailable");

        ByteBuffer uniform = uniformData(
                bounds, output.width, output.height, effectSpace, mode, a, b, c, d, offsetW);
        // Try-with-resources closes the uniform buffer and the render pass after each single draw.
        try (GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                () -> "RenderLib GUI effect uniform",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, uniform);
             RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                     () -> "RenderLib GUI effect", target, OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            pass.setUniform("GuiEffect", buffer);
            bind(pass, "InSampler", input);
            bind(pass, "BaseSampler", source);
            bind(pass, "MaskSampler", mask);
            // The scissor flips the y origin: with height 1080 and a rectangle bottom of 300, the
            // scissor starts at y 780.
            pass.enableScissor(rect.left(), output.height - rect.bottom(),
                    rect.width(), rect.height());
            // Three vertices draw one triangle, and the scissor limits it to the rectangle.
            pass.draw(0, 3);
        }
    }

    static void bind(RenderPass pass, String name, RenderTarget target) {
        GpuTextureView view = target.getColorTextureView();
        // A missing or closed view fails with the sampler name in the message.
        if (view == null || view.isClosed())
            throw new IllegalStateException(name + " attachment is unavailable");
        // Every sampler uses linear filtering and clamps to the edge.
        var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        pass.bindTexture(name,
                view,
                sampler);
    }

    /**
     * Writes 24 four-byte values: normalized bounds, the four parameters, texel size, device scale
     * and offsetW, then mode, the raw bits of d, two zero ints and eight zero floats, totalling 96
     * bytes in native order.
     */
    static ByteBuffer uniformData(
            GuiRect bounds, int width, int height, GuiCompositor.EffectSpace effectSpace,
            int mode, float a, float b, float c, float d, float offsetW) {
        float deviceScale = effectSpace.deviceScale(width, height);
        ByteBuffer buffer = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder());
        buffer.putFloat(effectSpace.normalizedX(bounds.x()));
        buffer.putFloat(effectSpace.normalizedY(bounds.y()));
        buffer.putFloat(effectSpace.normalizedX(bounds.right()));
        buffer.putFloat(effectSpace.normalizedY(bounds.bottom()));
        buffer.putFloat(a).putFloat(b).putFloat(c).putFloat(mode == 10 ? 0f : d);
        buffer.putFloat(1f / width).putFloat(1f / height).putFloat(deviceScale).putFloat(offsetW);
        buffer.putInt(mode).putInt(Float.floatToRawIntBits(d)).putInt(0).putInt(0);
        buffer.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
        buffer.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
        // flip sets the limit to 96 and the position to 0 so the whole block is uploaded.
        return buffer.flip();
    }
}
