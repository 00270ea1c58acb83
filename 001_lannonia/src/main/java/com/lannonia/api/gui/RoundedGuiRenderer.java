/*
 * Draws rounded GUI boxes with shadow, glow, border, animated border and solid or gradient fill by
 * turning a GuiBox and GuiStyle into whole screen pixels and queueing custom GuiElementRenderState
 * objects into the GuiRenderState read by reflection from GuiGraphicsExtractor. render queues its
 * passes in a fixed order (shadow, glow, border ring, animated border, fill). The rounded passes
 * pack corner radius, a mode and a mode parameter into the vertex z value and the quad size into
 * UV2, for a rounded shader pipeline registered on first use. Gradient fills first try a
 * one-pixel-high lookup texture from a size-capped, least-recently-used cache keyed by gradient
 * and reference length, then a per-vertex colour mesh, then four corner colours. Textures that
 * leave the cache are queued and released only by the tick-end and client-stopping hooks that
 * bootstrap registers, while renderColorQuads sends plain coloured quads through the vanilla GUI
 * pipeline.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * All state is static; the gradient cache and the retired list are each guarded by their own
 * monitor, while the pipeline fields, log flags and bootstrap flag are read and written without
 * locking.
 */
final class RoundedGuiRenderer {
    /**
     * Multiplier applied to box width and height before they are rounded into UV2; at 1.0 a
     * 120.4-pixel width is sent as 120.
     */
    private static final float BOX_SIZE_FIXED_POINT_SCALE = 1.0f;

    /**
     * The packed metadata int holds the radius in bits 0 to 11 (0 to 4095), the parameter in bits
     * 12 to 21 (0 to 1023) and the mode in bits 22 and 23, so its largest value is 2^24 - 1 and it
     * converts exactly when stored as a float vertex z.
     */
    private static final int META_RADIUS_BITS = 12;
    private static final int META_PARAMETER_BITS = 10;
    private static final int META_RADIUS_MASK = (1 << META_RADIUS_BITS) - 1;
    private static final int META_PARAMETER_MASK = (1 << META_PARAMETER_BITS) - 1;
    /**
     * Mode codes stored in the two top metadata bits; encodeMetadata clamps anything outside 0 to
     * 3.
     */
    private static final int MODE_FILL = 0;
    private static final int MODE_GAUSSIAN_EFFECT = 1;
    private static final int MODE_BORDER_RING = 2;
    private static final int MODE_ANIMATED_BORDER = 3;
    /**
     * Animated borders pack two numbers per UV channel: the phase or stride code in multiples of
     * 32768 plus the local pixel coordinate below it, which stays under 32768 while the quad is
     * narrower than that. Phase 128 at local x 40 gives U = 128 * 32768 + 40 = 4194344.
     */
    private static final float ANIMATED_UV_STRIDE = 32768.0f;

    /**
     * Lookup texture width per unit of gradient resolution; resolution 2 gives a 512-pixel row.
     */
    private static final int GRADIENT_LUT_PIXELS_PER_RESOLUTION = 256;
    /**
     * Cap on cached gradient entries, failed entries included; inserting beyond it evicts the
     * entry with the smallest lastAccess.
     */
    private static final int MAX_GRADIENT_TEXTURES = 128;
    /**
     * log2 range of a radial gradient's radius that is mapped onto the 10-bit parameter: radii
     * from 2^-10 to 2^16, with anything outside clamped to the ends.
     */
    private static final float MIN_RADIAL_RADIUS_EXPONENT = -10.0f;
    private static final float MAX_RADIAL_RADIUS_EXPONENT = 16.0f;

    /**
     * Resolved once at class initialisation; when it is null every render call returns without
     * queueing anything.
     */
    private static final Field GUI_RENDER_STATE_FIELD = findGuiRenderStateField();
    /**
     * Keys are two-element lists of the gradient's render cache key and the float reference
     * length, so the same gradient drawn at two sizes gets two entries.
     */
    private static final Map<Object, GradientTextureEntry> GRADIENT_TEXTURES = new HashMap<>();
    /**
     * Entries waiting to be freed by releaseRetiredGradientTextures; guarded by its own monitor,
     * separately from GRADIENT_TEXTURES.
     */
    private static final List<GradientTextureEntry> RETIRED_GRADIENT_TEXTURES = new ArrayList<>();

    /**
     * Makes bootstrap idempotent so the release hooks are registered once.
     */
    private static boolean bootstrapped;
    /**
     * Log-once flags; the two gradient texture flags are cleared again after a later success, so a
     * new failure after a recovery is logged again, while the other flags stay set for the
     * session.
     */
    private static boolean guiRenderStateUnavailableLogged;
    private static boolean pipelineBootstrapUnavailableLogged;
    private static boolean gradientPipelineBootstrapUnavailableLogged;
    private static boolean gradientTextureUnavailableLogged;
    private static boolean gradientTextureViewUnavailableLogged;
    /**
     * Monotonic counter stamped into lastAccess to order entries for eviction; reset to zero only
     * by clearGradientTextures once the map is empty.
     */
    private static long gradientTextureAccessClock;
    /**
     * Suffix counter for texture identifiers, never reset, so identifiers stay unique even after
     * the cache is cleared and while old ones still wait in the retired list.
     */
    private static long gradientTextureIdClock;

    /**
     * Null until registration succeeds; a failed registration leaves the field null, so the next
     * call tries to register again.
     */
    private static RenderPipeline roundedPipeline;
    private static RenderPipeline gradientPipeline;

    private RoundedGuiRenderer() {
    }

    /**
     * Retired gradient textures are freed only from the hooks registered here, so without this
     * call they stay queued for the session; repeated calls do nothing.
     */
    static void bootstrap() {
        if (bootstrapped)
            return;
        bootstrapped = true;

        // Freeing from a tick hook keeps texture-manager work out of GUI extraction, where a
        // GradientTextureRenderState queued for drawing may still hold the view of a texture that
        // has just left the cache.
        ClientTickEvents.END_CLIENT_TICK.register(RoundedGuiRenderer::releaseRetiredGradientTextures);
        // Flushes anything still in the retired list on shutdown; entries still held in
        // GRADIENT_TEXTURES are not touched by this hook.
        ClientLifecycleEvents.CLIENT_STOPPING.register(RoundedGuiRenderer::releaseRetiredGradientTextures);
    }

    /**
     * Decides from colours alone, before opacity or size is applied: a gradient counts whatever
     * its colours, a border counts only with positive width, and the animated border counts even
     * with zero border width because its thickness uses a floor of 2 before the multiplier.
     */
    private static boolean hasVisiblePaint(GuiStyle style) {
        return style.gradient != null
                || visible(style.backgroundColor)
                || style.borderWidth > 0.0f && visible(style.borderColor)
                || style.shadow != null && visible(style.shadow.color())
                || style.glow != null && visible(style.glow.color())
                || style.animatedBorder != null && visible(style.animatedBorder.color());
    }

    /**
     * A colour counts as visible when it is non-null and its top byte, the alpha, is above zero;
     * >>> binds tighter than &, so the shift happens first.
     */
    private static boolean visible(RenderColor color) {
        return color != null && (color.argb() >>> 24 & 0xFF) > 0;
    }

