/*
 * Runs the GPU side of the GUI compositor. For each backdrop node it copies the main target into a
 * source target and folds in active foreground-effect layers. It can then downsample, runs the
 * filter chain between two alternating targets, and composites the result back into main through a
 * no-clip, rounded-inset or raster-mask path. View-transition nodes warp a stored snapshot over
 * main instead. Every GPU step goes through apply, which seeds the output from the base target,
 * packs a 176-byte uniform block and draws one scissored pass with input, base and mask bound as
 * samplers. Working targets are leased from POOL; an allocation failure records lastFailure, which
 * turns effectsAvailable off and shrinks capabilities to the basic set.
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
import com.lannonia.api.gui.internal.GuiLayerBoundary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Executes the compositor effect graph.
 *
 * <p>Applies view transitions, backdrop filters, filter chains and masks as full-screen
 * passes over transient render targets.</p>
 */
abstract class GuiEffectExecution extends GuiEffectCore {
    /**
     * Runs every non-degraded BACKDROP node that is reachable without passing through another
     * handled one. A matching node composites its filtered backdrop into main and returns without
     * visiting its children. Any other node recurses into all its children and reports true if any
     * of them ran.
     */
    static boolean executeBackdropNode(GuiCompositor.Node node,
            GuiCompositor.EffectSpace effectSpace,
            RenderTarget main,
            RenderTarget source) {
        boolean executed = false;
        if (node.kind() == GuiCompositor.Kind.BACKDROP && !node.degraded()) {
            GuiFilterChain chain = (GuiFilterChain) node.effect();
            // The chain decides the downsampling: a blur of radius 20 gives factor 4, so the blur
            // then runs on two quarter-size targets.
            boolean reduced = backdropDownsampleFactor(chain) > 1;
            GuiCompositor.ClipEffect clip = findClipEffect(node);
            // The region is the node's bounds in main-target pixels; an empty one ends this node,
            // children included, before any target is leased.
            GuiEffectCore.DeviceRect region = deviceRect(node.bounds(), main.width, main.height, effectSpace);
            if (region.empty()) {
                return false;
            }
            // A clip that is not an axis-aligned, uniformly scaled inset has to be rasterised into
            // a mask target sized to the region.
            boolean rasterMask = clip != null && axisAlignedRoundedInset(clip) == null;
            // The ternaries leave unused leases null, which try-with-resources accepts; every
            // lease that was acquired is released on each exit from the block, including the early
            // returns.
            try (GuiOffscreenTargetPool.Lease output = POOL.acquire(
                    "RenderLib backdrop output", main.width, main.height, false);
                    GuiOffscreenTargetPool.Lease reducedPing = reduced
                            ? POOL.acquire("RenderLib backdrop blur ping",
                                    reducedSize(main.width), reducedSize(main.height), false)
                            : null;
                    GuiOffscreenTargetPool.Lease reducedPong = reduced
                            ? POOL.acquire("RenderLib backdrop blur pong",
                                    reducedSize(main.width), reducedSize(main.height), false)
                            : null;
                    GuiOffscreenTargetPool.Lease mask = rasterMask
                            ? POOL.acquire("RenderLib backdrop clip mask",
                                    region.width(), region.height(), false)
                            : null) {
                // Any missing lease aborts the node, and the recorded lastFailure makes
                // effectsAvailable false and capabilities report only the basic set from then on.
                if (output == null || (reduced && (reducedPing == null || reducedPong == null))
                        || (rasterMask && mask == null)) {
                    lastFailure = "Transient target budget could not allocate the backdrop-filter working set";
                    return false;
                }
                // The filters read from source, a copy of main, so main stays free to receive the
                // final composite.
                copy(main, source);
                // Composite active foreground-effect layers into the backdrop source before filtering.
                for (GuiEffectCore.ActiveLayer active : activeLayers) {
                    if (active.boundary().kind() == GuiLayerBoundary.Kind.FOREGROUND_EFFECT
                            && active.before() != null) {
                        copy(source, output.target());
                        // Mode 26 runs with source as input and the layer's before target as base
                        // and mask over the layer bounds. The result is copied back into source,
                        // so each later layer sees the earlier ones already folded in.
                        apply(source, active.before().target(), active.before().target(),
                                output.target(), active.boundary().bounds(), effectSpace, 26,
                                0f, 0f, 0f, 0f);
                        copy(output.target(), source);
                    }
                }
                // Without downsampling, the chain alternates between source and output themselves,
                // so a filter pass may overwrite source; with downsampling, both reduced leases
                // are used and source is left as it was.
                RenderTarget chainPing = reduced ? reducedPing.target() : source;
                RenderTarget chainPong = reduced ? reducedPong.target() : output.target();
                if (reduced) {
                    // This mode 22 pass writes the visible design area of source into the
                    // quarter-size ping, which then serves as the chain's input.
                    apply(source, source, source, chainPing, effectSpace.visibleDesignBounds(),
                            effectSpace, 22, 0f, 0f, 0f, 0f);
                }
                // chainPing is passed as both source and ping, so filterChainOutput skips its
                // first copy. main is the base for drop-shadow composites, and the true flag
                // widens blur pass bounds by three radii.
                RenderTarget filtered = filterChainOutput(chain, node.bounds(), effectSpace,
                        chainPing, main, chainPing, chainPong, true);
                // The composite must not write into the target it samples. At full size, filtered
                // is either source or output, so destination is whichever of the two it is not;
                // when reduced, filtered is a quarter-size target and output is free.
                RenderTarget destination = reduced || filtered == source
                        ? output.target() : source;
                // apply binds the mask slot unconditionally, so without a raster mask main is
                // passed there to give the sampler a texture.
                compositeBackdrop(filtered, main,
                        mask == null ? main : mask.target(),
                        destination, node.bounds(), clip, effectSpace);
                return true;
            }
        }
        for (GuiCompositor.Node child : node.children()) {
            executed |= executeBackdropNode(child, effectSpace, main, source);
        }
        return executed;
    }

