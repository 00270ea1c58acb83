/*
 * Runs one GUI render pass: it holds the graphics target, screen mapping, font, mouse position and
 * animation time, paints components through a paint context, and emits layer boundary markers when
 * the graphics object implements the effect boundary bridge. Transform, scissor, opacity and
 * LCD-unsafe state are kept in stacks or a counter that callers push and pop in matched pairs, and
 * stateBalanced reports whether all of them have been unwound. Axis-aligned transforms are folded
 * into a scale-and-offset record, while rotations and skews are multiplied into the graphics pose
 * matrix. Text measurement tries a browser-engine layout first, then the native font, then a
 * character-count estimate.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilterChain;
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

/**
 * The measure and input contexts below are built from field initializers, which run before the
 * constructor body assigns graphics, screenSpace and the rest, so those objects receive this
 * instance while its fields are still unset.
 */
final class GuiRenderContext extends GuiRenderPaintContext {
    final GuiMeasureContext measureContext = new GuiMeasureContext(this);
    final GuiInputContext inputContext = new GuiInputContext(this);

    GuiRenderContext(
            GuiGraphicsExtractor graphics,
            GuiScreenSpace screenSpace,
            double animationTimeSeconds,
            GuiOverlayController overlays,
            float mouseX,
            float mouseY
    ) {
        // Defaults the font policy to RESOURCE_ONLY for callers that do not pick one.
        this(graphics, screenSpace, animationTimeSeconds, overlays, mouseX, mouseY, GuiFontPolicy.RESOURCE_ONLY);
    }

    GuiRenderContext(
            GuiGraphicsExtractor graphics,
            GuiScreenSpace screenSpace,
            double animationTimeSeconds,
            GuiOverlayController overlays,
            float mouseX,
            float mouseY,
            GuiFontPolicy fontPolicy
    ) {
        this.graphics = graphics;
        this.screenSpace = screenSpace;
        // Tolerates a missing client or window: the font stays null and the GUI scale falls back
        // to 1. A real scale below 1 is raised to 1, so 0.5 becomes 1.
        Minecraft client = Minecraft.getInstance();
        this.defaultFont = client == null ? null : client.font;
        this.guiScale = client == null || client.getWindow() == null
                ? 1f
                : Math.max(1f, client.getWindow().getGuiScale());
        // A null policy fails here with a NullPointerException naming "fontPolicy".
        this.fontPolicy = Objects.requireNonNull(fontPolicy, "fontPolicy");
        this.animationTimeSeconds = animationTimeSeconds;
        this.overlays = overlays;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // Created last so the paint context sees every field already assigned.
        this.paintContext = new GuiPaintContext(this);
    }

    /**
     * Brackets each component's paint in begin/end; the finally block closes the scope even if
     * paint throws, so one component's paint state does not carry over to the next.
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
     * Runs at most once per context once the flag is set. If the bridge is absent or refuses the
     * mark, the flag stays false and a later call tries again.
     */
    void markBackdropBoundary() {
        if (graphics == null || backdropBoundaryMarked) return;
        if (!GuiEffectBackend.canClaimBackdropBoundary(Minecraft.getInstance().screen)) {
            // The boundary cannot be claimed for this screen; mark it anyway so it is not retried.
            backdropBoundaryMarked = true;
            return;
        }
        if (graphics instanceof GuiEffectBoundaryBridge boundary
                && boundary.renderlib$markEffectBoundary()) {
            backdropBoundaryMarked = true;
            GuiEffectBackend.requestBackdropBoundary();
        }
    }

    /**
     * Returns 0 without graphics; 0 is the id the end methods ignore. Bounds pass through the
     * current transform and radii through the metric scale, and the scissor is pushed after the
     * BEGIN marker so endLayer can pop it before writing END.
     */
    @Override
    long beginLayer(
            GuiLayerBoundary.Kind kind,
            GuiBox bounds,
            GuiCornerRadii radii,
            float opacity
    ) {
        if (graphics == null) return 0L;
        long id = LAYER_BOUNDARY_IDS.incrementAndGet();
        markLayer(new GuiLayerBoundary(
                id,
                GuiLayerBoundary.Phase.BEGIN,
                kind,
                transformedRect(bounds),
                scaledRadii(radii),
                opacity,
                screenSpace.screenWidth(),
                screenSpace.screenHeight(),
                screenSpace.scale(),
                screenSpace.offsetX(),
                screenSpace.offsetY(),
                null));
        if (layerRequiresScissor(kind)) pushScissor(bounds);
        return id;
    }

