/*
 * Applies a composite layer's foreground filters and image masks at the layer's place in the draw
 * order. A BEGIN boundary copies the covered part of the main target into a leased base target,
 * leases an output target and pushes an ActiveLayer onto the shared activeLayers stack; the
 * subtree then draws straight into main. The matching END pops that layer and runs the filters and
 * masks on what main now holds. It then blends the result over the base and copies it back into
 * main.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.internal.GuiLayerBoundary;

/**
 * 在原渲染栈位置执行复合图层的前景 Filter 与 image Mask。
 */
final class GuiForegroundEffects extends GuiEffectExecution {
    private GuiForegroundEffects() {
    }

    /**
     * An END boundary must match, by id, the BEGIN layer on top of the stack; a mismatch closes
     * the popped layer and records a failure without drawing anything.
     */
    static void renderBoundary(GuiLayerBoundary boundary, RenderTarget main) {
        if (boundary.phase() == GuiLayerBoundary.Phase.BEGIN) {
            begin(boundary, main);
            return;
        }

        GuiEffectCore.ActiveLayer active = activeLayers.isEmpty() ? null : activeLayers.pop();
        if (active == null || active.boundary().id() != boundary.id()) {
            if (active != null) {
                active.close();
            }
            lastFailure = "Unbalanced GUI foreground-effect boundary";
            return;
        }
        // The layer is closed on every exit path, including the early return for a layer that was
        // never isolated.
        try (GuiEffectCore.ActiveLayer layer = active) {
            if (active.before() == null) {
                return;
            }
            try {
                composite(active, main);
            } catch (RuntimeException error) {
                lastFailure = "Foreground effect degraded: " + error.getMessage();
                sourceOver(main, active.before().target(), active.output().target(), active.effectSpace());
                copy(active.output().target(), main);
            }
        }
    }

    /**
     * Every path pushes exactly one ActiveLayer, with a null base when isolation fails, so the END
     * side always has something to pop.
     */
    private static void begin(GuiLayerBoundary boundary, RenderTarget main) {
        GuiCompositor.EffectSpace space = GuiEffectBackend.effectSpace(boundary);
        GuiEffectCore.DeviceRect region = deviceRect(boundary.bounds(), main.width, main.height, space);
        if (region.empty()) {
            activeLayers.push(new GuiEffectCore.ActiveLayer(boundary, null, space, null));
            return;
        }
        GuiOffscreenTargetPool.Lease before = acquireRegion("RenderLib foreground base", region, main);
        GuiOffscreenTargetPool.Lease output = before == null ? null
                : acquireRegion("RenderLib foreground output", region, main);
        // Output is only tried once a base exists; when either lease is missing, the base is
        // unregistered and released, and the subtree draws into main unprocessed.
        if (before == null || output == null) {
            if (before != null) {
                GuiEffectTargetSpace.forget(before.target());
                before.close();
            }
            lastFailure = "Transient target budget could not isolate a foreground subtree";
            activeLayers.push(new GuiEffectCore.ActiveLayer(boundary, null, space, null));
            return;
        }
        try {
            // The base snapshot has to be taken now, before the subtree draws over main.
            copy(main, before.target());
            ensurePipeline();
            apply(before.target(), before.target(), before.target(), main, regionBounds(targetRegion(before.target()), space), space, 28, 0.0f, 0.0f, 0.0f, 0.0f);
        } catch (RuntimeException error) {
            GuiEffectTargetSpace.forget(before.target());
            before.close();
            GuiEffectTargetSpace.forget(output.target());
            output.close();
            lastFailure = "Foreground subtree could not be isolated: " + error.getMessage();
            activeLayers.push(new GuiEffectCore.ActiveLayer(boundary, null, space, null));
            return;
        }
        activeLayers.push(new GuiEffectCore.ActiveLayer(boundary, before, space, output));
    }

    /**
     * Registering maps the lease to its framebuffer region so later passes can locate it; returns
     * null for an empty region or when the pool refuses the request.
     */
    private static GuiOffscreenTargetPool.Lease acquireRegion(String name, GuiEffectCore.DeviceRect region, RenderTarget main) {
        if (region.empty()) {
            return null;
        }
        GuiOffscreenTargetPool.Lease lease = POOL.acquire(name, region.width(), region.height(), false);
        if (lease != null) {
            GuiEffectTargetSpace.register(lease.target(), region, main.width, main.height);
        }
        return lease;
    }