    /**
     * Depth-first, pre-order search returning the ClipEffect of the first CLIP node, the node
     * itself included; null when the subtree has none.
     */
    static GuiCompositor.ClipEffect findClipEffect(GuiCompositor.Node node) {
        if (node.kind() == GuiCompositor.Kind.CLIP && node.effect() instanceof GuiCompositor.ClipEffect clip) {
            return clip;
        }
        for (GuiCompositor.Node child : node.children()) {
            GuiCompositor.ClipEffect clip = findClipEffect(child);
            if (clip != null) {
                return clip;
            }
        }
        return null;
    }
    /**
     * With effects available every capability is reported; otherwise only the six listed below.
     * Both returned sets are immutable.
     */
    static Set<GuiRenderCapability> capabilities() {
        if (effectsAvailable()) {
            return Set.copyOf(EnumSet.allOf(GuiRenderCapability.class));
        }
        return Set.of(
                GuiRenderCapability.DIRECT_PAINT,
                GuiRenderCapability.AXIS_ALIGNED_TRANSFORMS,
                GuiRenderCapability.TRANSFORMS_2D,
                GuiRenderCapability.TRANSFORMS_3D,
                GuiRenderCapability.MOTION_PATHS_2D,
                GuiRenderCapability.RECTANGULAR_CLIP
        );
    }

    /** True while the effect pipeline has not failed. */
    static boolean effectsAvailable() {
        return !failed && lastFailure == null;
    }

    /**
     * Holds at most one reason, the current lastFailure text; the list is empty while none is set.
     */
    static List<String> failureReasons() {
        return lastFailure == null ? List.of() : List.of(lastFailure);
    }

    /** Masks are supported when effects are available and every mask layer has an image. */
    static boolean supportsMasks(List<GuiMaskLayer> masks) {
        // A null list gives false, while an empty list gives true whenever effects are available,
        // since allMatch over no elements is true.
        return effectsAvailable()
                && masks != null
                && masks.stream().allMatch(mask -> mask != null && mask.image() != null);
    }