    /**
     * Unlike beginLayer, the rectangle is used as given without the current transform, with zero
     * radii and the ISOLATED_GROUP kind.
     */
    long beginVisualGroup(GuiRect bounds, float opacity) {
        if (graphics == null) return 0L;
        long id = LAYER_BOUNDARY_IDS.incrementAndGet();
        markVisualGroup(id, GuiLayerBoundary.Phase.BEGIN, bounds, opacity);
        return id;
    }

    /**
     * Ignores id 0, the value returned when no graphics target existed at begin.
     */
    void endVisualGroup(long id, GuiRect bounds, float opacity) {
        if (graphics == null || id == 0L) return;
        markVisualGroup(id, GuiLayerBoundary.Phase.END, bounds, opacity);
    }

    /**
     * Shared by both phases so BEGIN and END carry identical kind, radii and screen metrics.
     */
    private void markVisualGroup(
            long id,
            GuiLayerBoundary.Phase phase,
            GuiRect bounds,
            float opacity) {
        markLayer(new GuiLayerBoundary(
                id,
                phase,
                GuiLayerBoundary.Kind.ISOLATED_GROUP,
                bounds,
                GuiCornerRadii.ZERO,
                opacity,
                screenSpace.screenWidth(),
                screenSpace.screenHeight(),
                screenSpace.scale(),
                screenSpace.offsetX(),
                screenSpace.offsetY(),
                null));
    }

    /**
     * Mirrors beginLayer in reverse: the scissor is popped first, then the END marker is written
     * with the same id.
     */
    @Override
    void endLayer(
            long id,
            GuiLayerBoundary.Kind kind,
            GuiBox bounds,
            GuiCornerRadii radii,
            float opacity
    ) {
        if (graphics == null || id == 0L) return;
        if (layerRequiresScissor(kind)) popScissor();
        markLayer(new GuiLayerBoundary(
                id,
                GuiLayerBoundary.Phase.END,
                kind,
                transformedRect(bounds),
                scaledRadii(radii),
                opacity,
                screenSpace.screenWidth(),
                screenSpace.screenHeight(),
                screenSpace.scale(),
                screenSpace.offsetX(),
                screenSpace.offsetY(),
                null));
    }

    /**
     * Path clips use full opacity and untransformed bounds; the Clip record carries the path, its
     * reference rectangle and the visual transform for the consumer of the marker.
     */
    long beginClipLayer(
            GuiRect bounds,
            GuiClipPath path,
            GuiRect reference,
            GuiTransform.Projective visualTransform
    ) {
        if (graphics == null) return 0L;
        long id = LAYER_BOUNDARY_IDS.incrementAndGet();
        markLayer(new GuiLayerBoundary(
                id,
                GuiLayerBoundary.Phase.BEGIN,
                GuiLayerBoundary.Kind.PATH_CLIP,
                bounds,
                GuiCornerRadii.ZERO,
                1f,
                screenSpace.screenWidth(),
                screenSpace.screenHeight(),
                screenSpace.scale(),
                screenSpace.offsetX(),
                screenSpace.offsetY(),
                new GuiLayerBoundary.Clip(path, reference, visualTransform)));
        return id;
    }

    /**
     * Returns 0 without graphics so endEffectLayer skips the matching END.
     */
    long beginEffectLayer(GuiRect bounds, GuiLayerBoundary.Effects effects) {
        if (graphics == null) return 0L;
        long id = LAYER_BOUNDARY_IDS.incrementAndGet();
        markEffectLayer(id, GuiLayerBoundary.Phase.BEGIN, bounds, effects);
        return id;
    }