    /**
     * Queues every visual layer of one styled box as render state elements; nothing is drawn
     * directly in this method.
     */
    static void render(GuiGraphicsExtractor graphics, GuiScreenSpace screenSpace, ScreenRectangle scissorArea,
            GuiBox box, GuiStyle style, double animationTimeSeconds, float transformScale, boolean forceCircle) {
        // Zero or negative opacity and empty boxes end early; style and box themselves must not be
        // null because their fields are read without checks.
        if (graphics == null || style.opacity <= 0.0f || box.width <= 0.0f || box.height <= 0.0f) {
            return;
        }
        if (!hasVisiblePaint(style))
            return;

        // GUI units become whole screen pixels here, and every later size (radius, border, blur,
        // spread) is expressed in these pixels.
        ScreenBox screenBox = toScreenBox(screenSpace, box);
        // Style lengths are scaled by the screen scale times the absolute transform scale, so a
        // mirrored transform of -1.5 at screen scale 2 still gives 3 pixels per unit.
        float pixelScale = screenSpace.scale() * Math.abs(transformScale);
        // With forceCircle the radius is half the shorter side by integer division, so a 31 by 20
        // box gives 10; otherwise the scaled corner radius is capped at half the shorter side, so
        // cornerRadius 8 at scale 2 on a 40 by 20 box gives min(16, 10) = 10.
        int radius = forceCircle
                ? Math.min(screenBox.width(), screenBox.height()) / 2
                : Math.max(0, Math.round(Math.min(style.cornerRadius * pixelScale,
                        Math.min(screenBox.width(), screenBox.height()) * 0.5f)));
        // Rounded to whole pixels, so a 0.4-unit border at scale 1 becomes 0 and neither the ring
        // nor the fill inset is applied.
        int borderWidth = Math.max(0, Math.round(style.borderWidth * pixelScale));
        // Style opacity is folded into each colour here; later passes only test the resulting
        // alpha.
        int fillColor = GuiEffectMath.withOpacity(style.backgroundColor, style.opacity);
        int borderColor = GuiEffectMath.withOpacity(style.borderColor, style.opacity);

        // Both the reflected render state and the rounded pipeline are required; if either is
        // missing, even a plain solid fill is skipped.
        GuiRenderState guiRenderState = resolveGuiRenderState(graphics);
        RenderPipeline pipeline = resolveRoundedPipeline();
        if (guiRenderState == null || pipeline == null) {
            return;
        }

        boolean shaderAvailable = true;
        if (style.shadow != null) {
            renderShadowPass(graphics, guiRenderState, pipeline, screenBox, radius, scissorArea, style.shadow,
                    style.opacity,
                    pixelScale, shaderAvailable);
        }
        if (style.glow != null) {
            renderGlowPass(graphics, guiRenderState, pipeline, screenBox, radius, scissorArea, style.glow,
                    style.opacity,
                    pixelScale, shaderAvailable);
        }
        // The ring spans the full outer box and carries the border width as its parameter, capped
        // at 1023 by encodeMetadata; the fill below is inset by the same width.
        if (borderColor >>> 24 > 0 && borderWidth > 0) {
            renderRoundedRect(graphics, guiRenderState, pipeline, screenBox.x0(), screenBox.y0(), screenBox.x1(),
                    screenBox.y1(),
                    radius, borderColor, scissorArea, MODE_BORDER_RING, borderWidth, shaderAvailable);
        }
        // The animated border receives the rounded pixel border width, not the style value, so its
        // thickness follows the same rounding as the static ring.
        if (style.animatedBorder != null) {
            renderAnimatedBorder(graphics, guiRenderState, pipeline, screenBox, radius, borderWidth,
                    scissorArea, style.animatedBorder, style.opacity, animationTimeSeconds);
        }
        // The fill is queued last and inset by the border width, so it sits inside the ring rather
        // than under it.
        renderFill(graphics, guiRenderState, pipeline, screenBox, radius, borderWidth, scissorArea,
                style, fillColor, shaderAvailable);
    }

    /**
     * Maps each quad's vertices from GUI space through screenSpace, drops null quads and quads
     * whose four alphas are all zero, and queues the rest as one element on the vanilla GUI
     * pipeline, so this path works even when the rounded pipeline failed to register.
     */
    static void renderColorQuads(GuiGraphicsExtractor graphics, GuiScreenSpace screenSpace,
            ScreenRectangle scissorArea, List<ColorQuad> quads) {
        if (graphics == null || quads == null || quads.isEmpty())
            return;
        GuiRenderState guiRenderState = resolveGuiRenderState(graphics);
        if (guiRenderState == null)
            return;

        List<ColorQuad> screenQuads = new ArrayList<>(quads.size());
        for (ColorQuad quad : quads) {
            if (quad != null && !quad.transparent())
                screenQuads.add(quad.map(screenSpace));
        }
        // Without this check an empty list would reach ColorQuadRenderState, whose bounds start
        // from infinite extremes and need at least one vertex.
        if (screenQuads.isEmpty())
            return;
        addGuiElement(graphics, guiRenderState,
                new ColorQuadRenderState(RenderPipelines.GUI, screenQuads, scissorArea));
    }

    /**
     * One corner of a colour quad: GUI-space coordinates before map, screen coordinates after.
     */
    record ColorVertex(float x, float y, int color) {
        private ColorVertex map(GuiScreenSpace screenSpace) {
            return new ColorVertex(screenSpace.toScreenX(x), screenSpace.toScreenY(y), color);
        }
    }

    /**
     * Corners are kept in top-left, bottom-left, bottom-right, top-right order, the same order in
     * which the other states here emit their quad vertices.
     */
    record ColorQuad(ColorVertex topLeft, ColorVertex bottomLeft,
            ColorVertex bottomRight, ColorVertex topRight) {
        private ColorQuad map(GuiScreenSpace screenSpace) {
            return new ColorQuad(topLeft.map(screenSpace), bottomLeft.map(screenSpace),
                    bottomRight.map(screenSpace), topRight.map(screenSpace));
        }

        /**
         * ORing the four colours first means the top byte is zero only if every alpha is zero;
         * alphas 0, 0, 0 and 0x10 give 0x10, so that quad is kept.
         */
        private boolean transparent() {
            return (topLeft.color | bottomLeft.color
                    | bottomRight.color | topRight.color) >>> 24 == 0;
        }
    }

    /**
     * Invisible shadows return before any scaling; blur and spread are scaled to pixels and
     * floored at zero, while the offsets keep their sign, so a negative offsetY moves the shadow
     * up the screen.
     */
    private static void renderShadowPass(GuiGraphicsExtractor graphics, GuiRenderState guiRenderState,
            RenderPipeline pipeline, ScreenBox box, int radius, ScreenRectangle scissor,
            GuiShadow shadow, float opacity, float scale, boolean shaderAvailable) {
        int color = GuiEffectMath.withOpacity(shadow.color(), opacity);
        if (color >>> 24 <= 0)
            return;

        float blur = Math.max(0.0f, shadow.blur() * scale);
        float spread = Math.max(0.0f, shadow.spread() * scale);
        float offsetX = shadow.offsetX() * scale;
        float offsetY = shadow.offsetY() * scale;
        renderGaussianEffect(graphics, guiRenderState, pipeline, box, radius, scissor, color, blur, spread,
                offsetX, offsetY, shaderAvailable);
    }

    /**
     * Same as the shadow pass but centred on the box with no offset; an invisible colour is
     * filtered later by the alpha check in renderRoundedRect.
     */
    private static void renderGlowPass(GuiGraphicsExtractor graphics, GuiRenderState guiRenderState,
            RenderPipeline pipeline, ScreenBox box, int radius, ScreenRectangle scissor,
            GuiGlow glow, float opacity, float scale, boolean shaderAvailable) {
        int color = GuiEffectMath.withOpacity(glow.color(), opacity);
        float blur = Math.max(0.0f, glow.blur() * scale);
        float spread = Math.max(0.0f, glow.spread() * scale);
        renderGaussianEffect(graphics, guiRenderState, pipeline, box, radius, scissor, color, blur, spread,
                0.0f, 0.0f, shaderAvailable);
    }

    /**
     * Spread grows the shape and its radius alike: a box from 10 to 50 with spread 4 and radius 6
     * becomes 6 to 54 with radius 10. Without blur support the grown shape is drawn solid;
     * otherwise the quad is enlarged by the support on every side while the radius stays that of
     * the grown shape, and the rounded support (at least 1, at most 1023) is sent as the
     * parameter, so the shape is the quad inset by that parameter.
     */
    private static void renderGaussianEffect(GuiGraphicsExtractor graphics, GuiRenderState guiRenderState,
            RenderPipeline pipeline, ScreenBox box, int radius, ScreenRectangle scissor, int color,
            float blur, float spread, float offsetX, float offsetY, boolean shaderAvailable) {
        float support = GuiEffectMath.gaussianShadowExtent(blur);
        float x0 = box.x0() + offsetX - spread;
        float y0 = box.y0() + offsetY - spread;
        float x1 = box.x1() + offsetX + spread;
        float y1 = box.y1() + offsetY + spread;
        float baseRadius = radius + spread;
        if (support <= 0.01f) {
            renderSolidRoundedRect(graphics, guiRenderState, pipeline, x0, y0, x1, y1, baseRadius, color,
                    scissor, shaderAvailable);
            return;
        }

        renderRoundedRect(graphics, guiRenderState, pipeline,
                x0 - support, y0 - support, x1 + support, y1 + support, baseRadius,
                color, scissor, MODE_GAUSSIAN_EFFECT, Math.max(1, Math.round(support)), shaderAvailable);
    }