    /**
     * Counts passes the way filterChainOutput issues them: two directional passes per blur
     * iteration, the same plus one composite for a drop shadow, and one pass for any other filter.
     * Example: a radius-30 blur followed by brightness gives 3*2 + 1 = 7.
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

    /**
     * One iteration per started 12 units of radius, from one to three. Radius 5 gives 1, 30 gives
     * ceil(2.5) = 3, and 40 gives 4 clamped to 3; zero, negative, NaN and infinite radii give 1.
     */
    static int blurIterations(float radius) {
        if (!Float.isFinite(radius) || radius <= 0f) {
            return 1;
        }
        return Math.max(1, Math.min(3, (int) Math.ceil(radius / 12f)));
    }

    /** Large blurs are computed on a quarter-size buffer. */
    static int backdropDownsampleFactor(GuiFilterChain chain) {
        // The first blur or drop shadow with a radius of at least 12 selects factor 4; chains
        // without one, empty chains included, stay at full size. A radius of exactly 12 qualifies
        // even though it still needs only one blur iteration.
        for (GuiFilter filter : chain.filters()) {
            if (filter instanceof GuiFilter.Blur blur && blur.radius() >= 12f) {
                return 4;
            }
            if (filter instanceof GuiFilter.DropShadow shadow && shadow.blur() >= 12f) {
                return 4;
            }
        }
        return 1;
    }

    /**
     * Quarter size, rounded up and never below one: 1920 gives 480, 1921 gives 481, and 0 gives 1.
     */
    static int reducedSize(int dimension) {
        return Math.max(1, (dimension + 3) / 4);
    }

    /**
     * Sums two full-size targets, two quarter-size targets when reduced, and one mask of the given
     * size. This matches executeBackdropNode, which is handed a full-size source and leases a
     * full-size output, the two quarter-size targets and a region-sized mask.
     */
    static long backdropWorkingBytes(int width, int height, boolean reduced,
            int maskWidth, int maskHeight) {
        long bytes = 2L * GuiOffscreenTargetPool.estimateBytes(width, height, false);
        if (reduced) {
            bytes += 2L * GuiOffscreenTargetPool.estimateBytes(
                    reducedSize(width), reducedSize(height), false);
        }
        return bytes + GuiOffscreenTargetPool.estimateBytes(maskWidth, maskHeight, false);
    }
    /**
     * Estimates four full-size targets at the main target's size, falling back to 1920 by 1080
     * when there is no main target.
     */
    static long estimatedTransientBytes() {
        RenderTarget main = mainTarget();
        int width = main == null
                ? Math.round(1920.0F) : main.width;
        int height = main == null
                ? Math.round(1080.0F) : main.height;
        return 4L * GuiOffscreenTargetPool.estimateBytes(width, height, false);
    }
    /**
     * Visits the tree post-order, so children finish before their parent; a degraded node skips
     * only its own work, and its children still run. backdropScope is true for every descendant of
     * a BACKDROP node. Only VIEW_TRANSITION nodes act here, with ping as their output target.
     */
    static void execute(GuiCompositor.Node node, GuiCompositor.EffectSpace effectSpace,
            RenderTarget main, RenderTarget ping, RenderTarget pong, RenderTarget mask,
            boolean insideBackdrop) {
        boolean backdropScope = insideBackdrop || node.kind() == GuiCompositor.Kind.BACKDROP;
        for (GuiCompositor.Node child : node.children()) {
            execute(child, effectSpace, main, ping, pong, mask, backdropScope);
        }
        if (node.degraded()) {
            return;
        }
        switch (node.kind()) {
            case VIEW_TRANSITION -> {
                if (node.effect() instanceof GuiViewTransition transition) {
                    applyViewTransition(transition, effectSpace, main, ping);
                }
            }
            default -> {}
        }
    }