    /**
     * Writes only a BEGIN marker under a fresh id that is not returned, so no END follows from
     * this method. The filters go in the first Effects slot with an empty list in the second.
     */
    void markBackdropEffect(GuiRect bounds, GuiFilterChain filters, GuiLayerBoundary.Clip clip) {
        if (graphics == null) return;
        markLayer(new GuiLayerBoundary(
                LAYER_BOUNDARY_IDS.incrementAndGet(),
                GuiLayerBoundary.Phase.BEGIN,
                GuiLayerBoundary.Kind.BACKDROP_FILTER,
                bounds,
                GuiCornerRadii.ZERO,
                1f,
                screenSpace.screenWidth(),
                screenSpace.screenHeight(),
                screenSpace.scale(),
                screenSpace.offsetX(),
                screenSpace.offsetY(),
                clip,
                new GuiLayerBoundary.Effects(filters, java.util.List.of())));
    }

    /**
     * Id 0 means the BEGIN was never written, so nothing is marked.
     */
    void endEffectLayer(long id, GuiRect bounds, GuiLayerBoundary.Effects effects) {
        if (graphics == null || id == 0L) return;
        markEffectLayer(id, GuiLayerBoundary.Phase.END, bounds, effects);
    }

    private void markEffectLayer(
            long id,
            GuiLayerBoundary.Phase phase,
            GuiRect bounds,
            GuiLayerBoundary.Effects effects) {
        markLayer(new GuiLayerBoundary(
                id,
                phase,
                GuiLayerBoundary.Kind.FOREGROUND_EFFECT,
                bounds,
                GuiCornerRadii.ZERO,
                1f,
                screenSpace.screenWidth(),
                screenSpace.screenHeight(),
                screenSpace.scale(),
                screenSpace.offsetX(),
                screenSpace.offsetY(),
                null,
                effects));
    }

    /**
     * The END marker rebuilds its Clip from this method's own arguments, not from the values given
     * at begin.
     */
    void endClipLayer(
            long id,
            GuiRect bounds,
            GuiClipPath path,
            GuiRect reference,
            GuiTransform.Projective visualTransform
    ) {
        if (graphics == null || id == 0L) return;
        markLayer(new GuiLayerBoundary(
                id,
                GuiLayerBoundary.Phase.END,
                GuiLayerBoundary.Kind.PATH_CLIP,
                bounds,
                GuiCornerRadii.ZERO,
                1f,
                screenSpace.screenWidth(),
                screenSpace.screenHeight(),
                screenSpace.scale(),
                screenSpace.offsetX(),
                screenSpace.offsetY(),
                new GuiLayerBoundary.Clip(path, reference, visualTransform)));
    }

    /**
     * Used by both beginLayer and endLayer, so the scissor push and pop stay paired for the same
     * kind.
     */
    static boolean layerRequiresScissor(GuiLayerBoundary.Kind kind) {
        // Only rounded overflow layers also scissor to their bounds.
        return kind == GuiLayerBoundary.Kind.ROUNDED_OVERFLOW;
    }

    /**
     * Markers go out only through the bridge interface; any other graphics object drops them
     * silently.
     */
    void markLayer(GuiLayerBoundary boundary) {
        if (graphics instanceof GuiEffectBoundaryBridge bridge) {
            bridge.renderlib$markLayerBoundary(boundary);
        }
    }

    /**
     * Maps the box through the current scale and offset, then copies it into an immutable
     * rectangle.
     */
    GuiRect transformedRect(GuiBox box) {
        GuiBox transformed = transformBox(box);
        return new GuiRect(transformed.x, transformed.y, transformed.width, transformed.height);
    }

