/*
 * Draws styled rounded GUI boxes by converting a layout box to screen pixels, clamping a corner
 * radius to that box and submitting render-state elements through addGuiElement. The full style
 * path submits its passes in a fixed order: shadow, glow, solid border ring, animated border, then
 * the fill inset inside the border. Gradient fills try a cached lookup texture first, then a mesh,
 * then a rectangle with sampled corner colours. The rounded and gradient pipelines, the gradient
 * texture cache and the bootstrapped flag come from the superclasses. bootstrap resolves both
 * pipelines and hooks the release of retired gradient textures to client events.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

final class RoundedGuiRenderer extends RoundedGuiRendererResources {
    /**
     * Can be called repeatedly; only the first call resolves the pipelines and registers the two
     * listeners.
     */
    static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        // The flag is set before any other work, so a later call can never register the tick or
        // stopping listeners a second time.
        bootstrapped = true;
        resolveRoundedPipeline();
        resolveGradientPipeline();
        // Retired textures are released at the end of each client tick and again while the client
        // stops, so nothing queued is left unreleased at shutdown.
        ClientTickEvents.END_CLIENT_TICK.register(RoundedGuiRendererResources::releaseRetiredGradientTextures);
        ClientLifecycleEvents.CLIENT_STOPPING.register(RoundedGuiRendererResources::releaseRetiredGradientTextures);
    }

    /**
     * A gradient counts as paint whatever its colours. A border counts only with a positive width
     * and a visible colour. Shadow, glow and animated border count only when present with a
     * visible colour.
     */
    static boolean hasVisiblePaint(GuiStyle style) {
        return style.gradient != null
                || visible(style.backgroundColor)
                || style.borderWidth > 0.0F && visible(style.borderColor)
                || style.shadow != null && visible(style.shadow.color())
                || style.glow != null && visible(style.glow.color())
                || style.animatedBorder != null && visible(style.animatedBorder.color());
    }

    static boolean visible(RenderColor color) {
        // Reads the top byte as alpha: 0x80FF0000 gives 128 and is visible, 0x00FFFFFF gives 0 and
        // is hidden. A null colour is never visible.
        return color != null && (color.argb() >>> 24 & 0xff) > 0;
    }

    static void render(GuiGraphicsExtractor graphics, GuiScreenSpace space, ScreenRectangle scissorArea,
                       GuiBox layout, GuiStyle style, double seconds, float transformScale, boolean shapeOverride) {
        // Uses the style's own opacity as the opacity argument of the full overload.
        render(graphics, space, scissorArea, layout, style, seconds, transformScale, shapeOverride, style.opacity);
    }

    /**
     * Draws one filled rounded rectangle in a single colour with the caller's radius, ignoring any
     * style. It returns early on a null graphics object, zero opacity, an empty layout or an
     * invisible colour.
     */
    static void renderSolid(GuiGraphicsExtractor graphics,
                                   GuiScreenSpace space,
                                   ScreenRectangle scissorArea,
                                   GuiBox layout,
                                   RenderColor color,
                                   float opacity,
                                   float cornerRadius,
                                   float transformScale) {
        if (graphics == null || opacity <= 0.0F || layout.width <= 0.0F || layout.height <= 0.0F || !visible(color)) {
            return;
        }
        ScreenBox configuredLayout = toScreenBox(space, layout);
        // The transform scale is taken as an absolute value, so a mirrored transform still yields
        // a positive pixel scale.
        float screenScale = space.scale() * Math.abs(transformScale);
        float screenRadius = Math.max(0.0F, cornerRadius) * screenScale;
        // The scaled radius is capped at half the shorter pixel side. For example, with radius 6,
        // space scale 2 and transform scale -1.5, the scale is 3 and the radius 18. A 20×30 box
        // caps that at 10.
        int radius = Math.max(0, Math.round(Math.min(screenRadius, Math.min(configuredLayout.width(), configuredLayout.height()) * 0.5F)));
        GuiRenderState renderState = resolveGuiRenderState(graphics);
        RenderPipeline pipeline = resolveRoundedPipeline();
        // If the render state or the rounded pipeline cannot be resolved, nothing is drawn and no
        // error is raised.
        if (renderState != null && pipeline != null) {
            renderSolidRoundedRect(graphics, renderState, pipeline,
                    configuredLayout.x0, configuredLayout.y0, configuredLayout.x1, configuredLayout.y1, radius,
                    GuiEffectMath.withOpacity(color, opacity), scissorArea, true);
        }
    }

    /**
     * Draws only the outline ring of a rounded box. It uses the same radius clamp as renderSolid
     * and sends mode 2 with the border width as the mode parameter.
     */
    static void renderSolidBorder(GuiGraphicsExtractor graphics,
                                         GuiScreenSpace space,
                                         ScreenRectangle scissorArea,
                                         GuiBox layout,
                                         RenderColor color,
                                         float opacity,
                                         float cornerRadius,
                                         float borderWidth,
                                         float transformScale) {
        if (graphics == null || opacity <= 0.0F || borderWidth <= 0.0F
                || layout.width <= 0.0F || layout.height <= 0.0F || !visible(color)) {
            return;
        }
        ScreenBox configuredLayout = toScreenBox(space, layout);
        float screenScale = space.scale() * Math.abs(transformScale);
        float screenRadius = Math.max(0.0F, cornerRadius) * screenScale;
        int radius = Math.max(0, Math.round(Math.min(screenRadius, Math.min(configuredLayout.width(), configuredLayout.height()) * 0.5F)));
        // Border width is at least one pixel: width 0.2 at scale 2 rounds to 0 and is raised to 1.
        int screenBorderWidth = Math.max(1, Math.round(borderWidth * screenScale));
        GuiRenderState renderState = resolveGuiRenderState(graphics);
        RenderPipeline pipeline = resolveRoundedPipeline();
        if (renderState != null && pipeline != null) {
            renderRoundedRect(graphics, renderState, pipeline,
                    configuredLayout.x0, configuredLayout.y0, configuredLayout.x1, configuredLayout.y1, radius,
                    GuiEffectMath.withOpacity(color, opacity), scissorArea, 2, screenBorderWidth, true);
        }
    }

    /**
     * Converts the layout to pixels, resolves a shared radius and border width, then submits each
     * pass of the style in order. Every pass uses the same radius, so the effects follow the box's
     * outline.
     */
    static void render(GuiGraphicsExtractor graphics, GuiScreenSpace space, ScreenRectangle scissorArea,
                       GuiBox layout, GuiStyle style, double seconds, float transformScale, boolean shapeOverride,
                       float opacity) {
        if (graphics == null || opacity <= 0.0F || layout.width <= 0.0F || layout.height <= 0.0F) {
            return;
        }
        if (!hasVisiblePaint(style)) {
            return;
        }
        ScreenBox configuredLayout = toScreenBox(space, layout);
        float screenScale = space.scale() * Math.abs(transformScale);
        // With shapeOverride the style radius is ignored and integer half of the shorter side is
        // used, which gives a pill or circle. For example, a 40×17 box gets radius 8.
        int radius = shapeOverride
                ? Math.min(configuredLayout.width(), configuredLayout.height()) / 2
                : Math.max(0, Math.round(Math.min(style.cornerRadius * screenScale, Math.min(configuredLayout.width(), configuredLayout.height()) * 0.5F)));
        // Unlike renderSolidBorder, a width that rounds to zero stays zero here. The ring is then
        // skipped and the fill covers the whole box.
        int borderWidth = Math.max(0, Math.round(style.borderWidth * screenScale));
        int backgroundColor = GuiEffectMath.withOpacity(style.backgroundColor, opacity);
        int borderColor = GuiEffectMath.withOpacity(style.borderColor, opacity);
        GuiRenderState renderState = resolveGuiRenderState(graphics);
        RenderPipeline pipeline = resolveRoundedPipeline();
        if (renderState == null || pipeline == null) {
            return;
        }

        // Always true on this path, so the warning and skip branches in renderRoundedRect and
        // renderFill are not reached from here.
        boolean shaderAvailable = true;
        // The shadow is submitted first, before glow, border and fill.
        if (style.shadow != null) {
            renderShadowPass(graphics, renderState, pipeline, configuredLayout, radius, scissorArea,
                    style.shadow, opacity, screenScale, shaderAvailable);
        }
        if (style.glow != null) {
            renderGlowPass(graphics, renderState, pipeline, configuredLayout, radius, scissorArea,
                    style.glow, opacity, screenScale, shaderAvailable);
        }
        // The ring covers the outer border band of the full box. renderFill then insets by the
        // same width, so the fill sits inside the ring.
        if (borderColor >>> 24 > 0 && borderWidth > 0) {
            renderRoundedRect(graphics, renderState, pipeline, configuredLayout.x0, configuredLayout.y0, configuredLayout.x1, configuredLayout.y1,
                    radius, borderColor, scissorArea, 2, borderWidth, shaderAvailable);
        }
        // The animated border receives the elapsed seconds and the unrounded opacity, plus the
        // same radius and border width as the static ring.
        if (style.animatedBorder != null) {
            renderAnimatedBorder(graphics, renderState, pipeline, configuredLayout, radius, borderWidth, scissorArea,
                    style.animatedBorder, opacity, seconds);
        }
        // Submitted last. renderFill decides between gradient and background colour and may draw
        // nothing.
        renderFill(graphics, renderState, pipeline, configuredLayout, radius, borderWidth, scissorArea, style, backgroundColor, opacity, shaderAvailable);
    }
    /**
     * Drops null and fully transparent quads and maps each remaining quad into pixel space. All of
     * them are then batched into one element on the plain GUI pipeline rather than the rounded
     * one. If every quad is dropped, no element is added.
     */
    static void renderColorQuads(GuiGraphicsExtractor graphics,
                                        GuiScreenSpace space,
                                        ScreenRectangle scissorArea,
                                        List<ColorQuad> quads) {
        if (graphics == null || quads == null || quads.isEmpty()) {
            return;
        }
        GuiRenderState renderState = resolveGuiRenderState(graphics);
        if (renderState == null) {
            return;
        }

        List<ColorQuad> pixelQuads = new ArrayList<>(quads.size());
        for (ColorQuad quad : quads) {
            if (quad == null || quad.transparent()) {
                continue;
            }
            pixelQuads.add(quad.map(space));
        }
        if (pixelQuads.isEmpty()) {
            return;
        }
        addGuiElement(graphics, renderState, new ColorQuadRenderState(RenderPipelines.GUI, pixelQuads, scissorArea));
    }

    /**
     * Offsets may be negative, while blur and spread are clamped to zero or more. All four values
     * are scaled to pixels. For example, blur 4, spread 1 and offset (2,3) at scale 2 become 8, 2
     * and (4,6).
     */
    static void renderShadowPass(GuiGraphicsExtractor graphics, GuiRenderState renderState, RenderPipeline pipeline,
                                 ScreenBox configuredLayout, int radius, ScreenRectangle scissorArea, GuiShadow shadow,
                                 float opacity, float screenScale, boolean shaderAvailable) {
        int shadowColor = GuiEffectMath.withOpacity(shadow.color(), opacity);
        // A shadow whose alpha is zero after opacity is skipped before any geometry is computed.
        if (shadowColor >>> 24 <= 0) {
            return;
        }
        float blur = Math.max(0.0F, shadow.blur() * screenScale);
        float spread = Math.max(0.0F, shadow.spread() * screenScale);
        float offsetX = shadow.offsetX() * screenScale;
        float offsetY = shadow.offsetY() * screenScale;
        renderGaussianEffect(graphics, renderState, pipeline, configuredLayout, radius, scissorArea, shadowColor,
                blur, spread, offsetX, offsetY, shaderAvailable);
    }

    static void renderGlowPass(GuiGraphicsExtractor graphics, GuiRenderState renderState, RenderPipeline pipeline,
                               ScreenBox configuredLayout, int radius, ScreenRectangle scissorArea, GuiGlow glow,
                               float opacity, float screenScale, boolean shaderAvailable) {
        // No alpha check here; renderRoundedRect drops a colour whose alpha is zero.
        int glowColor = GuiEffectMath.withOpacity(glow.color(), opacity);
        float blur = Math.max(0.0F, glow.blur() * screenScale);
        float spread = Math.max(0.0F, glow.spread() * screenScale);
        // Glow is an unshifted Gaussian effect around the box.
        renderGaussianEffect(graphics, renderState, pipeline, configuredLayout, radius, scissorArea, glowColor,
                blur, spread, 0.0F, 0.0F, shaderAvailable);
    }

    /**
     * Shifts the box by the offset and grows it and its radius by the spread. For example, x from
     * 10 to 50 with spread 2 and offsetX 4 gives 12 to 56, and the radius grows by 2.
     */
    static void renderGaussianEffect(GuiGraphicsExtractor graphics, GuiRenderState renderState, RenderPipeline pipeline,
                                     ScreenBox configuredLayout, int radius, ScreenRectangle scissorArea, int color,
                                     float blur, float spread, float offsetX, float offsetY, boolean shaderAvailable) {
        float extent = GuiEffectMath.gaussianShadowExtent(blur);
        float x0 = configuredLayout.x0 + offsetX - spread;
        float y0 = configuredLayout.y0 + offsetY - spread;
        float x1 = configuredLayout.x1 + offsetX + spread;
        float y1 = configuredLayout.y1 + offsetY + spread;
        float effectRadius = radius + spread;
        // A blur whose extent is almost zero is drawn as a plain solid shape, mode 0, with no
        // falloff.
        if (extent <= 0.01F) {
            renderSolidRoundedRect(graphics, renderState, pipeline, x0, y0, x1, y1, effectRadius, color, scissorArea, shaderAvailable);
            return;
        }
        // The falloff margin passed as the mode 1 parameter is at least one pixel. The quad is
        // still grown by the unrounded extent.
        int margin = Math.max(1, Math.round(extent));
        // The quad is grown by the blur extent so the falloff fits inside it.
        renderRoundedRect(graphics, renderState, pipeline, x0 - extent, y0 - extent, x1 + extent, y1 + extent,
                effectRadius, color, scissorArea, 1, margin, shaderAvailable);
    }

    /**
     * Fills the area inside the border with either the gradient or the background colour. The
     * gradient, when present, always takes precedence, even when it ends up drawing nothing.
     */
    static void renderFill(GuiGraphicsExtractor graphics, GuiRenderState renderState, RenderPipeline pipeline,
                           ScreenBox configuredLayout, int radius, int borderWidth, ScreenRectangle scissorArea,
                           GuiStyle style, int backgroundColor, float opacity, boolean shaderAvailable) {
        int innerX0 = configuredLayout.x0 + borderWidth;
        int innerY0 = configuredLayout.y0 + borderWidth;
        int innerX1 = configuredLayout.x1 - borderWidth;
        int innerY1 = configuredLayout.y1 - borderWidth;
        // A border that uses up the box leaves no fill. For example, a width of 6 with a border of
        // 3 gives innerX1 equal to innerX0, so the method returns.
        if (innerX1 <= innerX0 || innerY1 <= innerY0) {
            return;
        }
        // The inner radius shrinks by the border width so the fill follows the ring's inner edge.
        // For example, radius 10 with border 4 gives 6, and border 12 gives 0.
        int innerRadius = Math.max(0, radius - borderWidth);
        if (style.gradient != null) {
            if (!shaderAvailable) {
                return;
            }
            RenderPipeline gradientPipeline = resolveGradientPipeline();
            // The reference length is computed from the inner rectangle and feeds the texture
            // cache's fingerprint.
            float gradientReferenceLength = gradientReferenceLength(style.gradient, innerX0, innerY0, innerX1, innerY1);
            // The texture path is attempted only when the gradient pipeline resolved. A null entry
            // means failure or a pending retry.
            GradientTextureEntry gradientTexture = gradientPipeline == null
                    ? null : resolveGradientTexture(style.gradient, gradientReferenceLength);
            if (gradientTexture != null) {
                GradientTextureRenderState textureState = GradientTextureRenderState.create(gradientPipeline,
                        innerX0, innerY0, innerX1, innerY1, innerRadius, scissorArea, style.gradient,
                        opacity, gradientTexture);
                // A null texture state falls through to the mesh or corner-colour paths, as a
                // missing texture does.
                if (textureState != null) {
                    addGuiElement(graphics, renderState, textureState);
                    return;
                }
            }
            // Gradients that need a mesh are drawn through the rounded pipeline, clipped to the
            // inner radius.
            if (style.gradient.requiresMesh()) {
                addGuiElement(graphics, renderState, new GradientMeshRenderState(pipeline, innerX0, innerY0, innerX1, innerY1,
                        encodeMetadata(innerRadius, 0, 0), scissorArea, style.gradient, opacity));
                return;
            }

            // Otherwise the gradient is sampled at the four inner corners. The argument order
            // matches the RoundedRectRenderState parameters: top left, bottom left, bottom right,
            // top right.
            int topLeft = sampleGradientColor(style.gradient, innerX0, innerY0, innerX0, innerY0, innerX1, innerY1, opacity);
            int bottomLeft = sampleGradientColor(style.gradient, innerX0, innerY1, innerX0, innerY0, innerX1, innerY1, opacity);
            int bottomRight = sampleGradientColor(style.gradient, innerX1, innerY1, innerX0, innerY0, innerX1, innerY1, opacity);
            int topRight = sampleGradientColor(style.gradient, innerX1, innerY0, innerX0, innerY0, innerX1, innerY1, opacity);
            addGuiElement(graphics, renderState, new RoundedRectRenderState(pipeline, innerX0, innerY0, innerX1, innerY1,
                    encodeMetadata(innerRadius, 0, 0), scissorArea,
                    topLeft, bottomLeft, bottomRight, topRight));
            return;
        }

        // With no gradient, a fully transparent background draws nothing.
        if (backgroundColor >>> 24 <= 0) {
            return;
        }
        renderSolidRoundedRect(graphics, renderState, pipeline, innerX0, innerY0, innerX1, innerY1,
                innerRadius, backgroundColor, scissorArea, shaderAvailable);
    }

    static void renderSolidRoundedRect(GuiGraphicsExtractor graphics, GuiRenderState renderState,
                                       RenderPipeline pipeline, float x0, float y0, float x1, float y1,
                                       float radius, int color, ScreenRectangle scissorArea, boolean shaderAvailable) {
        // Mode 0 with parameter 0 is the plain filled shape.
        renderRoundedRect(graphics, renderState, pipeline, x0, y0, x1, y1, radius, color, scissorArea,
                0, 0, shaderAvailable);
    }

    /**
     * Packs radius, mode parameter and mode into one metadata value and gives all four corners the
     * same colour. In this class, mode 0 is a solid fill, mode 1 a Gaussian falloff whose
     * parameter is its margin, and mode 2 a ring whose parameter is its width.
     */
    static void renderRoundedRect(GuiGraphicsExtractor graphics, GuiRenderState renderState, RenderPipeline pipeline,
                                  float x0, float y0, float x1, float y1, float radius, int color,
                                  ScreenRectangle scissorArea, int mode, int parameter, boolean shaderAvailable) {
        // Zero alpha or an empty or inverted rectangle is dropped before any element is created.
        if (color >>> 24 <= 0 || x1 <= x0 || y1 <= y0) {
            return;
        }
        // The warning is logged again on every skipped call; there is no once-only flag here.
        if (!shaderAvailable) {
            Renderlib.LOGGER.warn("Skipped rounded GUI rectangle because the rounded shader pipeline is unavailable");
            return;
        }
        addGuiElement(graphics, renderState, new RoundedRectRenderState(pipeline, x0, y0, x1, y1,
                encodeMetadata(radius, parameter, mode), scissorArea, color, color, color, color));
    }
}