    /**
     * The fill is the ring's interior: a 40-pixel-wide box with border 3 fills 34 pixels, and its
     * radius drops by the border (10 becomes 7) so inner and outer corners share a centre. A
     * border of half the box size or more leaves nothing to fill.
     */
    private static void renderFill(GuiGraphicsExtractor graphics, GuiRenderState guiRenderState,
            RenderPipeline pipeline, ScreenBox box, int radius, int borderWidth, ScreenRectangle scissor,
            GuiStyle style, int fillColor, boolean shaderAvailable) {
        int fillX0 = box.x0() + borderWidth;
        int fillY0 = box.y0() + borderWidth;
        int fillX1 = box.x1() - borderWidth;
        int fillY1 = box.y1() - borderWidth;
        if (fillX1 <= fillX0 || fillY1 <= fillY0) {
            return;
        }
        int fillRadius = Math.max(0, radius - borderWidth);
        // When a gradient is set the background colour is never drawn; the fill tries the lookup
        // texture, then a mesh if the gradient requires one, then four corner colours.
        if (style.gradient != null) {
            if (!shaderAvailable)
                return;

            RenderPipeline resolvedGradientPipeline = resolveGradientPipeline();
            // The reference length is measured on the inset fill rectangle and forms part of the
            // cache key, so a box that changes size gets another lookup texture.
            float gradientLength = gradientReferenceLength(style.gradient, fillX0, fillY0, fillX1, fillY1);
            GradientTextureEntry gradientTexture = resolvedGradientPipeline == null ? null
                    : resolveGradientTexture(style.gradient, gradientLength);
            if (gradientTexture != null) {
                GradientTextureRenderState gradientState = GradientTextureRenderState.create(
                        resolvedGradientPipeline, fillX0, fillY0, fillX1, fillY1, fillRadius, scissor,
                        style.gradient, style.opacity, gradientTexture);
                // A null state means the cached texture could not supply a view this frame;
                // control falls through to the mesh or corner path.
                if (gradientState != null) {
                    addGuiElement(graphics, guiRenderState, gradientState);
                    return;
                }
            }

            if (style.gradient.requiresMesh()) {
                addGuiElement(graphics, guiRenderState,
                        new GradientMeshRenderState(pipeline, fillX0, fillY0, fillX1, fillY1,
                                encodeMetadata(fillRadius, 0, MODE_FILL), scissor, style.gradient,
                                style.opacity));
                return;
            }

            // Corner colours always use the linear projection at the exact fill corners, whatever
            // the gradient type, and the element carries only these four colours.
            int topLeft = sampleGradientColor(style.gradient, fillX0, fillY0, fillX0, fillY0, fillX1,
                    fillY1, style.opacity);
            int bottomLeft = sampleGradientColor(style.gradient, fillX0, fillY1, fillX0, fillY0, fillX1,
                    fillY1, style.opacity);
            int bottomRight = sampleGradientColor(style.gradient, fillX1, fillY1, fillX0, fillY0, fillX1,
                    fillY1, style.opacity);
            int topRight = sampleGradientColor(style.gradient, fillX1, fillY0, fillX0, fillY0, fillX1,
                    fillY1, style.opacity);
            addGuiElement(graphics, guiRenderState,
                    new RoundedRectRenderState(pipeline, fillX0, fillY0, fillX1, fillY1,
                            encodeMetadata(fillRadius, 0, MODE_FILL), scissor,
                            topLeft, bottomLeft, bottomRight, topRight));
            return;
        }
        // Only reached without a gradient; a transparent background queues nothing.
        if (fillColor >>> 24 <= 0)
            return;
        renderSolidRoundedRect(graphics, guiRenderState, pipeline, fillX0, fillY0, fillX1, fillY1, fillRadius,
                fillColor, scissor, shaderAvailable);
    }

    /**
     * A solid rectangle is the fill mode with parameter 0 and the same colour at every corner.
     */
    private static void renderSolidRoundedRect(GuiGraphicsExtractor graphics, GuiRenderState guiRenderState,
            RenderPipeline pipeline, float x0, float y0, float x1, float y1, float radius, int color,
            ScreenRectangle scissor, boolean shaderAvailable) {
        renderRoundedRect(graphics, guiRenderState, pipeline, x0, y0, x1, y1, radius, color, scissor,
                MODE_FILL, 0, shaderAvailable);
    }

    /**
     * Shared exit for single-colour rounded elements: the float radius is rounded and clamped to
     * 0..4095 and the parameter to 0..1023 inside encodeMetadata.
     */
    private static void renderRoundedRect(GuiGraphicsExtractor graphics, GuiRenderState guiRenderState,
            RenderPipeline pipeline, float x0, float y0, float x1, float y1, float radius, int color,
            ScreenRectangle scissor, int mode, int parameter, boolean shaderAvailable) {
        if (color >>> 24 <= 0 || x1 <= x0 || y1 <= y0)
            return;
        if (!shaderAvailable) {
            Renderlib.LOGGER.warn("Skipped rounded GUI rectangle because the rounded shader pipeline is unavailable");
            return;
        }
        addGuiElement(graphics, guiRenderState, new RoundedRectRenderState(pipeline, x0, y0, x1, y1,
                encodeMetadata(radius, parameter, mode), scissor, color, color, color, color));
    }