    private static void composite(GuiEffectCore.ActiveLayer active, RenderTarget main) {
        ensurePipeline();
        GuiLayerBoundary boundary = active.boundary();
        GuiLayerBoundary.Effects effects = boundary.effects();
        RenderTarget foreground = main;
        RenderTarget output = active.output().target();
        // Only DropShadow filters make a scratch lease required; without one, main itself serves
        // as the second buffer for the filter chain.
        boolean needsSavedSource = effects.filters().filters().stream()
                .anyMatch(GuiFilter.DropShadow.class::isInstance);
        GuiEffectCore.DeviceRect region = deviceRect(boundary.bounds(), main.width, main.height, active.effectSpace());
        try (GuiOffscreenTargetPool.Lease scratch = needsSavedSource
                ? acquireRegion("RenderLib foreground filter", region, main) : null) {
            try (GuiOffscreenTargetPool.Lease mask = effects.masks().isEmpty() ? null
                    : POOL.acquire("RenderLib foreground mask", region.width(), region.height(), false)) {
                if (!effects.filters().isEmpty()) {
                    if (needsSavedSource && scratch == null) {
                        lastFailure = "Foreground filter dropped because the transient target budget is exhausted";
                    } else {
                        RenderTarget pong = scratch == null ? main : scratch.target();
                        foreground = filterChainOutput(effects.filters(), boundary.bounds(), active.effectSpace(), main, main, output, pong, false);
                        // When the chain ends in output, output is redirected to pong, so the
                        // final blend reads the filtered image and writes to a different target.
                        output = foreground == output ? pong : output;
                    }
                }
                // A dropped mask, or one that writeImageMasks reports as not written, falls
                // through to plain source-over; a written mask blends foreground and base through
                // it and returns early.
                if (!effects.masks().isEmpty()) {
                    if (mask == null) {
                        lastFailure = "Foreground mask dropped because the transient target budget is exhausted";
                    } else if (writeImageMasks(mask.target(), effects, boundary.bounds(), active.effectSpace(), main.width, main.height)) {
                        apply(
                                foreground,
                                active.before().target(),
                                mask.target(),
                                output,
                                boundary.bounds(),
                                active.effectSpace(),
                                27,
                                0.0f,
                                0.0f,
                                0.0f,
                                0.0f
                        );
                        copy(output, main);
                        return;
                    }
                }
                // Without a mask, source-over of the possibly filtered foreground onto the base
                // goes to output and then back to main.
                sourceOver(foreground, active.before().target(), output, active.effectSpace());
                copy(output, main);
            }
        }
    }

    private static void sourceOver(RenderTarget foreground, RenderTarget background, RenderTarget output,
                                   GuiCompositor.EffectSpace space) {
        // The blend bounds come from the background target's registered region, or from the whole
        // frame if that target is unregistered.
        GuiEffectTargetSpace.Region region = targetRegion(background);
        sourceOver(foreground, background, output, space, regionBounds(region, space));
    }

    /**
     * Turns a registered device rect back into layer coordinates: normalize by framebuffer size,
     * scale to screen size, remove the offset and divide by scale. Left 100 of width 1000, with
     * screenWidth 500, offsetX 10 and scale 2, gives x = (0.1×500−10)/2 = 20, and a rect width of
     * 200 gives 50.
     */
    private static GuiRect regionBounds(GuiEffectTargetSpace.Region region, GuiCompositor.EffectSpace space) {
        GuiEffectCore.DeviceRect rect = region.rect();
        float x = ((float) rect.left() / region.width() * space.screenWidth() - space.offsetX()) / space.scale();
        float y = ((float) rect.top() / region.height() * space.screenHeight() - space.offsetY()) / space.scale();
        float width = (float) rect.width() / region.width() * space.screenWidth() / space.scale();
        float height = (float) rect.height() / region.height() * space.screenHeight() / space.scale();
        return new GuiRect(x, y, width, height);
    }

    private static void sourceOver(
            RenderTarget foreground,
            RenderTarget background,
            RenderTarget output,
            GuiCompositor.EffectSpace space,
            GuiRect bounds
    ) {
        // The background target is passed as the mask input as well.
        apply(
                foreground,
                background,
                background,
                output,
                bounds,
                space,
                26,
                0.0f,
                0.0f,
                0.0f,
                0.0f
        );
    }
}
