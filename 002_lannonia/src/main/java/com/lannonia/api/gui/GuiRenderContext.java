/*
 * Paints GUI components for one frame and records what that painting needs: the graphics target,
 * screen-space mapping, animation time, mouse position and font policy. `paintComponent` wraps
 * each component's paint call in begin/end on a shared paint context. Layer and clip boundaries go
 * to the graphics object as BEGIN/END markers, but only when it implements
 * `GuiEffectBoundaryBridge`. Several nested scopes must be opened and closed in reverse order:
 * axis-aligned scales, affine and projective transforms, opacity overrides and LCD-unsafe depth.
 * `stateBalanced` reports whether all of them have been closed. Text measurement tries a
 * browser-engine layout first, then the native font, then a fixed per-character estimate.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.effects.GuiTransformOrigin;
import com.lannonia.api.gui.internal.GuiEffectBoundaryBridge;
import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.paint.GuiCornerRadii;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;

final class GuiRenderContext extends GuiRenderPaintContext {
    /**
     * Uses `GuiFontPolicy.RESOURCE_ONLY` as the font policy.
     */
    GuiRenderContext(
            GuiGraphicsExtractor graphics,
            GuiScreenSpace screenSpace,
            double animationTimeSeconds,
            GuiOverlayController overlays,
            float mouseX,
            float mouseY) {
        this(graphics, screenSpace, animationTimeSeconds, overlays, mouseX, mouseY, GuiFontPolicy.RESOURCE_ONLY);
    }

    GuiRenderContext(
            GuiGraphicsExtractor graphics,
            GuiScreenSpace screenSpace,
            double animationTimeSeconds,
            GuiOverlayController overlays,
            float mouseX,
            float mouseY,
            GuiFontPolicy fontPolicy) {
        this.graphics = graphics;
        this.screenSpace = screenSpace;
        // The client may be null, for example outside a running game; then `defaultFont` stays
        // null and the GUI scale falls back to 1.
        Minecraft client = Minecraft.getInstance();
        this.defaultFont = client == null ? null : client.font;
        // The window's GUI scale is clamped to at least 1, so a scale of 0.5 becomes 1.0.
        this.guiScale = client != null && client.getWindow() != null
                ? Math.max(1.0F, client.getWindow().getGuiScale())
                : 1.0F;
        // Throws NullPointerException for a null policy, unlike the other arguments, which may be
        // null.
        this.fontPolicy = Objects.requireNonNull(fontPolicy, "fontPolicy");
        this.animationTimeSeconds = animationTimeSeconds;
        this.overlays = overlays;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // Created last because `GuiPaintContext` receives this fully assigned context.
        this.paintContext = new GuiPaintContext(this);
    }

    /**
     * The finally block ensures `end` runs even when the component's paint throws, so the paint
     * context never stays bound to a failed component.
     */
    void paintComponent(GuiComponent<?> component) {
        paintContext.begin(component);
        try {
            component.paint(paintContext);
        } finally {
            paintContext.end();
        }
    }

    Font font() {
        return defaultFont;
    }

    float screenScale() {
        return screenSpace.scale();
    }

    double animationTimeSeconds() {
        return animationTimeSeconds;
    }

    /**
     * Runs at most once per context once the flag is set. If the backend refuses the current
     * screen, the flag is still set so later calls stop trying. If the bridge is missing or its
     * marker returns false, the flag stays false and later calls retry.
     */
    void markBackdropBoundary() {
        if (graphics == null || backdropBoundaryMarked) {
            return;
        }
        if (!GuiEffectBackend.canClaimBackdropBoundary(Minecraft.getInstance().screen)) {
            backdropBoundaryMarked = true;
            return;
        }
        if (graphics instanceof GuiEffectBoundaryBridge marker
                && marker.renderlib$markEffectBoundary()) {
            backdropBoundaryMarked = true;
            GuiEffectBackend.requestBackdropBoundary();
        }
    }

    /**
     * Returns 0 without graphics, and `endLayer` ignores that id. Otherwise it takes a new id from
     * `LAYER_BOUNDARY_IDS`, maps bounds and radii through the current design transform, and opens
     * a scissor for `ROUNDED_OVERFLOW`. Callers must pass the same id and kind to `endLayer`.
     */
    @Override
    long beginLayer(GuiLayerBoundary.Kind kind, GuiBox bounds, GuiCornerRadii radii,
            float opacity) {
        if (graphics == null) {
            return 0L;
        }
        long id = LAYER_BOUNDARY_IDS.incrementAndGet();
        markLayer(new GuiLayerBoundary(
                id, GuiLayerBoundary.Phase.BEGIN, kind, transformedRect(bounds),
                scaledRadii(radii), opacity, screenSpace.screenWidth(), screenSpace.screenHeight(),
                screenSpace.scale(), screenSpace.offsetX(), screenSpace.offsetY(), null));
        if (layerRequiresScissor(kind)) {
            pushScissor(bounds);
        }
        return id;
    }

    /**
     * The scissor is popped before the END marker, mirroring `beginLayer`, which marks first and
     * then pushes.
     */
    @Override
    void endLayer(long id, GuiLayerBoundary.Kind kind, GuiBox bounds, GuiCornerRadii radii,
            float opacity) {
        if (graphics == null || id == 0L) {
            return;
        }
        if (layerRequiresScissor(kind)) {
            popScissor();
        }
        markLayer(new GuiLayerBoundary(
                id, GuiLayerBoundary.Phase.END, kind, transformedRect(bounds),
                scaledRadii(radii), opacity, screenSpace.screenWidth(), screenSpace.screenHeight(),
                screenSpace.scale(), screenSpace.offsetX(), screenSpace.offsetY(), null));
    }

    /**
     * Unlike `beginLayer`, the bounds are used as given, with no design transform, zero radii,
     * full opacity and no scissor; the clip geometry travels inside the `Clip` record.
     */
    long beginClipLayer(GuiRect bounds, GuiClipPath path, GuiRect reference,
            GuiTransform.Projective visualTransform) {
        if (graphics == null) {
            return 0L;
        }
        long id = LAYER_BOUNDARY_IDS.incrementAndGet();
        markLayer(new GuiLayerBoundary(
                id, GuiLayerBoundary.Phase.BEGIN, GuiLayerBoundary.Kind.PATH_CLIP,
                bounds, GuiCornerRadii.ZERO, 1.0F, screenSpace.screenWidth(),
                screenSpace.screenHeight(), screenSpace.scale(), screenSpace.offsetX(),
                screenSpace.offsetY(), new GuiLayerBoundary.Clip(path, reference, visualTransform)));
        return id;
    }

    /**
     * Rebuilds the same `Clip` record for the END marker, so callers should pass the arguments
     * given to `beginClipLayer`.
     */
    void endClipLayer(
            long id,
            GuiRect bounds,
            GuiClipPath path,
            GuiRect reference,
            GuiTransform.Projective visualTransform) {
        if (graphics == null || id == 0L) {
            return;
        }
        markLayer(new GuiLayerBoundary(
                id, GuiLayerBoundary.Phase.END, GuiLayerBoundary.Kind.PATH_CLIP,
                bounds, GuiCornerRadii.ZERO, 1.0F, screenSpace.screenWidth(),
                screenSpace.screenHeight(), screenSpace.scale(), screenSpace.offsetX(),
                screenSpace.offsetY(), new GuiLayerBoundary.Clip(
                    path, reference, visualTransform)));
    }

    /**
     * Only rounded overflow layers open a scissor, so begin and end must agree on this check to
     * keep the scissor stack balanced.
     */
    static boolean layerRequiresScissor(GuiLayerBoundary.Kind kind) {
        return kind == GuiLayerBoundary.Kind.ROUNDED_OVERFLOW;
    }

    /**
     * Graphics objects without the bridge silently drop boundaries, although the ids were already
     * consumed.
     */
    void markLayer(GuiLayerBoundary boundary) {
        if (graphics instanceof GuiEffectBoundaryBridge bridge) {
            bridge.renderlib$markLayerBoundary(boundary);
        }
    }

    /**
     * Maps the box through the current design transform and returns it as a plain rectangle.
     */
    GuiRect transformedRect(GuiBox box) {
        GuiBox transformed = transformBox(box);
        return new GuiRect(
                transformed.x,
                transformed.y,
                transformed.width,
                transformed.height);
    }

    /**
     * Radii scale by the metric scales, which stay positive, rather than by the signed scale. With
     * `metricScaleX` 2, a top-left X radius of 4 becomes 8.
     */
    GuiCornerRadii scaledRadii(GuiCornerRadii radii) {
        GuiRenderCore.RenderTransform transform = currentTransform();
        return new GuiCornerRadii(
                radii.topLeftX() * transform.metricScaleX,
                radii.topLeftY() * transform.metricScaleY,
                radii.topRightX() * transform.metricScaleX,
                radii.topRightY() * transform.metricScaleY,
                radii.bottomRightX() * transform.metricScaleX,
                radii.bottomRightY() * transform.metricScaleY,
                radii.bottomLeftX() * transform.metricScaleX,
                radii.bottomLeftY() * transform.metricScaleY);
    }

    GuiOverlayController overlays() {
        return overlays;
    }

    float mouseX() {
        return mouseX;
    }

    float mouseY() {
        return mouseY;
    }

    /**
     * Scales about the origin point so that point stays fixed. From scale 1 and offset 0, with
     * origin 100 and scale 2, the new offset is 0 + 1*100*(1-2) = -100. The point 100 then maps to
     * 2*100-100 = 100. Metric scales use |scale|, so a flip still yields positive radii.
     */
    void pushScale(float originX, float originY, float scale) {
        GuiRenderCore.RenderTransform current = currentTransform();
        float nextScaleX = current.scaleX * scale;
        float nextScaleY = current.scaleY * scale;
        float nextOffsetX = current.offsetX + current.scaleX * originX * (1.0F - scale);
        float nextOffsetY = current.offsetY + current.scaleY * originY * (1.0F - scale);
        transformStack.push(new GuiRenderCore.RenderTransform(
                nextScaleX,
                nextScaleY,
                nextOffsetX,
                nextOffsetY,
                current.metricScaleX * Math.abs(scale),
                current.metricScaleY * Math.abs(scale),
                false));
    }

    /**
     * Resolves the transform to an affine matrix around the given reference box
     * and pushes it. Returns false when there is nothing to push.
     */
    boolean pushTransform(
            GuiBox reference,
            GuiTransform transform,
            GuiTransformOrigin origin) {
        // A false return means nothing was pushed, so the caller must not call `popTransform`.
        if (transform == null || transform.isNone()) {
            return false;
        }
        Optional<GuiTransform.Affine> resolved =
                transform.resolveAffine(
                        new GuiRect(
                                reference.x,
                                reference.y,
                                reference.width,
                                reference.height),
                        origin);
        if (resolved.isEmpty()) {
            return false;
        }
        return pushAffine(resolved.orElseThrow());
    }

    /**
     * Pushes only transforms that cannot be reduced to affine ones; affine results return false
     * and are left to `pushTransform`. A successful push also raises `lcdUnsafeDepth`, so it must
     * be paired with `popProjective`.
     */
    boolean pushProjective(
            GuiBox reference,
            GuiTransform transform,
            GuiTransformOrigin origin) {
        if (transform == null || transform.isNone()) {
            return false;
        }
        Optional<GuiTransform.Projective> resolved = transform.resolveProjective(
                        new GuiRect(
                                reference.x,
                                reference.y,
                                reference.width,
                                reference.height),
                        origin);
        if (resolved.isEmpty() || resolved.orElseThrow().asAffine().isPresent()) {
            return false;
        }
        GuiProjectiveRenderState.push(resolved.orElseThrow(), screenSpace);
        lcdUnsafeDepth++;
        return true;
    }

    void popProjective() {
        GuiProjectiveRenderState.pop();
        // Clamped at 0, so an extra pop cannot drive the depth negative.
        lcdUnsafeDepth = Math.max(0, lcdUnsafeDepth - 1);
    }

    void pushLcdUnsafe() {
        lcdUnsafeDepth++;
    }

    void popLcdUnsafe() {
        lcdUnsafeDepth = Math.max(0, lcdUnsafeDepth - 1);
    }

    /**
     * Opacity is clamped to [0, 1]; 1.4 becomes 1 and -0.2 becomes 0.
     */
    void pushOpacityOverride(GuiStyle style, float opacity) {
        opacityOverrides.push(new GuiRenderCore.OpacityOverride(
                Objects.requireNonNull(style, "style"),
                Math.max(0.0F, Math.min(1.0F, opacity))));
    }

    void popOpacityOverride(GuiStyle style) {
        GuiRenderCore.OpacityOverride override = opacityOverrides.peek();
        // Styles are compared by identity, and only the most recently pushed override may close;
        // any other order throws.
        if (override == null || override.style() != style) {
            throw new IllegalStateException(
                    "GUI opacity scopes must close in reverse order");
        }
        opacityOverrides.pop();
    }

    @Override
    float effectiveOpacity(GuiStyle style) {
        // Returns the first override in iteration order whose style is this exact instance;
        // otherwise it returns the style's own opacity.
        for (GuiRenderCore.OpacityOverride override : opacityOverrides) {
            if (override.style() == style) {
                return override.opacity();
            }
        }
        return style.opacity;
    }

    /**
     * Every stack and depth counter must be back at its empty state, which shows that each push
     * had a matching pop.
     */
    boolean stateBalanced() {
        return scissorStack.isEmpty()
                && exteriorPaintScopes.isEmpty()
                && transformStack.isEmpty()
                && opacityOverrides.isEmpty()
                && lcdUnsafeDepth == 0;
    }

    boolean pushAffine(GuiTransform.Affine local) {
        if (local == null) {
            return false;
        }
        GuiRenderCore.RenderTransform current = currentTransform();
        // With b and c near zero the transform is only scale plus translation, so it folds into
        // scale and offset without touching the pose. With current scale 2 and offset 10, a=3 and
        // tx=5 give scale 6 and offset 2*5+10 = 20.
        if (Math.abs(local.b()) <= 0.00001F && Math.abs(local.c()) <= 0.00001F) {
            transformStack.push(new GuiRenderCore.RenderTransform(
                    current.scaleX * local.a(),
                    current.scaleY * local.d(),
                    current.scaleX * local.tx() + current.offsetX,
                    current.scaleY * local.ty() + current.offsetY,
                    current.metricScaleX * Math.abs(local.a()),
                    current.metricScaleY * Math.abs(local.d()),
                    false));
            return true;
        }
        // Rotation or skew: conjugate the local transform by the current design
        // transform and then by the viewport to get a screen-space delta, which
        // is multiplied into the pose stack.
        GuiTransform.Affine parent = new GuiTransform.Affine(
                current.scaleX,
                0.0F,
                0.0F,
                current.scaleY,
                current.offsetX,
                current.offsetY);
        // Conjugating by the parent turns the local matrix into a delta in design coordinates,
        // applied around the parent's mapping.
        GuiTransform.Affine designDelta = parent.multiply(local).multiply(parent.inverse());
        float viewportScale = screenSpace.scale();
        GuiTransform.Affine viewport = new GuiTransform.Affine(
                viewportScale,
                0.0F,
                0.0F,
                viewportScale,
                screenSpace.offsetX(),
                screenSpace.offsetY());
        // A second conjugation by the viewport (scale plus screen offset) turns that design delta
        // into the screen-space matrix multiplied into the pose.
        GuiTransform.Affine screenDelta = viewport.multiply(designDelta).multiply(viewport.inverse());
        // Without graphics no matrix is pushed, and the entry records that so `popTransform` won't
        // pop one.
        boolean poseApplied = graphics != null;
        if (poseApplied) {
            Matrix3x2f matrix = new Matrix3x2f().set(
                    screenDelta.a(),
                    screenDelta.b(),
                    screenDelta.c(),
                    screenDelta.d(),
                    screenDelta.tx(),
                    screenDelta.ty());
            graphics.pose().pushMatrix();
            graphics.pose().mul(matrix);
        }
        // Keeps the parent's scale and offset because the rotation lives in the pose. Metric
        // scales grow by the column lengths: a 90° rotation (a=0, b=1) gives hypot 1 and leaves
        // them unchanged.
        transformStack.push(new GuiRenderCore.RenderTransform(
                current.scaleX,
                current.scaleY,
                current.offsetX,
                current.offsetY,
                current.metricScaleX * (float) Math.hypot(local.a(), local.b()),
                current.metricScaleY * (float) Math.hypot(local.c(), local.d()),
                poseApplied));
        return true;
    }

    /**
     * Pops the pose matrix only when this entry pushed one, so axis-aligned entries never
     * unbalance the pose stack.
     */
    void popTransform() {
        if (transformStack.isEmpty()) {
            return;
        }

        GuiRenderCore.RenderTransform transform = transformStack.pop();
        if (transform.poseApplied && graphics != null) {
            graphics.pose().popMatrix();
        }
    }

    float measureTextWidth(Component text, GuiFont guiFont, float textScalePixels) {
        // Builds a default style with only the text scale set, so letter spacing and other fields
        // take their defaults.
        GuiStyle style = new GuiStyle();
        style.textScalePixels = textScalePixels;
        return measureTextWidth(text, guiFont, style);
    }

    float measureTextWidth(Component text, GuiFont guiFont, GuiStyle style) {
        GuiTextLayout browserLayout = browserLayout(text, guiFont, style, 0.0F);
        if (browserLayout != null) {
            return browserLayout.metrics().width();
        }
        float textScalePixels = style.textScalePixels;
        GuiFontManager.NativeFont resolved = resolvedFont(guiFont, textScalePixels);
        Font font = resolved.font();
        if (font == null) {
            // Without a font, the width is estimated at 0.55 of the pixel size per character; 10
            // characters at 8 px give 44.
            return text.getString().length() * (textScalePixels * 0.55F);
        }
        // Measures after applying the effective font, then adds the letter-spacing width of the
        // visual-order text to the scaled base width.
        Component styled = effectiveFont(guiFont).apply(text);
        float baseWidth = font.width(styled);
        return baseWidth * textScale(resolved, textScalePixels)
                + spacingWidth(styled.getVisualOrderText(), style.letterSpacing);
    }

    float measureWrappedTextWidth(Component text, GuiFont guiFont, float textScalePixels, float maxWidth) {
        GuiStyle style = new GuiStyle();
        style.textScalePixels = textScalePixels;
        return measureWrappedTextWidth(text, guiFont, style, maxWidth);
    }

    float measureWrappedTextWidth(Component text, GuiFont guiFont, GuiStyle style, float maxWidth) {
        GuiTextLayout browserLayout = browserLayout(text, guiFont, style, maxWidth);
        if (browserLayout != null) {
            return browserLayout.metrics().width();
        }
        float textScalePixels = style.textScalePixels;
        GuiFontManager.NativeFont resolved = resolvedFont(guiFont, textScalePixels);
        Font font = resolved.font();
        if (font == null) {
            // Without a font, it falls back to the unwrapped estimate, so the result can exceed
            // `maxWidth`.
            return measureTextWidth(text, guiFont, textScalePixels);
        }
        List<FormattedCharSequence> lines = wrapText(resolved, text, guiFont, textScalePixels, maxWidth);
        float maxLineWidth = 0.0F;
        // The wrapped width is that of the widest line, each line scaled and given its own letter
        // spacing.
        for (FormattedCharSequence line : lines) {
            maxLineWidth = Math.max(maxLineWidth,
                    font.width(line) * textScale(resolved, textScalePixels)
                            + spacingWidth(line, style.letterSpacing));
        }
        return maxLineWidth;
    }

    float measureTextHeight(GuiFont guiFont, float textScalePixels) {
        return lineHeight(resolvedFont(guiFont, textScalePixels), textScalePixels);
    }

    float measureTextHeight(GuiFont guiFont, GuiStyle style) {
        // Uses the browser engine only when the effective font asks for it and the engine is
        // available; the height is font size times the style's line height.
        if (effectiveFont(guiFont).usesBrowserEngine() && GuiTextEngine.available()) {
            GuiTextStyle browserStyle = browserStyle(effectiveFont(guiFont), style);
            return browserStyle.fontSize() * browserStyle.lineHeight();
        }
        return lineHeight(resolvedFont(guiFont, style.textScalePixels), style.textScalePixels)
                * style.lineHeightMultiplier;
    }

    float measureTextHeight(float textScalePixels) {
        return measureTextHeight(GuiFont.DEFAULT, textScalePixels);
    }

    /**
     * Has no browser-layout branch and no line-height multiplier: 3 wrapped lines at line height 9
     * give 27.
     */
    float measureWrappedTextHeight(Component text, GuiFont guiFont, float textScalePixels, float maxWidth) {
        GuiFontManager.NativeFont resolved = resolvedFont(guiFont, textScalePixels);
        return wrapText(resolved, text, guiFont, textScalePixels, maxWidth).size()
                * lineHeight(resolved, textScalePixels);
    }

    float measureWrappedTextHeight(Component text, GuiFont guiFont, GuiStyle style, float maxWidth) {
        GuiTextLayout browserLayout = browserLayout(text, guiFont, style, maxWidth);
        if (browserLayout != null) {
            return browserLayout.metrics().height();
        }
        GuiFontManager.NativeFont resolved = resolvedFont(guiFont, style.textScalePixels);
        // Same as the float overload but multiplied by the style's line-height multiplier, so 3
        // lines at 9 with 1.5 give 40.5.
        return wrapText(resolved, text, guiFont, style.textScalePixels, maxWidth).size()
                * lineHeight(resolved, style.textScalePixels) * style.lineHeightMultiplier;
    }

    /**
     * Size comes from the resolved asset, so an asset that resolves differently changes the
     * measured size.
     */
    float measureAssetWidth(GuiAssetSource source) {
        return GuiAssetManager.resolve(source).width();
    }

    float measureAssetHeight(GuiAssetSource source) {
        return GuiAssetManager.resolve(source).height();
    }

    void renderBox(GuiBox box, GuiStyle style) {
        renderBox(box, box, style);
    }

    void renderBox(GuiBox box, GuiBox contentBox, GuiStyle style) {
        if (graphics == null) {
            return;
        }
        float opacity = effectiveOpacity(style);
        // The single rounded pass draws the transformed box inside the current top scissor. It is
        // used only when nothing needs layered drawing; otherwise the layered path gets both boxes
        // and the opacity resolved above.
        if (usesCombinedRoundedBoxPass(style)) {
            RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(),
                    transformBox(box), style, animationTimeSeconds, paintScaleX(), false, opacity);
            return;
        }
        renderLayeredBox(box, contentBox, style, opacity);
    }

    /**
     * Any background layer, border, outline, shadow or animated border forces the layered path.
     */
    static boolean usesCombinedRoundedBoxPass(GuiStyle style) {
        return style.backgroundLayers.isEmpty()
                && style.border == null
                && style.outline == null
                && style.shadows.isEmpty()
                && style.animatedBorder == null;
    }

}