    /**
     * Approximates a gradient with one-pixel strips: columns when the direction is at least as
     * horizontal as vertical (at 30 degrees |cos| 0.87 beats |sin| 0.5), rows otherwise. Each
     * strip takes the start-to-end blend at its centre on the middle line, and rowInset trims
     * strips near the ends to follow the rounded corners; only the start and end colours are used,
     * not colorAt.
     */
    private static void renderGradientFallback(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1,
            int radius, GuiGradient gradient, float opacity) {
        int width = x1 - x0;
        int height = y1 - y0;
        float angle = GuiEffectMath.normalizeAngle(gradient.angleDegrees());
        double radians = Math.toRadians(angle);
        double absCos = Math.abs(Math.cos(radians));
        double absSin = Math.abs(Math.sin(radians));
        boolean horizontal = absCos >= absSin;
        int clampedRadius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));

        if (horizontal) {
            for (int x = 0; x < width; x++) {
                float sampleX = x0 + x + 0.5f;
                float progress = gradientProgress(sampleX, y0 + height * 0.5f, x0, y0, x1, y1, angle);
                int color = GuiEffectMath.withOpacity(
                        GuiEffectMath.lerpColor(gradient.startColor(), gradient.endColor(), progress), opacity);
                int inset = rowInset(x, width, clampedRadius);
                graphics.fill(x0 + x, y0 + inset, x0 + x + 1, y1 - inset, color);
            }
            return;
        }

        for (int y = 0; y < height; y++) {
            float sampleY = y0 + y + 0.5f;
            float progress = gradientProgress(x0 + width * 0.5f, sampleY, x0, y0, x1, y1, angle);
            int color = GuiEffectMath.withOpacity(
                    GuiEffectMath.lerpColor(gradient.startColor(), gradient.endColor(), progress), opacity);
            int inset = rowInset(y, height, clampedRadius);
            graphics.fill(x0 + inset, y0 + y, x1 - inset, y0 + y + 1, color);
        }
    }

    /**
     * Samples one colour with the linear projection regardless of type, passes colorAt the
     * reference length recomputed from the same rectangle, then folds in opacity.
     */
    private static int sampleGradientColor(GuiGradient gradient, float px, float py,
            int x0, int y0, int x1, int y1, float opacity) {
        float normalized = gradientProgress(px, py, x0, y0, x1, y1, gradient.angleDegrees());
        return GuiEffectMath.withOpacity(
                gradient.colorAt(normalized, gradientReferenceLength(gradient, x0, y0, x1, y1)), opacity);
    }

    /**
     * Per-vertex progress for the mesh: linear gradients reuse gradientProgress on the rounded
     * bounds, conic ones turn the angle around the gradient centre into a fraction of a turn, and
     * any other type is treated as radial and measured against the farthest corner.
     */
    private static float gradientSampleProgress(GuiGradient gradient, float px, float py,
            float x0, float y0, float x1, float y1) {
        if (gradient.type() == GuiGradient.Type.LINEAR)
            return gradientProgress(
                    px, py,
                    Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1),
                    gradient.angleDegrees());

        // The centre is a fraction of the rectangle: centerX 0.5 on a box from 0 to 100 gives 50.
        float centerX = x0 + (x1 - x0) * gradient.centerX();
        float centerY = y0 + (y1 - y0) * gradient.centerY();
        float deltaX = px - centerX;
        float deltaY = py - centerY;
        if (gradient.type() == GuiGradient.Type.CONIC) {
            // Adding 90 degrees moves zero from the right to straight up: a point directly above
            // the centre has atan2 -90, giving 0 minus the gradient angle, and a point to the
            // right gives 90 minus it. With y growing down the screen, values increase clockwise.
            float angleDegrees = (float) Math.toDegrees(Math.atan2(deltaY, deltaX)) + 90.0f
                    - gradient.angleDegrees();
            return GuiEffectMath.normalizeAngle(angleDegrees) / 360.0f;
        }

        // Distance to the farthest corner, so progress 1 at radius 1 lands on that corner; a 100
        // by 50 box with a central centre gives about 55.9. Progress is not clamped, so it exceeds
        // 1 beyond radius times that distance, and a degenerate box returns 0.
        float farthest = Math.max(
                Math.max(distance(centerX, centerY, x0, y0), distance(centerX, centerY, x1, y0)),
                Math.max(distance(centerX, centerY, x0, y1), distance(centerX, centerY, x1, y1)));
        return farthest <= 0.0001f ? 0.0f
                : (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY) / (farthest * gradient.radius());
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        float deltaX = x1 - x0;
        float deltaY = y1 - y0;
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Projects the point, relative to the rectangle centre, onto the unit direction of the angle
     * and divides by half the rectangle's extent along that direction, mapping -1..1 onto 0..1
     * with clamping. At angle 0 on a box from 0 to 100 by 50 the half extent is 50, so x = 75
     * gives 25 / 50 * 0.5 + 0.5 = 0.75. Angle 90 points down the screen, and a zero-size rectangle
     * returns 0.5.
     */
    private static float gradientProgress(float px, float py, int x0, int y0, int x1, int y1, float angle) {
        float normalizedAngle = GuiEffectMath.normalizeAngle(angle);
        double radians = Math.toRadians(normalizedAngle);
        float dx = (float) Math.cos(radians);
        float dy = (float) Math.sin(radians);
        float centerX = (x0 + x1) * 0.5f;
        float centerY = (y0 + y1) * 0.5f;
        float relX = px - centerX;
        float relY = py - centerY;
        float halfProjection = (Math.abs(dx) * (x1 - x0) + Math.abs(dy) * (y1 - y0)) * 0.5f;
        if (halfProjection <= 0.0f)
            return 0.5f;
        float projected = relX * dx + relY * dy;
        return Math.max(0.0f, Math.min(1.0f, projected / halfProjection * 0.5f + 0.5f));
    }

    /**
     * Pixel length over which the gradient runs, passed to colorAt and used in the cache key.
     * Linear uses the rectangle's extent along the direction (100 by 50 at 45 degrees gives about
     * 0.707 * 150 = 106.1), radial uses farthest-corner distance times radius, and other types the
     * longer side. Sides below 1 count as 1 and the result is at least 1.
     */
    private static float gradientReferenceLength(GuiGradient gradient, float x0, float y0,
            float x1, float y1) {
        float width = Math.max(1.0f, x1 - x0);
        float height = Math.max(1.0f, y1 - y0);
        if (gradient.type() == GuiGradient.Type.LINEAR) {
            double radians = Math.toRadians(GuiEffectMath.normalizeAngle(gradient.angleDegrees()));
            return Math.max(1.0f, Math.abs((float) Math.cos(radians)) * width
                    + Math.abs((float) Math.sin(radians)) * height);
        }
        if (gradient.type() == GuiGradient.Type.RADIAL) {
            float centerX = x0 + width * gradient.centerX();
            float centerY = y0 + height * gradient.centerY();
            return Math.max(1.0f, Math.max(
                    Math.max(distance(centerX, centerY, x0, y0),
                            distance(centerX, centerY, x1, y0)),
                    Math.max(distance(centerX, centerY, x0, y1),
                            distance(centerX, centerY, x1, y1))) * gradient.radius());
        }
        return Math.max(width, height);
    }

    /**
     * Builds one quad covering the box plus a glow margin and describes a moving segment along the
     * border path by a phase and a length, both quantised to bytes.
     */
    private static void renderAnimatedBorder(GuiGraphicsExtractor graphics, GuiRenderState guiRenderState,
            RenderPipeline pipeline, ScreenBox box, int radius, int borderWidth,
            ScreenRectangle scissor, GuiAnimatedBorder border, float opacity, double animationTimeSeconds) {
        int color = GuiEffectMath.withOpacity(border.color(), opacity);
        if (color >>> 24 <= 0)
            return;

        // Thickness starts from the border width with a floor of 2, times the multiplier, and is
        // compressed beyond 2 pixels: border 8 with multiplier 1 requests 8, compresses to 2 +
        // sqrt(6) * 0.65 ≈ 3.59 and rounds to 4.
        float requestedThickness = Math.max(1.0f, Math.max(borderWidth, 2) * border.widthMultiplier());
        int thickness = Math.max(1, Math.min(31, Math.round(compressSweepThickness(requestedThickness))));
        // Thickness and glow are each capped at 31 because they share the 10-bit parameter as glow
        // << 5 | thickness, and 31 << 5 | 31 = 1023 is its maximum. Glow strength 1 at thickness 4
        // gives round(4 * 2.5) = 10.
        int glowExtent = border.glowStrength() <= 0.001f
                ? 0
                : Math.max(1, Math.min(31,
                        Math.round(thickness * (0.75f + border.glowStrength() * 1.75f))));
        // The path runs along the middle of the stroke, so its corner radius is the box radius
        // minus half the thickness, and the perimeter is four straight runs plus four quarter
        // arcs. A 100 by 40 box with radius 10 and thickness 5 has path radius 7.5, straights of
        // 85 and 25 and arcs of about 11.78, for about 267.1.
        float pathRadius = Math.max(0.0f, radius - thickness * 0.5f);
        float straightWidth = Math.max(0.0f, box.width() - pathRadius * 2.0f);
        float straightHeight = Math.max(0.0f, box.height() - pathRadius * 2.0f);
        float cornerLength = (float) (Math.PI * 0.5 * pathRadius);
        float perimeter = straightWidth * 2.0f + straightHeight * 2.0f + cornerLength * 4.0f;
        if (perimeter <= 0.0f)
            return;

        // Offsets the phase so that it is measured from the top centre of the path.
        float topSeamOffset = GuiEffectMath.roundedPerimeterDistance(
                box.width() * 0.5f, 0.0f, box.width() * 0.5f, box.height() * 0.5f, pathRadius);
        float distance = GuiEffectMath.animatedBorderPhase(animationTimeSeconds, border.speed())
                * perimeter + topSeamOffset;
        distance = wrapDistance(distance, perimeter);
        // The phase becomes a byte: a distance of 133.6 on a perimeter of 267.1 is half the loop,
        // 127.5, rounded to 128. The stride code is clamped to at least 1, so it is never 0.
        int phaseCode = Math.max(0, Math.min(255, Math.round(distance / perimeter * 255.0f)));
        int strideCode = Math.max(1, Math.min(255, Math.round(border.lengthFraction() * 255.0f)));
        int parameter = glowExtent << 5 | thickness;
        // The quad grows by the glow margin on each side while the metadata keeps the box radius,
        // so the border path lies inside the quad at the glow offset given by the parameter.
        addGuiElement(graphics, guiRenderState, new AnimatedBorderRenderState(
                pipeline,
                box.x0() - glowExtent, box.y0() - glowExtent,
                box.x1() + glowExtent, box.y1() + glowExtent,
                encodeMetadata(radius, parameter, MODE_ANIMATED_BORDER),
                scissor, color, phaseCode, strideCode));
    }

    /**
     * Single route into the render state for every element built here; each state is wrapped with
     * graphics.pose() through GuiTransformedRenderState before it is added.
     */
    private static void addGuiElement(GuiGraphicsExtractor graphics, GuiRenderState guiRenderState,
            GuiElementRenderState state) {
        guiRenderState.addGuiElement(GuiTransformedRenderState.wrap(state, graphics.pose()));
    }

    /**
     * Identity up to 2 pixels; above that growth follows a square root, so 6 becomes 2 + 2 * 0.65
     * = 3.3 and 18 becomes 4.6.
     */
    private static float compressSweepThickness(float requestedDiameter) {
        if (requestedDiameter <= 2.0f)
            return requestedDiameter;
        return 2.0f + (float) Math.sqrt(requestedDiameter - 2.0f) * 0.65f;
    }

    /**
     * Java's remainder keeps the sign of the dividend, so -10 with perimeter 267 stays -10 and one
     * added perimeter gives 257, landing in [0, perimeter).
     */
    private static float wrapDistance(float distance, float perimeter) {
        float wrapped = distance % perimeter;
        return wrapped < 0.0f ? wrapped + perimeter : wrapped;
    }

    /**
     * Cache lookup keyed by object identity of renderCacheKey and by the reference length, so two
     * fills of different sizes in one frame never share, and rewrite, one texture. The map, the access
     * clock and the entries' fingerprint and lastAccess fields are only touched while holding the
     * GRADIENT_TEXTURES lock. The method returns null when no usable texture exists, and callers
     * then fall back to the mesh or to corner colours.
     */
    private static GradientTextureEntry resolveGradientTexture(GuiGradient gradient, float referenceLength) {
        // One lookup discards the replaced entry and, while the map sits at its cap, one evicted
        // entry.
        List<GradientTextureEntry> discarded = new ArrayList<>(2);
        GradientTextureEntry entry;
        // Read once so the backoff comparison and a new failure entry's retry time use the same
        // instant.
        long now = System.nanoTime();
        Object cacheKey = List.of(gradient.renderCacheKey(), referenceLength);
        long fingerprint = gradient.renderFingerprint(referenceLength);
        // Width an existing entry must match to be refreshed in place; a resolution change forces
        // a new texture.
        int textureWidth = gradient.resolution() * GRADIENT_LUT_PIXELS_PER_RESOLUTION;
        synchronized (GRADIENT_TEXTURES) {
            entry = GRADIENT_TEXTURES.get(cacheKey);
            // The fingerprint covers the resolved stops, so an animated gradient invalidates its
            // entry even when the key is unchanged.
            if (entry != null && entry.fingerprint == fingerprint) {
                // Matching lookups bump the access clock even when they end up returning null, so
                // a failed entry within its backoff stays recent.
                entry.lastAccess = ++gradientTextureAccessClock;
                if (entry.texture != null && gradientTextureReady(entry))
                    return entry;
                // A failed entry inside its five-second backoff returns null without retrying, so
                // creation is not attempted every frame; once the backoff has passed, or the
                // fingerprint differs, control falls through and the entry is recreated.
                if (entry.texture == null && now < entry.retryAfterNanos)
                    return null;
            }

            // An existing texture of the right width is rewritten in place, which covers a changed
            // fingerprint and a matching one whose texture was not ready; if the rewrite fails the
            // entry is replaced below.
            if (entry != null && entry.texture != null && entry.width == textureWidth
                    && refreshGradientTexture(entry, gradient, referenceLength, fingerprint)) {
                entry.lastAccess = ++gradientTextureAccessClock;
                return entry;
            }

            // Replaced and evicted entries are collected here and retired only after
            // the cache lock has been released.
            if (entry != null) {
                GRADIENT_TEXTURES.remove(cacheKey);
                discarded.add(entry);
            }
            // Failures are stored too, with a null texture, so they occupy a slot and carry their
            // retry time.
            entry = createGradientTexture(gradient, referenceLength, fingerprint, textureWidth,
                    ++gradientTextureAccessClock, now);
            GRADIENT_TEXTURES.put(cacheKey, entry);
            // Eviction scans every entry for the smallest lastAccess, skipping the entry just
            // inserted; oldest can only be null if that entry is alone, which cannot exceed the
            // cap, and then the loop stops.
            while (GRADIENT_TEXTURES.size() > MAX_GRADIENT_TEXTURES) {
                Map.Entry<Object, GradientTextureEntry> oldest = null;
                for (Map.Entry<Object, GradientTextureEntry> candidate : GRADIENT_TEXTURES.entrySet()) {
                    if (candidate.getValue() == entry)
                        continue;
                    if (oldest == null || candidate.getValue().lastAccess < oldest.getValue().lastAccess)
                        oldest = candidate;
                }
                if (oldest == null)
                    break;
                GRADIENT_TEXTURES.remove(oldest.getKey());
                discarded.add(oldest.getValue());
            }
        }

        // Disposal only adds entries to the retired list, and it runs after the cache lock is
        // released, so the two monitors are never held together.
        for (GradientTextureEntry old : discarded)
            disposeGradientTexture(old);
        // A failure entry stays cached, but the caller sees null and takes the mesh or corner
        // path.
        return entry.texture == null ? null : entry;
    }

    /**
     * Builds a one-pixel-high image, fills it, wraps it in a texture and registers it under a
     * fresh identifier. On a RuntimeException it frees what exists so far, through the texture
     * manager once registered, otherwise the texture that holds the image, otherwise the bare
     * image, and returns a failure entry that may be retried after five seconds.
     */
    private static GradientTextureEntry createGradientTexture(GuiGradient gradient,
            float referenceLength, long fingerprint, int textureWidth, long lastAccess, long now) {
        NativeImage image = null;
        GradientDynamicTexture texture = null;
        Identifier textureId = null;
        boolean registered = false;
        try {
            image = new NativeImage(textureWidth, 1, false);
            fillGradientImage(image, textureWidth, gradient, referenceLength);
            texture = new GradientDynamicTexture(image);

            // The counter in base 36 keeps identifiers short and unique: the 36th texture is named
            // gui_gradient_10.
            textureId = Renderlib.id("runtime/gui_gradient_" + Long.toUnsignedString(
                    ++gradientTextureIdClock, 36));
            Minecraft client = Minecraft.getInstance();
            // Thrown so that a missing client goes through the same cleanup and failure entry as
            // any other error.
            if (client == null)
                throw new IllegalStateException("Minecraft client is unavailable while creating a GUI gradient texture");

            client.getTextureManager().register(textureId, texture);
            registered = true;
            // Cleared on success so the next failure is logged again.
            gradientTextureUnavailableLogged = false;
            return GradientTextureEntry.success(fingerprint, textureWidth, textureId, texture, lastAccess);
        } catch (RuntimeException exception) {
            Minecraft client = Minecraft.getInstance();
            if (registered && textureId != null && client != null)
                client.getTextureManager().release(textureId);
            else if (texture != null)
                texture.close();
            else if (image != null && !image.isClosed())
                image.close();

            if (!gradientTextureUnavailableLogged) {
                gradientTextureUnavailableLogged = true;
                Renderlib.LOGGER.error("Failed to create a GUI gradient lookup texture; using the mesh fallback",
                        exception);
            }
            // now plus 5,000,000,000 nanoseconds, that is five seconds.
            return GradientTextureEntry.failure(fingerprint, textureWidth, lastAccess,
                    now + 5_000_000_000L);
        }
    }

    /**
     * Asking for the view and sampler is the readiness test; an IllegalStateException from either
     * means the entry must be refreshed or replaced, and other exceptions propagate to the caller.
     */
    private static boolean gradientTextureReady(GradientTextureEntry entry) {
        try {
            entry.texture.getTextureView();
            entry.texture.getSampler();
            return true;
        } catch (IllegalStateException exception) {
            return false;
        }
    }

    /**
     * Rewrites the texture's own pixel buffer and uploads it. The fingerprint changes only after
     * the upload succeeds, so a failed refresh keeps the old fingerprint and the caller replaces
     * the entry; a missing or closed buffer returns false without logging.
     */
    private static boolean refreshGradientTexture(GradientTextureEntry entry, GuiGradient gradient,
            float referenceLength, long fingerprint) {
        try {
            NativeImage pixels = entry.texture.getPixels();
            if (pixels == null || pixels.isClosed())
                return false;
            fillGradientImage(pixels, entry.width, gradient, referenceLength);
            entry.texture.upload();
            entry.fingerprint = fingerprint;
            gradientTextureUnavailableLogged = false;
            return true;
        } catch (RuntimeException exception) {
            if (!gradientTextureUnavailableLogged) {
                gradientTextureUnavailableLogged = true;
                Renderlib.LOGGER.error("Failed to refresh an animated GUI gradient lookup texture", exception);
            }
            return false;
        }
    }

    /**
     * Samples the gradient at evenly spaced progress values so the first pixel gets 0 and the last
     * exactly 1: in a 512-pixel row pixel 511 samples 511 / 511.
     */
    private static void fillGradientImage(NativeImage image, int textureWidth, GuiGradient gradient,
            float referenceLength) {
        float intervals = textureWidth - 1.0f;
        for (int pixel = 0; pixel < textureWidth; pixel++)
            image.setPixel(pixel, 0, gradient.colorAt(pixel / intervals, referenceLength).argb());
    }

    /**
     * Snapshots and empties the map under the lock, resets the access clock while no entry holds
     * an old stamp, and queues the textures for release after the lock is dropped; identifiers
     * keep counting up.
     */
    static void clearGradientTextures() {
        List<GradientTextureEntry> entries;
        synchronized (GRADIENT_TEXTURES) {
            entries = List.copyOf(GRADIENT_TEXTURES.values());
            GRADIENT_TEXTURES.clear();
            gradientTextureAccessClock = 0L;
        }
        for (GradientTextureEntry entry : entries)
            disposeGradientTexture(entry);
    }

    /**
     * Entries without a texture own nothing and are dropped; the others wait for
     * releaseRetiredGradientTextures.
     */
    private static void disposeGradientTexture(GradientTextureEntry entry) {
        if (entry == null || entry.texture == null)
            return;
        synchronized (RETIRED_GRADIENT_TEXTURES) {
            RETIRED_GRADIENT_TEXTURES.add(entry);
        }
    }

    /**
     * Swaps the pending list out under the lock and frees textures after releasing it, so entries
     * retired meanwhile wait for the next run. Registered textures are released through the
     * texture manager by identifier; a texture without one is closed directly.
     */
    private static void releaseRetiredGradientTextures(Minecraft client) {
        List<GradientTextureEntry> retired;
        synchronized (RETIRED_GRADIENT_TEXTURES) {
            if (RETIRED_GRADIENT_TEXTURES.isEmpty())
                return;
            retired = List.copyOf(RETIRED_GRADIENT_TEXTURES);
            RETIRED_GRADIENT_TEXTURES.clear();
        }
        for (GradientTextureEntry entry : retired) {
            if (entry.textureId == null)
                entry.texture.close();
            else
                client.getTextureManager().release(entry.textureId);
        }
    }

    /**
     * Uses the same radius and parameter fields as encodeMetadata but no mode bits; the gradient
     * type travels in the vertex colour flags instead.
     */
    private static int encodeGradientMetadata(float radius, GuiGradient gradient) {
        int encodedRadius = Math.max(0, Math.min(META_RADIUS_MASK, Math.round(radius)));
        return encodedRadius | encodeGradientParameter(gradient) << META_RADIUS_BITS;
    }

    /**
     * Non-radial gradients send their angle as a fraction of 1023: 90 degrees gives 0.25 * 1023 =
     * 255.75, rounded to 256. Radial gradients send log2 of the radius mapped from -10..16 onto
     * 0..1023: radius 1 gives 10 / 26 * 1023 ≈ 393.
     */
    private static int encodeGradientParameter(GuiGradient gradient) {
        if (gradient.type() != GuiGradient.Type.RADIAL) {
            float normalized = GuiEffectMath.normalizeAngle(gradient.angleDegrees()) / 360.0f;
            return Math.max(0, Math.min(META_PARAMETER_MASK,
                    Math.round(normalized * META_PARAMETER_MASK)));
        }
        // A radius of 0 gives negative infinity, clamped to the -10 end, and a negative radius
        // gives NaN, which Math.round turns into 0; both encode as 0.
        float exponent = (float) (Math.log(gradient.radius()) / Math.log(2.0));
        float normalized = (Math.max(MIN_RADIAL_RADIUS_EXPONENT,
                Math.min(MAX_RADIAL_RADIUS_EXPONENT, exponent))
                - MIN_RADIAL_RADIUS_EXPONENT)
                / (MAX_RADIAL_RADIUS_EXPONENT - MIN_RADIAL_RADIUS_EXPONENT);
        return Math.max(0, Math.min(META_PARAMETER_MASK,
                Math.round(normalized * META_PARAMETER_MASK)));
    }

    /**
     * Type ordinal in the low two bits and repeating as the value 4, sent in the red channel; the
     * encoding depends on the enum's declaration order and needs ordinals below 4.
     */
    private static int encodeGradientFlags(GuiGradient gradient) {
        return gradient.type().ordinal() | (gradient.repeating() ? 4 : 0);
    }

    /**
     * Maps 0..1 to a clamped byte: 0.5 becomes 128, and values outside the range saturate at 0 or
     * 255.
     */
    private static int encodeUnitByte(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0f)));
    }

    /**
     * Sizes go into UV2, which holds signed 16-bit values in this vertex format, hence 1 to 32767;
     * a 0.3-pixel side still encodes as 1.
     */
    private static int encodeBoxDimension(float value) {
        return Math.max(1, Math.min(32767, Math.round(value * BOX_SIZE_FIXED_POINT_SCALE)));
    }

    /**
     * Radius 10, parameter 3 and mode 2 pack to 10 + 3 * 4096 + 2 * 4194304 = 8400906. Each field
     * is clamped first, so an oversized value saturates instead of spilling into its neighbour.
     */
    private static int encodeMetadata(float radius, int parameter, int mode) {
        int encodedRadius = Math.max(0, Math.min(META_RADIUS_MASK, Math.round(radius)));
        int encodedParameter = Math.max(0, Math.min(META_PARAMETER_MASK, parameter));
        int encodedMode = Math.max(0, Math.min(3, mode));
        return encodedRadius
                | encodedParameter << META_RADIUS_BITS
                | encodedMode << (META_RADIUS_BITS + META_PARAMETER_BITS);
    }

    /**
     * Registers the rounded pipeline on first use and caches it; a failed registration is logged
     * once, returns null and is tried again on the next call.
     */
    private static RenderPipeline resolveRoundedPipeline() {
        if (roundedPipeline != null)
            return roundedPipeline;
        try {
            roundedPipeline = RenderPipelines.register(createBaseBuilder()
                    .withLocation(Renderlib.id("pipeline/gui_rounded"))
                    .withVertexShader(Renderlib.id("core/gui_rounded"))
                    .withFragmentShader(Renderlib.id("core/gui_rounded"))
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withVertexFormat(DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                            VertexFormat.Mode.QUADS)
                    .build());
            return roundedPipeline;
        } catch (RuntimeException exception) {
            if (!pipelineBootstrapUnavailableLogged) {
                pipelineBootstrapUnavailableLogged = true;
                Renderlib.LOGGER.error("Failed to register the rounded GUI shader pipeline", exception);
            }
            return null;
        }
    }

    /**
     * Same as the rounded pipeline plus a Sampler0 binding for the lookup texture.
     */
    private static RenderPipeline resolveGradientPipeline() {
        if (gradientPipeline != null)
            return gradientPipeline;
        try {
            gradientPipeline = RenderPipelines.register(createBaseBuilder()
                    .withLocation(Renderlib.id("pipeline/gui_gradient"))
                    .withVertexShader(Renderlib.id("core/gui_gradient"))
                    .withFragmentShader(Renderlib.id("core/gui_gradient"))
                    .withSampler("Sampler0")
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withVertexFormat(DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                            VertexFormat.Mode.QUADS)
                    .build());
            return gradientPipeline;
        } catch (RuntimeException exception) {
            if (!gradientPipelineBootstrapUnavailableLogged) {
                gradientPipelineBootstrapUnavailableLogged = true;
                Renderlib.LOGGER.error("Failed to register the GUI gradient shader pipeline", exception);
            }
            return null;
        }
    }

    /**
     * Both pipelines declare the DynamicTransforms and Projection uniform buffers.
     */
    private static RenderPipeline.Builder createBaseBuilder() {
        return RenderPipeline.builder()
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER);
    }

    /**
     * Picks the first declared field whose type is GuiRenderState or a subtype, falling back to
     * the field name; a null result disables shader rendering for the session and is logged once
     * here.
     */
    private static Field findGuiRenderStateField() {
        for (Field field : GuiGraphicsExtractor.class.getDeclaredFields()) {
            if (GuiRenderState.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }

        try {
            Field field = GuiGraphicsExtractor.class.getDeclaredField("guiRenderState");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            Renderlib.LOGGER.error("Failed to access GuiGraphics.guiRenderState; rounded shader rendering is unavailable", exception);
            return null;
        }
    }

    /**
     * Reads the instance field on every call, since each GuiGraphicsExtractor holds its own render
     * state; an access failure is logged once and yields null.
     */
    private static GuiRenderState resolveGuiRenderState(GuiGraphicsExtractor graphics) {
        if (GUI_RENDER_STATE_FIELD == null)
            return null;
        try {
            return (GuiRenderState) GUI_RENDER_STATE_FIELD.get(graphics);
        } catch (IllegalAccessException exception) {
            if (!guiRenderStateUnavailableLogged) {
                guiRenderStateUnavailableLogged = true;
                Renderlib.LOGGER.error("Failed to read GuiGraphics.guiRenderState; rounded shader rendering is unavailable", exception);
            }
            return null;
        }
    }

    /**
     * Endpoints are converted to whole pixels separately, so the width is the difference of two
     * converted positions; a side that collapses to a single position is widened to 1 pixel.
     */
    private static ScreenBox toScreenBox(GuiScreenSpace screenSpace, GuiBox box) {
        int x0 = screenSpace.toScreenX(box.x);
        int y0 = screenSpace.toScreenY(box.y);
        int x1 = screenSpace.toScreenX(box.right());
        int y1 = screenSpace.toScreenY(box.bottom());
        if (x1 <= x0)
            x1 = x0 + 1;
        if (y1 <= y0)
            y1 = y0 + 1;
        return new ScreenBox(x0, y0, x1, y1);
    }

    /**
     * Expands outward to whole pixels, the floor of the start and the ceiling of the end, so the
     * filled area covers the float rectangle.
     */
    private static void fillRoundedRect(GuiGraphicsExtractor graphics, float x0, float y0, float x1, float y1,
            float radius, int color) {
        fillRoundedRect(graphics, (int) Math.floor(x0), (int) Math.floor(y0), (int) Math.ceil(x1), (int) Math.ceil(y1),
                Math.max(0, Math.round(radius)), color);
    }

    /**
     * Scanline fill: clamps the radius to half the shorter side, fills a plain rectangle when it
     * is 0, and otherwise fills one row per pixel trimmed by rowInset, keeping every row at least
     * 1 pixel wide.
     */
    private static void fillRoundedRect(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1,
            int radius, int color) {
        int width = x1 - x0;
        int height = y1 - y0;
        int clampedRadius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        if (clampedRadius <= 0) {
            graphics.fill(x0, y0, x1, y1, color);
            return;
        }

        for (int y = 0; y < height; y++) {
            int inset = rowInset(y, height, clampedRadius);
            int rowX0 = x0 + inset;
            int rowX1 = x1 - inset;
            if (rowX1 <= rowX0)
                rowX1 = rowX0 + 1;
            graphics.fill(rowX0, y0 + y, rowX1, y0 + y + 1, color);
        }
    }

    /**
     * Rows in the top or bottom radius band are trimmed where the arc crosses their pixel centre,
     * measured from the arc's centre line; with radius 4, row 0 is 3.5 from it and is trimmed 3
     * pixels, row 3 is 0.5 from it and is trimmed 1.
     */
    private static int rowInset(int row, int height, int radius) {
        if (row < radius)
            return arcInset(radius - row - 0.5f, radius);
        if (row >= height - radius)
            return arcInset(row - (height - radius) + 0.5f, radius);
        return 0;
    }

    /**
     * Width the circle leaves uncovered at that distance, rounded up: radius 4 at 3.5 spans
     * sqrt(16 - 12.25) ≈ 1.94, so ceil(2.06) = 3. The max(0, ...) under the root keeps distances
     * beyond the radius from producing NaN.
     */
    private static int arcInset(float distanceFromCenter, int radius) {
        float span = (float) Math.sqrt(Math.max(0.0f, radius * radius - distanceFromCenter * distanceFromCenter));
        return Math.max(0, (int) Math.ceil(radius - span));
    }

    /**
     * A rounded quad with per-corner colours whose packed metadata travels as the vertex z value.
     */
    private static final class RoundedRectRenderState implements GuiElementRenderState {
        private final RenderPipeline pipeline;
        private final float x0;
        private final float y0;
        private final float x1;
        private final float y1;
        /**
         * Stored as a float because it is written as the z coordinate; metadata up to 2^24 - 1
         * converts exactly.
         */
        private final float metadata;
        private final ScreenRectangle scissorArea;
        private final ScreenRectangle bounds;
        private final int topLeftColor;
        private final int bottomLeftColor;
        private final int bottomRightColor;
        private final int topRightColor;

        private RoundedRectRenderState(RenderPipeline pipeline, float x0, float y0, float x1, float y1,
                int metadata, ScreenRectangle scissorArea, int topLeftColor, int bottomLeftColor,
                int bottomRightColor, int topRightColor) {
            this.pipeline = pipeline;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.metadata = metadata;
            this.scissorArea = scissorArea;
            this.topLeftColor = topLeftColor;
            this.bottomLeftColor = bottomLeftColor;
            this.bottomRightColor = bottomRightColor;
            this.topRightColor = topRightColor;
            // Bounds cover the float rectangle with whole pixels: x0 10.4 and x1 20.2 give x 10
            // and width 11.
            int minX = (int) Math.floor(x0);
            int minY = (int) Math.floor(y0);
            int maxX = (int) Math.ceil(x1);
            int maxY = (int) Math.ceil(y1);
            this.bounds = new ScreenRectangle(minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
        }

        @Override
        public void buildVertices(VertexConsumer vertexConsumer) {
            // Width and height have a floor of 1 before encoding.
            float width = Math.max(1.0f, x1 - x0);
            float height = Math.max(1.0f, y1 - y0);
            // Each vertex carries its local pixel position in UV, from 0,0 at the top-left to
            // width,height at the bottom-right, and the whole quad's size in UV2.
            addVertex(vertexConsumer, x0, y0, 0.0f, 0.0f, width, height, topLeftColor);
            addVertex(vertexConsumer, x0, y1, 0.0f, height, width, height, bottomLeftColor);
            addVertex(vertexConsumer, x1, y1, width, height, width, height, bottomRightColor);
            addVertex(vertexConsumer, x1, y0, width, 0.0f, width, height, topRightColor);
        }

        private void addVertex(VertexConsumer vertexConsumer, float screenX, float screenY,
                float localX, float localY, float width, float height, int color) {
            vertexConsumer.addVertex(screenX, screenY, metadata)
                    .setColor(color)
                    .setUv(localX, localY)
                    .setUv2(encodeBoxDimension(width), encodeBoxDimension(height));
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public ScreenRectangle scissorArea() {
            return scissorArea;
        }

        @Override
        public ScreenRectangle bounds() {
            return bounds;
        }
    }

    /**
     * Single-colour quad whose UVs also carry the phase and stride codes in multiples of
     * ANIMATED_UV_STRIDE.
     */
    private static final class AnimatedBorderRenderState implements GuiElementRenderState {
        private final RenderPipeline pipeline;
        private final float x0;
        private final float y0;
        private final float x1;
        private final float y1;
        private final float metadata;
        private final ScreenRectangle scissorArea;
        private final ScreenRectangle bounds;
        private final int color;
        private final int phaseCode;
        private final int strideCode;

        private AnimatedBorderRenderState(RenderPipeline pipeline, float x0, float y0, float x1,
                float y1, int metadata, ScreenRectangle scissorArea, int color, int phaseCode,
                int strideCode) {
            this.pipeline = pipeline;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.metadata = metadata;
            this.scissorArea = scissorArea;
            this.color = color;
            this.phaseCode = phaseCode;
            this.strideCode = strideCode;
            int minX = (int) Math.floor(x0);
            int minY = (int) Math.floor(y0);
            int maxX = (int) Math.ceil(x1);
            int maxY = (int) Math.ceil(y1);
            this.bounds = new ScreenRectangle(minX, minY, Math.max(0, maxX - minX),
                    Math.max(0, maxY - minY));
        }

        @Override
        public void buildVertices(VertexConsumer vertexConsumer) {
            float width = Math.max(1.0f, x1 - x0);
            float height = Math.max(1.0f, y1 - y0);
            addVertex(vertexConsumer, x0, y0, 0.0f, 0.0f, width, height);
            addVertex(vertexConsumer, x0, y1, 0.0f, height, width, height);
            addVertex(vertexConsumer, x1, y1, width, height, width, height);
            addVertex(vertexConsumer, x1, y0, width, 0.0f, width, height);
        }

        private void addVertex(VertexConsumer vertexConsumer, float screenX, float screenY,
                float outerX, float outerY, float width, float height) {
            // With phase 128, U at the top-left is 128 * 32768 = 4194304 and at the right edge of
            // a 60-pixel quad 4194364; V does the same with the stride code.
            vertexConsumer.addVertex(screenX, screenY, metadata)
                    .setColor(color)
                    .setUv(outerX + phaseCode * ANIMATED_UV_STRIDE,
                            outerY + strideCode * ANIMATED_UV_STRIDE)
                    .setUv2(encodeBoxDimension(width), encodeBoxDimension(height));
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public ScreenRectangle scissorArea() {
            return scissorArea;
        }

        @Override
        public ScreenRectangle bounds() {
            return bounds;
        }
    }

    /**
     * Quad for the gradient pipeline that samples a cached lookup texture; radius and angle go in
     * z, type, centre and opacity in the colour channels.
     */
    private static final class GradientTextureRenderState implements GuiElementRenderState {
        private final RenderPipeline pipeline;
        private final float x0;
        private final float y0;
        private final float x1;
        private final float y1;
        private final float metadata;
        private final ScreenRectangle scissorArea;
        private final ScreenRectangle bounds;
        private final TextureSetup textureSetup;
        private final int flags;
        private final int centerX;
        private final int centerY;
        private final int opacity;

        /**
         * Builds the state or returns null if reading the texture's view or sampler throws
         * IllegalStateException, letting the fill fall back for this frame; a success re-enables
         * the warning.
         */
        private static GradientTextureRenderState create(RenderPipeline pipeline, float x0, float y0,
                float x1, float y1, float radius, ScreenRectangle scissorArea, GuiGradient gradient,
                float opacity, GradientTextureEntry entry) {
            try {
                GradientTextureRenderState state = new GradientTextureRenderState(pipeline, x0, y0, x1, y1,
                        radius, scissorArea, gradient, opacity, entry);
                gradientTextureViewUnavailableLogged = false;
                return state;
            } catch (IllegalStateException exception) {
                if (!gradientTextureViewUnavailableLogged) {
                    gradientTextureViewUnavailableLogged = true;
                    Renderlib.LOGGER.warn("A GUI gradient lookup texture became unavailable; using the mesh fallback for this frame",
                            exception);
                }
                return null;
            }
        }

        private GradientTextureRenderState(RenderPipeline pipeline, float x0, float y0, float x1, float y1,
                float radius, ScreenRectangle scissorArea, GuiGradient gradient, float opacity,
                GradientTextureEntry entry) {
            this.pipeline = pipeline;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.metadata = encodeGradientMetadata(radius, gradient);
            this.scissorArea = scissorArea;
            // View and sampler are fetched once here, which is where an unavailable texture
            // surfaces as the exception create catches.
            this.textureSetup = TextureSetup.singleTexture(entry.texture.getTextureView(),
                    entry.texture.getSampler());
            this.flags = encodeGradientFlags(gradient);
            this.centerX = encodeUnitByte(gradient.centerX());
            this.centerY = encodeUnitByte(gradient.centerY());
            this.opacity = encodeUnitByte(opacity);
            int minX = (int) Math.floor(x0);
            int minY = (int) Math.floor(y0);
            int maxX = (int) Math.ceil(x1);
            int maxY = (int) Math.ceil(y1);
            this.bounds = new ScreenRectangle(minX, minY, Math.max(0, maxX - minX),
                    Math.max(0, maxY - minY));
        }

        @Override
        public void buildVertices(VertexConsumer vertexConsumer) {
            float width = Math.max(1.0f, x1 - x0);
            float height = Math.max(1.0f, y1 - y0);
            addVertex(vertexConsumer, x0, y0, 0.0f, 0.0f, width, height);
            addVertex(vertexConsumer, x0, y1, 0.0f, height, width, height);
            addVertex(vertexConsumer, x1, y1, width, height, width, height);
            addVertex(vertexConsumer, x1, y0, width, 0.0f, width, height);
        }

        private void addVertex(VertexConsumer vertexConsumer, float screenX, float screenY,
                float outerX, float outerY, float width, float height) {
            // The colour channels carry parameters rather than a colour: red the type and repeat
            // flags, green and blue the centre as bytes, alpha the opacity byte.
            vertexConsumer.addVertex(screenX, screenY, metadata)
                    .setColor(flags, centerX, centerY, opacity)
                    .setUv(outerX, outerY)
                    .setUv2(encodeBoxDimension(width), encodeBoxDimension(height));
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public TextureSetup textureSetup() {
            return textureSetup;
        }

        @Override
        public ScreenRectangle scissorArea() {
            return scissorArea;
        }

        @Override
        public ScreenRectangle bounds() {
            return bounds;
        }
    }

    /**
     * Fallback that bakes the gradient into vertex colours over a grid of cells, computing a
     * colour at every vertex with colorAt.
     */
    private static final class GradientMeshRenderState implements GuiElementRenderState {
        private final RenderPipeline pipeline;
        private final float x0;
        private final float y0;
        private final float x1;
        private final float y1;
        private final float metadata;
        private final ScreenRectangle scissorArea;
        private final ScreenRectangle bounds;
        private final GuiGradient gradient;
        private final float opacity;
        private final int columns;
        private final int rows;

        private GradientMeshRenderState(RenderPipeline pipeline, float x0, float y0, float x1, float y1,
                int metadata, ScreenRectangle scissorArea, GuiGradient gradient, float opacity) {
            this.pipeline = pipeline;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.metadata = metadata;
            this.scissorArea = scissorArea;
            this.gradient = gradient;
            this.opacity = opacity;
            int resolution = gradient.resolution();
            // Near-horizontal directions (|cos| above 0.92, within about 23 degrees) need only
            // columns, near-vertical ones only rows, and diagonals a grid of at least 4 by 4;
            // other types use resolution by resolution cells, so resolution 16 radial emits 256
            // quads.
            if (gradient.type() == GuiGradient.Type.LINEAR) {
                double radians = Math.toRadians(GuiEffectMath.normalizeAngle(gradient.angleDegrees()));
                float cosine = Math.abs((float) Math.cos(radians));
                float sine = Math.abs((float) Math.sin(radians));
                if (cosine > 0.92f) {
                    columns = resolution;
                    rows = 1;
                } else if (sine > 0.92f) {
                    columns = 1;
                    rows = resolution;
                } else {
                    columns = Math.max(4, resolution / 2);
                    rows = Math.max(4, resolution / 2);
                }
            } else {
                columns = resolution;
                rows = resolution;
            }
            int minX = (int) Math.floor(x0);
            int minY = (int) Math.floor(y0);
            int maxX = (int) Math.ceil(x1);
            int maxY = (int) Math.ceil(y1);
            this.bounds = new ScreenRectangle(minX, minY, Math.max(0, maxX - minX),
                    Math.max(0, maxY - minY));
        }

        @Override
        public void buildVertices(VertexConsumer vertexConsumer) {
            float width = Math.max(1.0f, x1 - x0);
            float height = Math.max(1.0f, y1 - y0);
            // Every cell is its own quad; neighbouring cells compute the same colour at a shared
            // corner, so adjacent cells agree along their edges.
            for (int row = 0; row < rows; row++) {
                float localY0 = height * row / rows;
                float localY1 = height * (row + 1) / rows;
                for (int column = 0; column < columns; column++) {
                    float localX0 = width * column / columns;
                    float localX1 = width * (column + 1) / columns;
                    addVertex(vertexConsumer, x0 + localX0, y0 + localY0, localX0, localY0, width, height);
                    addVertex(vertexConsumer, x0 + localX0, y0 + localY1, localX0, localY1, width, height);
                    addVertex(vertexConsumer, x0 + localX1, y0 + localY1, localX1, localY1, width, height);
                    addVertex(vertexConsumer, x0 + localX1, y0 + localY0, localX1, localY0, width, height);
                }
            }
        }

        private void addVertex(VertexConsumer vertexConsumer, float screenX, float screenY,
                float outerX, float outerY, float width, float height) {
            // Progress uses the vertex's screen position against the fill rectangle, and the
            // reference length is recomputed from the same rectangle for each vertex.
            float progress = gradientSampleProgress(gradient, screenX, screenY, x0, y0, x1, y1);
            int color = GuiEffectMath.withOpacity(
                    gradient.colorAt(progress, gradientReferenceLength(gradient, x0, y0, x1, y1)),
                    opacity);
            vertexConsumer.addVertex(screenX, screenY, metadata)
                    .setColor(color)
                    .setUv(outerX, outerY)
                    .setUv2(encodeBoxDimension(width), encodeBoxDimension(height));
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public ScreenRectangle scissorArea() {
            return scissorArea;
        }

        @Override
        public ScreenRectangle bounds() {
            return bounds;
        }
    }

    /**
     * One cache slot: a success holds a registered texture and identifier with retryAfterNanos 0,
     * a failure holds neither and a retry time; fingerprint changes on an in-place refresh and
     * lastAccess on every hit.
     */
    private static final class GradientTextureEntry {
        private long fingerprint;
        private final int width;
        private final Identifier textureId;
        private final GradientDynamicTexture texture;
        private final long retryAfterNanos;
        private long lastAccess;

        private GradientTextureEntry(long fingerprint, int width, Identifier textureId,
                GradientDynamicTexture texture, long lastAccess, long retryAfterNanos) {
            this.fingerprint = fingerprint;
            this.width = width;
            this.textureId = textureId;
            this.texture = texture;
            this.lastAccess = lastAccess;
            this.retryAfterNanos = retryAfterNanos;
        }

        private static GradientTextureEntry success(long fingerprint, int width, Identifier textureId,
                GradientDynamicTexture texture, long lastAccess) {
            return new GradientTextureEntry(fingerprint, width, textureId, texture, lastAccess, 0L);
        }

        private static GradientTextureEntry failure(long fingerprint, int width, long lastAccess,
                long retryAfterNanos) {
            return new GradientTextureEntry(fingerprint, width, null, null, lastAccess,
                    retryAfterNanos);
        }
    }

    /**
     * Replaces the default sampler with clamp-to-edge nearest filtering, so each progress value
     * reads a single lookup pixel and the two ends do not wrap into each other.
     */
    private static final class GradientDynamicTexture extends DynamicTexture {
        private GradientDynamicTexture(NativeImage image) {
            super(() -> "RenderLib GUI gradient", image);
            this.sampler = RenderSystem.getSamplerCache()
                    .getClampToEdge(FilterMode.NEAREST);
        }
    }

    /**
     * Plain coloured quads for the vanilla GUI pipeline; the list must not be empty, since bounds
     * start from infinite extremes and only the vertices shrink them.
     */
    private static final class ColorQuadRenderState implements GuiElementRenderState {
        private final RenderPipeline pipeline;
        private final List<ColorQuad> quads;
        private final ScreenRectangle scissorArea;
        private final ScreenRectangle bounds;

        private ColorQuadRenderState(RenderPipeline pipeline, List<ColorQuad> quads,
                ScreenRectangle scissorArea) {
            this.pipeline = pipeline;
            // Copied so that later changes to the caller's list do not alter what is drawn.
            this.quads = List.copyOf(quads);
            this.scissorArea = scissorArea;
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            for (ColorQuad quad : quads) {
                for (ColorVertex vertex : List.of(quad.topLeft, quad.bottomLeft,
                        quad.bottomRight, quad.topRight)) {
                    minX = Math.min(minX, vertex.x);
                    minY = Math.min(minY, vertex.y);
                    maxX = Math.max(maxX, vertex.x);
                    maxY = Math.max(maxY, vertex.y);
                }
            }
            // Bounds run from the floor of the smallest coordinate to the ceiling of the largest
            // over all vertices.
            this.bounds = new ScreenRectangle((int) Math.floor(minX), (int) Math.floor(minY),
                    Math.max(0, (int) Math.ceil(maxX) - (int) Math.floor(minX)),
                    Math.max(0, (int) Math.ceil(maxY) - (int) Math.floor(minY)));
        }

        @Override
        public void buildVertices(VertexConsumer consumer) {
            for (ColorQuad quad : quads) {
                add(consumer, quad.topLeft);
                add(consumer, quad.bottomLeft);
                add(consumer, quad.bottomRight);
                add(consumer, quad.topRight);
            }
        }

        private static void add(VertexConsumer consumer, ColorVertex vertex) {
            // Only position and colour are written, with z 0.
            consumer.addVertex(vertex.x, vertex.y, 0.0f).setColor(vertex.color);
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public ScreenRectangle scissorArea() {
            return scissorArea;
        }

        @Override
        public ScreenRectangle bounds() {
            return bounds;
        }
    }

    /**
     * Integer screen rectangle with x1 and y1 one past the last pixel; toScreenBox keeps both
     * sizes at least 1.
     */
    private record ScreenBox(int x0, int y0, int x1, int y1) {
        int width() {
            return x1 - x0;
        }

        int height() {
            return y1 - y0;
        }
    }
}