    static void applyViewTransition(GuiViewTransition transition,
            GuiCompositor.EffectSpace effectSpace, RenderTarget main, RenderTarget output) {
        // Without a stored snapshot lease for this transition, nothing is drawn.
        GuiOffscreenTargetPool.Lease lease = transitionSnapshots.get(transition);
        if (lease == null) {
            return;
        }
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
            // Scale and offset map current normalized coordinates to old ones as old =
            // current*scale + offset. Example: current x from 0.5 to 0.75 and old x from 0.1 to
            // 0.6 give scaleX 0.5/0.25 = 2 and offsetX 0.1 - 0.5*2 = -0.9, so 0.75 maps to 0.6.
            // The 1e-6 floor keeps a zero-width current rectangle from dividing by zero.
            float scaleX = (oldRight - oldLeft) / Math.max(1.0e-6f, currentRight - currentLeft);
            float scaleY = (oldBottom - oldTop) / Math.max(1.0e-6f, currentBottom - currentTop);
            float offsetX = oldLeft - currentLeft * scaleX;
            float offsetY = oldTop - currentTop * scaleY;
            // Mode 23 samples the snapshot lease over the current bounds, with the snapshot
            // opacity in the extra slot. Output is copied back to main after each snapshot, so
            // later snapshots draw over earlier ones.
            apply(lease.target(), main, main, output, current, effectSpace, 23,
                    scaleX, scaleY, offsetX, offsetY, snapshot.opacity());
            copy(output, main);
        }
    }

    /**
     * Runs the chain without backdrop blur widening and copies the final result into base; an
     * empty chain issues no pass and leaves base untouched.
     */
    static void applyChain(GuiFilterChain chain, GuiRect bounds, GuiCompositor.EffectSpace effectSpace,
            RenderTarget source, RenderTarget base,
            RenderTarget ping, RenderTarget pong) {
        if (chain.isEmpty()) {
            return;
        }
        RenderTarget input = filterChainOutput(chain, bounds, effectSpace, source, base, ping, pong, false);
        copy(input, base);
    }

    /**
     * Each pass reads input and writes output, then the two swap; the return value is whichever of
     * ping or pong holds the last result. source is copied into ping first unless it is ping
     * already, and with an empty chain the result is ping.
     */
    static RenderTarget filterChainOutput(GuiFilterChain chain, GuiRect bounds,
            GuiCompositor.EffectSpace effectSpace, RenderTarget source, RenderTarget base,
            RenderTarget ping, RenderTarget pong, boolean expandBackdropBlur) {
        if (source != ping) {
            copy(source, ping);
        }
        RenderTarget input = ping;
        RenderTarget output = pong;
        for (GuiFilter filter : chain.filters()) {
            if (filter instanceof GuiFilter.Blur blur) {
                // Backdrop chains scissor each blur pass to bounds.inset of minus three radii
                // (radius 10 gives -30); drop shadows and other filters use the node bounds
                // unchanged.
                GuiRect passBounds = expandBackdropBlur
                        ? bounds.inset(-blur.radius() * 3f) : bounds;
                int iterations = blurIterations(blur.radius());
                // Each pass uses radius / sqrt(iterations): radius 30 over 3 iterations gives
                // about 17.32 per pass. The horizontal pass carries that radius in a, the vertical
                // pass in b.
                float passRadius = blur.radius() / (float) Math.sqrt(iterations);
                for (int iteration = 0; iteration < iterations; iteration++) {
                    apply(input, input, input, output, passBounds, effectSpace, 1,
                            passRadius, 0f, 0f, 0f);
                    RenderTarget swap = input;
                    input = output;
                    output = swap;
                    apply(input, input, input, output, passBounds, effectSpace, 1,
                            0f, passRadius, 0f, 0f);
                    swap = input;
                    input = output;
                    output = swap;
                }
                // Each iteration swaps twice, so after the blur the latest result is already in
                // input; continue skips the swap at the bottom of the loop.
                continue;
            } else if (filter instanceof GuiFilter.DropShadow shadow) {
                int iterations = blurIterations(shadow.blur());
                float passRadius = shadow.blur() / (float) Math.sqrt(iterations);
                for (int iteration = 0; iteration < iterations; iteration++) {
                    apply(input, input, input, output, bounds, effectSpace, 1,
                            passRadius, 0f, 0f, 0f);
                    RenderTarget swap = input;
                    input = output;
                    output = swap;
                    apply(input, input, input, output, bounds, effectSpace, 1,
                            0f, passRadius, 0f, 0f);
                    swap = input;
                    input = output;
                    output = swap;
                }
                // Mode 10 combines the blurred input with base, taking the offset in a and b and
                // the colour's ARGB bits in d; the swap below makes its output the new input.
                apply(input, base, input, output, bounds, effectSpace, 10,
                        shadow.x(), shadow.y(), 0f, Float.intBitsToFloat(shadow.color().argb()));
            } else {
                // Every other filter is a single pass whose mode and four values come from
                // parameters.
                FilterParameters parameters = parameters(filter);
                apply(input, input, input, output, bounds, effectSpace, parameters.mode(),
                        parameters.a(), parameters.b(), parameters.c(), parameters.d());
            }
            RenderTarget swap = input;
            input = output;
            output = swap;
        }
        return input;
    }

    /**
     * Composites filtered into output with main as base, then copies output into main. No clip
     * uses mode 22 over bounds, and an axis-aligned rounded inset uses mode 21 with its radius
     * over the transformed rectangle. Any other clip is first rasterised into mask and uses mode
     * 20; if writeClipMask returns false, nothing is drawn and main is unchanged.
     */
    static void compositeBackdrop(RenderTarget filtered, RenderTarget main, RenderTarget mask,
            RenderTarget output, GuiRect bounds, GuiCompositor.ClipEffect clip,
            GuiCompositor.EffectSpace effectSpace) {
        if (clip == null) {
            apply(filtered, main, mask, output, bounds, effectSpace, 22, 0f, 0f, 0f, 0f);
            copy(output, main);
            return;
        }
        RoundedInset roundedInset = axisAlignedRoundedInset(clip);
        if (roundedInset != null) {
            apply(filtered, main, mask, output, roundedInset.bounds(), effectSpace, 21,
                    roundedInset.radius(), 0f, 0f, 0f);
            copy(output, main);
        } else if (writeClipMask(mask, clip, bounds, effectSpace, main.width, main.height)) {
            apply(filtered, main, mask, output, bounds, effectSpace, 20, 0f, 0f, 0f, 0f);
            copy(output, main);
        }
    }

    /**
     * Gives an analytic rounded rectangle only for an Inset clip whose transform is affine, with b
     * and c within 0.0001 of zero and a and d positive and equal within 0.0001. Any other clip
     * yields null and needs a raster mask.
     */
    static RoundedInset axisAlignedRoundedInset(GuiCompositor.ClipEffect clip) {
        if (!(clip.path() instanceof GuiClipPath.Inset inset)) {
            return null;
        }
        GuiTransform.Affine affine = clip.visualTransform().asAffine().orElse(null);
        if (affine == null
                || Math.abs(affine.b()) > 0.0001f
                || Math.abs(affine.c()) > 0.0001f
                || affine.a() <= 0f || affine.d() <= 0f
                || Math.abs(affine.a() - affine.d()) > 0.0001f) {
            return null;
        }
        // The rectangle's corners are mapped and its size clamped at zero; the radius scales by a
        // and is capped at half the shorter side. Example: a 100 by 40 rectangle scaled by 2
        // becomes 200 by 80, and radius 50 becomes 100, capped to 40.
        GuiRect clipped = inset.conservativeBounds(clip.reference());
        GuiTransform.Point topLeft = affine.transform(clipped.x(), clipped.y());
        GuiTransform.Point bottomRight = affine.transform(clipped.right(), clipped.bottom());
        GuiRect transformed = new GuiRect(topLeft.x(), topLeft.y(),
                Math.max(0f, bottomRight.x() - topLeft.x()),
                Math.max(0f, bottomRight.y() - topLeft.y()));
        float radius = Math.min(inset.radius() * affine.a(),
                Math.min(transformed.width(), transformed.height()) * 0.5f);
        return new RoundedInset(transformed, radius);
    }

    /**
     * Maps each single-pass filter to modes 2 through 9, with its amount or angle in a; blur and
     * drop shadow throw because filterChainOutput handles them itself. With no default branch, the
     * switch compiles only while its cases cover every GuiFilter type, so a new filter type needs
     * a case here.
     */
    static FilterParameters parameters(GuiFilter filter) {
        return switch (filter) {
            case GuiFilter.Blur ignored -> throw new IllegalArgumentException(
                    "Blur uses two directional passes");
            case GuiFilter.Brightness value -> new FilterParameters(2, value.amount(),
                    0f, 0f, 0f);
            case GuiFilter.Contrast value -> new FilterParameters(3, value.amount(),
                    0f, 0f, 0f);
            case GuiFilter.Grayscale value -> new FilterParameters(4, value.amount(),
                    0f, 0f, 0f);
            case GuiFilter.HueRotate value -> new FilterParameters(5, value.degrees(),
                    0f, 0f, 0f);
            case GuiFilter.Invert value -> new FilterParameters(6, value.amount(),
                    0f, 0f, 0f);
            case GuiFilter.Opacity value -> new FilterParameters(7, value.amount(),
                    0f, 0f, 0f);
            case GuiFilter.Saturate value -> new FilterParameters(8, value.amount(),
                    0f, 0f, 0f);
            case GuiFilter.Sepia value -> new FilterParameters(9, value.amount(),
                    0f, 0f, 0f);
            case GuiFilter.DropShadow ignored -> throw new IllegalArgumentException(
                    "Drop shadow uses blur and composite passes");
        };
    }

    /**
     * Mode 20 writes foreground, background and mask into output, then only the pixels inside
     * bounds are copied back into foreground; the rest of foreground keeps its contents.
     */
    static void applyMask(RenderTarget foreground, RenderTarget background, RenderTarget mask,
            RenderTarget output, GuiRect bounds, GuiCompositor.EffectSpace effectSpace) {
        apply(foreground, background, mask, output, bounds, effectSpace, 20, 0f, 0f, 0f, 0f);
        copyRegion(output, foreground, bounds, effectSpace,
                deviceRect(bounds, foreground.width, foreground.height, effectSpace));
    }

    /**
     * Short form with the extra value set to 0.
     */
    static void apply(RenderTarget input, RenderTarget base, RenderTarget mask,
            RenderTarget output, GuiRect bounds,
            GuiCompositor.EffectSpace effectSpace, int mode, float a, float b, float c, float d) {
        apply(input, base, mask, output, bounds, effectSpace, mode, a, b, c, d, 0f);
    }

    static void apply(RenderTarget input, RenderTarget base, RenderTarget mask,
            RenderTarget output, GuiRect bounds,
            GuiCompositor.EffectSpace effectSpace, int mode, float a, float b, float c, float d,
            float extra) {
        // The output's contents are about to change, including on the early return below,
        // so any cached mask upload of it is invalidated first.
        invalidateMaskUpload(output);
        // Except for mode 28, output is first filled from base so pixels outside the scissor keep
        // base contents. Both sharing size and registered region gives a full copy, neither being
        // registered gives a copy of the visible design area, and every other case gives a full
        // copy.
        if (mode != 28) {
            if (base.width == output.width && base.height == output.height
                    && Objects.equals(
                            GuiEffectTargetSpace.registered(base),
                            GuiEffectTargetSpace.registered(output))) {
                copy(base, output);
            } else if (GuiEffectTargetSpace.registered(base) == null
                    && GuiEffectTargetSpace.registered(output) == null) {
                copyRegion(base, output, effectSpace.visibleDesignBounds(), effectSpace,
                        targetDeviceRect(effectSpace.visibleDesignBounds(), output, effectSpace));
            } else {
                copy(base, output);
            }
        }

        // The scissor rectangle in output pixels; when it is empty the pass is skipped, but the
        // base copy above has already been made.
        GuiEffectCore.DeviceRect deviceBounds = targetDeviceRect(bounds, output, effectSpace);
        if (deviceBounds.empty()) {
            return;
        }
        GpuTextureView outputView = output.getColorTextureView();
        if (outputView == null || outputView.isClosed()) {
            throw new IllegalStateException("GUI effect output is unavailable");
        }
        ByteBuffer data = targetUniformData(bounds, input, base, output, effectSpace,
                mode, a, b, c, d, extra);
        GuiEffectTargetSpace.Region outputRegion = targetRegion(output);
        // For modes 20 and 27, a mask not sized like the output region gets its placement as
        // fractions of the region at bytes 64 to 76, with flag 1 at byte 56. Example: left 480 in
        // a 1920-wide region stores 0.25.
        if ((mode == 20 || mode == 27)
                && (mask.width != outputRegion.width()
                        || mask.height != outputRegion.height())) {
            GuiEffectCore.DeviceRect global = deviceRect(bounds,
                    outputRegion.width(), outputRegion.height(), effectSpace);
            data.putFloat(64, (float) global.left() / outputRegion.width());
            data.putFloat(68, (float) global.top() / outputRegion.height());
            data.putFloat(72, (float) global.width() / outputRegion.width());
            data.putFloat(76, (float) global.height() / outputRegion.height());
            data.putInt(56, 1);
        }
        // The uniform buffer and the render pass are both closed when the block ends, after the
        // draw has been recorded.
        try (GpuBuffer uniform = RenderSystem.getDevice().createBuffer(
                        () -> "RenderLib GUI effect uniform",
                        GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                        data);
                RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> "RenderLib GUI effect",
                        outputView,
                        OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            pass.setUniform("GuiEffect", uniform);
            bind(pass, "InSampler", input);
            bind(pass, "BaseSampler", base);
            bind(pass, "MaskSampler", mask);
            // The scissor y is output.height minus the rect bottom, converting the top-down device
            // rect: height 1080 and rows 100 to 300 give y 780 and height 200.
            pass.enableScissor(deviceBounds.left(), output.height - deviceBounds.bottom(),
                    deviceBounds.width(), deviceBounds.height());
            // Draws three vertices with no vertex buffer set here, and the scissor limits which
            // pixels change; telemetry then counts one completed pass.
            pass.draw(0, 3);
            GuiEffectTelemetry.passed();
        }
    }

    /**
     * Every sampler uses linear filtering with clamp-to-edge addressing; a missing or closed
     * texture view throws with the sampler's name.
     */
    static void bind(RenderPass pass, String name, RenderTarget target) {
        GpuTextureView view = target.getColorTextureView();
        if (view == null || view.isClosed()) {
            throw new IllegalStateException(name + " attachment is unavailable");
        }
        pass.bindTexture(name, view,
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
    }

    /**
     * A registered region is used as is; otherwise the target is treated as covering a space the
     * size of the main target, or its own size when there is no main target.
     */
    static GuiEffectTargetSpace.Region targetRegion(RenderTarget target) {
        GuiEffectTargetSpace.Region registered = GuiEffectTargetSpace.registered(target);
        if (registered != null) {
            return registered;
        }
        RenderTarget main = mainTarget();
        return GuiEffectTargetSpace.region(target, main == null ? target.width : main.width,
                main == null ? target.height : main.height);
    }

    /**
     * Maps bounds into this target's own pixels. It takes the device rect in the region's full
     * space, makes it local to the region's rect, then scales it by target size over rect size.
     * Left and top round down and right and bottom round up, so partly covered pixels count: rect
     * width 1000, target width 250, and local 101 to 303 give 25 to 76.
     */
    static GuiEffectCore.DeviceRect targetDeviceRect(GuiRect bounds, RenderTarget target,
            GuiCompositor.EffectSpace effectSpace) {
        GuiEffectTargetSpace.Region region = targetRegion(target);
        GuiEffectCore.DeviceRect global = deviceRect(
                bounds, region.width(), region.height(), effectSpace);
        GuiEffectCore.DeviceRect local = GuiEffectTargetSpace.localRect(global, region);
        return new GuiEffectCore.DeviceRect(
                (int) Math.floor((float) (local.left() * target.width)
                        / region.rect().width()),
                (int) Math.floor((float) (local.top() * target.height)
                        / region.rect().height()),
                (int) Math.ceil((float) (local.right() * target.width)
                        / region.rect().width()),
                (int) Math.ceil((float) (local.bottom() * target.height)
                        / region.rect().height()));
    }

    /**
     * Builds the base block in the output region's space, then replaces the identity mappings at
     * bytes 96, 112 and 128 with the real regions of input, base and output. The size slots at 144
     * and 148 are overwritten with the output's pixel size.
     */
    static ByteBuffer targetUniformData(GuiRect bounds, RenderTarget input, RenderTarget base,
            RenderTarget output, GuiCompositor.EffectSpace effectSpace, int mode,
            float a, float b, float c, float d, float extra) {
        GuiEffectTargetSpace.Region region = targetRegion(output);
        ByteBuffer data = uniformData(bounds, region.width(), region.height(), effectSpace,
                mode, a, b, c, d, extra);
        GuiEffectTargetSpace.writeMapping(data, 96,
                GuiEffectTargetSpace.region(input, region.width(), region.height()));
        GuiEffectTargetSpace.writeMapping(data, 112,
                GuiEffectTargetSpace.region(base, region.width(), region.height()));
        GuiEffectTargetSpace.writeMapping(data, 128, region);
        data.putFloat(144, output.width);
        data.putFloat(148, output.height);
        // Coverage is input's registered region; for modes 1 to 10 with an unregistered input and
        // a registered output, it is the output region instead. It is written at byte 160, with
        // flag 1 at byte 60, only when its rect differs in size from the full region.
        GuiEffectTargetSpace.Region coverage = GuiEffectTargetSpace.registered(input);
        if (coverage == null
                && mode >= 1 && mode <= 10
                && GuiEffectTargetSpace.registered(output) != null) {
            coverage = region;
        }
        if (coverage != null && (coverage.rect().width() != coverage.width()
                || coverage.rect().height() != coverage.height())) {
            GuiEffectTargetSpace.writeMapping(data, 160, coverage);
            data.putInt(60, 1);
        }
        return data;
    }

    /**
     * Packs 176 bytes in native order. Normalized bounds sit at 0, a to d at 16, and pixel steps,
     * device scale and extra at 32. Mode, d's raw bits and two flag ints sit at 48, mask placement
     * at 64, a spare slot at 80, three mappings at 96, width and height at 144, and coverage at
     * 160.
     */
    static ByteBuffer uniformData(GuiRect bounds, int width, int height,
            GuiCompositor.EffectSpace effectSpace, int mode,
            float a, float b, float c, float d, float extra) {
        float scale = effectSpace.deviceScale(width, height);
        ByteBuffer buffer = ByteBuffer.allocateDirect(176).order(ByteOrder.nativeOrder());
        buffer.putFloat(effectSpace.normalizedX(bounds.x()));
        buffer.putFloat(effectSpace.normalizedY(bounds.y()));
        buffer.putFloat(effectSpace.normalizedX(bounds.right()));
        buffer.putFloat(effectSpace.normalizedY(bounds.bottom()));
        // For mode 10, d holds colour bits, so the float slot gets 0 and the bits reach the shader
        // only through the integer slot at byte 52.
        buffer.putFloat(a).putFloat(b).putFloat(c)
                .putFloat(mode == 10 ? 0f : d);
        buffer.putFloat(1f / width).putFloat(1f / height).putFloat(scale).putFloat(extra);
        buffer.putInt(mode).putInt(Float.floatToRawIntBits(d)).putInt(0).putInt(0);
        // Mask placement rectangle and a spare slot; the caller fills them when needed.
        buffer.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
        buffer.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
        // Identity mappings for input, base and output region.
        for (int mapping = 0; mapping < 3; mapping++) {
            buffer.putFloat(0f).putFloat(0f).putFloat(1f).putFloat(1f);
        }
        buffer.putFloat(width).putFloat(height).putFloat(0f).putFloat(0f);
        // Coverage mapping, identity by default.
        buffer.putFloat(0f).putFloat(0f).putFloat(1f).putFloat(1f);
        // flip sets the limit to 176 and the position to 0 so the whole block is uploaded; the
        // later writes by absolute offset leave both unchanged.
        return buffer.flip();
    }
}