    /**
     * Each radius component is scaled by the metric scale of its axis: a 4-unit top-left X radius
     * under metricScaleX 2 becomes 8.
     */
    GuiCornerRadii scaledRadii(GuiCornerRadii radii) {
        RenderTransform transform = currentTransform();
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
     * Scales about a fixed origin. From identity with origin 100 and scale 0.5, the result is
     * scale 0.5 with offset 50, so 100 still maps to 100. Metric scale takes the absolute value,
     * so a mirrored scale never yields negative radii.
     */
    void pushScale(float originX, float originY, float scale) {
        RenderTransform current = currentTransform();
        float nextScaleX = current.scaleX * scale;
        float nextScaleY = current.scaleY * scale;
        float nextOffsetX = current.offsetX + current.scaleX * originX * (1.0f - scale);
        float nextOffsetY = current.offsetY + current.scaleY * originY * (1.0f - scale);
        transformStack.push(new RenderTransform(
                nextScaleX,
                nextScaleY,
                nextOffsetX,
                nextOffsetY,
                current.metricScaleX * Math.abs(scale),
                current.metricScaleY * Math.abs(scale),
                false));
    }

    /**
     * Returns false and pushes nothing for null, none or unresolvable transforms, so a pop after
     * false would remove an enclosing entry.
     */
    boolean pushTransform(GuiBox reference, GuiTransform transform, GuiTransformOrigin origin) {
        if (transform == null || transform.isNone()) return false;
        Optional<GuiTransform.Affine> resolved = transform.resolveAffine(new GuiRect(
                reference.x, reference.y, reference.width, reference.height), origin);
        if (resolved.isEmpty()) return false;
        return pushAffine(resolved.orElseThrow());
    }

    /**
     * Handles only truly projective transforms. Those with an affine form return false here and go
     * through pushTransform. A successful push also raises the LCD-unsafe depth, which
     * popProjective lowers again.
     */
    boolean pushProjective(GuiBox reference, GuiTransform transform, GuiTransformOrigin origin) {
        if (transform == null || transform.isNone()) return false;
        Optional<GuiTransform.Projective> resolved = transform.resolveProjective(new GuiRect(
                reference.x, reference.y, reference.width, reference.height), origin);
        if (resolved.isEmpty() || resolved.orElseThrow().asAffine().isPresent()) return false;
        GuiProjectiveRenderState.push(resolved.orElseThrow(), screenSpace);
        lcdUnsafeDepth++;
        return true;
    }

    void popProjective() {
        GuiProjectiveRenderState.pop();
        // Clamped at zero so an extra pop cannot drive the depth negative.
        lcdUnsafeDepth = Math.max(0, lcdUnsafeDepth - 1);
    }

    /**
     * Same counter the projective scopes use, so nested scopes of both kinds add together.
     */
    void pushLcdUnsafe() {
        lcdUnsafeDepth++;
    }

    void popLcdUnsafe() {
        lcdUnsafeDepth = Math.max(0, lcdUnsafeDepth - 1);
    }

    /**
     * Opacity is clamped to 0..1, and the style is matched later by identity, not equality.
     */
    void pushOpacityOverride(GuiStyle style, float opacity) {
        opacityOverrides.push(new OpacityOverride(
                Objects.requireNonNull(style, "style"),
                Math.max(0f, Math.min(1f, opacity))));
    }

    /**
     * Scopes must close strictly last-in first-out. Closing with a different style instance, or
     * with nothing open, throws.
     */
    void popOpacityOverride(GuiStyle style) {
        OpacityOverride override = opacityOverrides.peek();
        if (override == null || override.style() != style) {
            throw new IllegalStateException("GUI opacity scopes must close in reverse order");
        }
        opacityOverrides.pop();
    }

    /**
     * Multiplies authored and self-paint opacity: an override of 0.5 inside a self-paint scope of
     * 0.8 gives 0.4.
     */
    @Override
    float effectiveOpacity(GuiStyle style) {
        return authoredOpacity(style) * selfPaintOpacity();
    }

    /**
     * The first override found for this exact style instance wins; without one, the style's own
     * opacity applies.
     */
    float authoredOpacity(GuiStyle style) {
        for (OpacityOverride override : opacityOverrides) {
            if (override.style() == style) return override.opacity();
        }
        return style.opacity;
    }

    /**
     * Clamped to 0..1, so 1.5 is stored as 1.
     */
    void pushSelfPaintOpacity(float opacity) {
        selfPaintOpacities.push(Math.max(0f, Math.min(1f, opacity)));
    }

    void popSelfPaintOpacity() {
        if (selfPaintOpacities.isEmpty()) {
            throw new IllegalStateException("No active GUI self-paint opacity scope");
        }
        selfPaintOpacities.pop();
    }

    /**
     * True only when every scoped stack is empty and the LCD-unsafe depth is zero, which shows
     * that all pushes were matched by pops.
     */
    boolean stateBalanced() {
        return scissorStack.isEmpty()
                && exteriorPaintScopes.isEmpty()
                && transformStack.isEmpty()
                && opacityOverrides.isEmpty()
                && selfPaintOpacities.isEmpty()
                && lcdUnsafeDepth == 0;
    }

    /**
     * When b and c are within 1e-5 of zero, the transform is folded into scale and offset: from
     * scale 2 and offset 10, a local a of 1.5 and tx of 4 gives scale 3 and offset 18. Otherwise
     * the local matrix is conjugated by the parent mapping and then by the viewport to get a
     * screen-space delta for the pose. Metric scale uses column lengths, so a 90-degree rotation
     * (a=0, b=1, c=-1, d=0) leaves it unchanged.
     */
    boolean pushAffine(GuiTransform.Affine local) {
        if (local == null) return false;
        RenderTransform current = currentTransform();
        if (Math.abs(local.b()) <= 1e-5f && Math.abs(local.c()) <= 1e-5f) {
            transformStack.push(new RenderTransform(
                    current.scaleX * local.a(),
                    current.scaleY * local.d(),
                    current.scaleX * local.tx() + current.offsetX,
                    current.scaleY * local.ty() + current.offsetY,
                    current.metricScaleX * Math.abs(local.a()),
                    current.metricScaleY * Math.abs(local.d()),
                    false));
            return true;
        }
        GuiTransform.Affine parent = new GuiTransform.Affine(
                current.scaleX, 0f, 0f, current.scaleY, current.offsetX, current.offsetY);
        GuiTransform.Affine designDelta = parent.multiply(local).multiply(parent.inverse());
        float viewportScale = screenSpace.scale();
        GuiTransform.Affine viewport = new GuiTransform.Affine(
                viewportScale, 0f, 0f, viewportScale,
                screenSpace.offsetX(), screenSpace.offsetY());
        GuiTransform.Affine screenDelta = viewport.multiply(designDelta).multiply(viewport.inverse());
        // Records whether a pose matrix was pushed so popTransform pops it only in that case.
        // Without graphics, the entry is still pushed to keep the stack balanced.
        boolean poseApplied = graphics != null;
        if (poseApplied) {
            Matrix3x2f matrix = new Matrix3x2f().set(
                    screenDelta.a(), screenDelta.b(), screenDelta.c(),
                    screenDelta.d(), screenDelta.tx(), screenDelta.ty());
            graphics.pose().pushMatrix();
            graphics.pose().mul(matrix);
        }
        transformStack.push(new RenderTransform(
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
     * A no-op on an empty stack. A pose matrix is popped only for entries that pushed one.
     */
    void popTransform() {
        if (!transformStack.isEmpty()) {
            RenderTransform transform = transformStack.pop();
            if (transform.poseApplied && graphics != null) graphics.pose().popMatrix();
        }
    }

    /**
     * Wraps the scale in a fresh default style, so letter spacing and line height take their
     * default values.
     */
    float measureTextWidth(Component text, GuiFont guiFont, float textScalePixels) {
        GuiStyle style = new GuiStyle();
        style.textScalePixels = textScalePixels;
        return measureTextWidth(text, guiFont, style);
    }

    /**
     * Uses the browser layout when one is produced, with 0 as the width limit. With no native
     * font, it estimates 0.55 of the scale per character: 10 characters at 8 pixels give 44.
     * Otherwise the font width is scaled and the letter-spacing width is added.
     */
    float measureTextWidth(Component text, GuiFont guiFont, GuiStyle style) {
        GuiTextLayout browserLayout = browserLayout(text, guiFont, style, 0f);
        if (browserLayout != null) return browserLayout.metrics().width();
        float textScalePixels = style.textScalePixels;
        GuiFontManager.NativeFont resolved = resolvedFont(guiFont, textScalePixels);
        Font font = resolved.font();
        if (font == null) return text.getString().length() * (textScalePixels * 0.55f);
        Component styled = effectiveFont(guiFont).apply(text);
        float baseWidth = font.width(styled);
        return baseWidth * textScale(resolved, textScalePixels)
                + spacingWidth(styled.getVisualOrderText(), style.letterSpacing);
    }

    float measureWrappedTextWidth(
            Component text, GuiFont guiFont, float textScalePixels, float maxWidth) {
        GuiStyle style = new GuiStyle();
        style.textScalePixels = textScalePixels;
        return measureWrappedTextWidth(text, guiFont, style, maxWidth);
    }

    /**
     * Returns the widest wrapped line, each line scaled and with letter spacing added. With no
     * native font, it falls back to the unwrapped estimate through a fresh style, which drops this
     * style's letter spacing.
     */
    float measureWrappedTextWidth(Component text, GuiFont guiFont, GuiStyle style, float maxWidth) {
        GuiTextLayout browserLayout = browserLayout(text, guiFont, style, maxWidth);
        if (browserLayout != null) return browserLayout.metrics().width();
        float textScalePixels = style.textScalePixels;
        GuiFontManager.NativeFont resolved = resolvedFont(guiFont, textScalePixels);
        Font font = resolved.font();
        if (font == null) return measureTextWidth(text, guiFont, textScalePixels);
        List<FormattedCharSequence> lines =
                wrapText(resolved, text, guiFont, textScalePixels, maxWidth);
        float maxLineWidth = 0f;
        for (FormattedCharSequence line : lines) {
            maxLineWidth = Math.max(
                    maxLineWidth,
                    font.width(line) * textScale(resolved, textScalePixels)
                            + spacingWidth(line, style.letterSpacing));
        }
        return maxLineWidth;
    }

    float measureTextHeight(GuiFont guiFont, float textScalePixels) {
        return lineHeight(resolvedFont(guiFont, textScalePixels), textScalePixels);
    }

    /**
     * On the browser path the height is font size times line height, so 16 at 1.25 gives 20.
     * Otherwise the native line height is multiplied by the style's line-height multiplier.
     */
    float measureTextHeight(GuiFont guiFont, GuiStyle style) {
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
     * This overload has no browser path and no line-height multiplier: it is the wrapped line
     * count times the native line height.
     */
    float measureWrappedTextHeight(
            Component text, GuiFont guiFont, float textScalePixels, float maxWidth) {
        GuiFontManager.NativeFont resolved = resolvedFont(guiFont, textScalePixels);
        return wrapText(resolved, text, guiFont, textScalePixels, maxWidth).size()
                * lineHeight(resolved, textScalePixels);
    }

    /**
     * The browser layout height wins when available. Otherwise 3 wrapped lines with a line height
     * of 9 and a multiplier of 1.2 give 32.4.
     */
    float measureWrappedTextHeight(
            Component text, GuiFont guiFont, GuiStyle style, float maxWidth) {
        GuiTextLayout browserLayout = browserLayout(text, guiFont, style, maxWidth);
        if (browserLayout != null) return browserLayout.metrics().height();
        GuiFontManager.NativeFont resolved = resolvedFont(guiFont, style.textScalePixels);
        return wrapText(resolved, text, guiFont, style.textScalePixels, maxWidth).size()
                * lineHeight(resolved, style.textScalePixels) * style.lineHeightMultiplier;
    }

    /**
     * Reports the intrinsic width of the asset the manager resolves for this source.
     */
    float measureAssetWidth(GuiAssetSource source) {
        return GuiAssetManager.resolve(source).width();
    }

    float measureAssetHeight(GuiAssetSource source) {
        return GuiAssetManager.resolve(source).height();
    }

    /**
     * Uses the border box as its own content box.
     */
    void renderBox(GuiBox box, GuiStyle style) {
        renderBox(box, box, style);
    }

    /**
     * Draws nothing without graphics. Plain styles take one rounded pass with the current top
     * scissor and the transformed box; anything with layers, borders, outlines, shadows or an
     * animated border takes the layered path.
     */
    void renderBox(GuiBox box, GuiBox contentBox, GuiStyle style) {
        if (graphics == null) return;
        float opacity = effectiveOpacity(style);
        if (usesCombinedRoundedBoxPass(style)) {
            RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(), transformBox(box),
                    style, animationTimeSeconds, paintScaleX(), false, opacity);
        } else {
            renderLayeredBox(box, contentBox, style, opacity);
        }
    }

    /**
     * True only when none of the decorations that need separate passes are set.
     */
    static boolean usesCombinedRoundedBoxPass(GuiStyle style) {
        return style.backgroundLayers.isEmpty()
                && style.border == null
                && style.outline == null
                && style.shadows.isEmpty()
                && style.animatedBorder == null;
    }
}
