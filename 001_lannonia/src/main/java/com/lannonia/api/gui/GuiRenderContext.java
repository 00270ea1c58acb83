/*
 * Turns component paint requests, given in design coordinates, into draw calls on a Minecraft
 * GuiGraphicsExtractor: boxes with shadows, backgrounds, borders and outlines, text, images,
 * software cursors and entity or skin previews. Design coordinates first pass through a stack of
 * RenderTransform entries. Axis-aligned steps are folded into a scale and offset, while rotated or
 * skewed ones multiply the graphics pose; screenSpace then maps the result to screen pixels.
 * Scissors, transforms, projective states, LCD-unsafe sections and exterior paint scopes are all
 * push/pop pairs that callers must unwind in reverse order. Most draw paths return early when
 * graphics is null, so the same object can also serve text and asset measurement.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.effects.GuiTransformOrigin;
import com.lannonia.api.gui.internal.GuiEffectBoundaryBridge;
import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.paint.GuiBackgroundAttachment;
import com.lannonia.api.gui.paint.GuiBackgroundBox;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBackgroundPosition;
import com.lannonia.api.gui.paint.GuiBackgroundRepeat;
import com.lannonia.api.gui.paint.GuiBackgroundSize;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderSide;
import com.lannonia.api.gui.paint.GuiBorderStyle;
import com.lannonia.api.gui.paint.GuiBoxShadow;
import com.lannonia.api.gui.paint.GuiCornerRadii;
import com.lannonia.api.gui.paint.GuiImage;
import com.lannonia.api.gui.paint.GuiMeshGradient;
import com.lannonia.api.gui.paint.GuiPaintCommand;
import com.lannonia.api.gui.paint.GuiPaintWorkletContext;
import com.lannonia.api.gui.paint.GuiSoftwareCursor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Mouse position, animation time and GUI scale are captured once at construction, so one instance
 * describes a single moment; paintComponent is the entry point that hands each component a
 * GuiPaintContext bound back to this object.
 */
final class GuiRenderContext {
    private static final float DEFAULT_LINE_HEIGHT = 9.0f;
    /**
     * Shared by all instances; incrementAndGet starts at 1, which lets 0 act as the "no layer
     * opened" id that endLayer ignores.
     */
    private static final AtomicLong LAYER_BOUNDARY_IDS = new AtomicLong();
    /**
     * Static cache of the two player models together with the model set they were baked from;
     * playerModel rebuilds both when the client's model set object changes.
     */
    private static EntityModelSet playerModelLoader;
    private static PlayerModel widePlayerModel;
    private static PlayerModel slimPlayerModel;
    private final GuiGraphicsExtractor graphics;
    private final GuiScreenSpace screenSpace;
    private final Font defaultFont;
    /**
     * Window GUI scale clamped to at least 1; used only to derive the device scale passed to the
     * text engine and text renderer.
     */
    private final float guiScale;
    private final GuiFontPolicy fontPolicy;
    private final double animationTimeSeconds;
    private final GuiOverlayController overlays;
    private final float mouseX;
    private final float mouseY;
    private final GuiPaintContext paintContext;
    /**
     * Keyed by Component identity, so two equal but distinct Component objects never share an
     * entry; each Component keeps only its latest wrap result, and a different font or wrap width
     * overwrites it.
     */
    private final IdentityHashMap<Component, WrappedTextCacheEntry> wrappedTextCache = new IdentityHashMap<>();
    /**
     * Each entry is a screen-pixel rectangle already intersected with the entry below it, so
     * peek() is the effective clip, or null when nothing is clipped.
     */
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    /**
     * Each scope remembers the scissor that was active when it opened, so animated borders inside
     * it can paint outside clips pushed later.
     */
    private final Deque<ExteriorPaintScope> exteriorPaintScopes = new ArrayDeque<>();
    /**
     * An empty stack means the identity transform; see currentTransform.
     */
    private final Deque<RenderTransform> transformStack = new ArrayDeque<>();
    /**
     * Nesting count raised by pushLcdUnsafe and by successful pushProjective calls; whenever it is
     * positive, both text paths pass true as the last argument to GuiTextRenderer.render.
     */
    private int lcdUnsafeDepth;
    /**
     * Set once the backdrop boundary has been claimed or refused, so markBackdropBoundary acts at
     * most once per context after that.
     */
    private boolean backdropBoundaryMarked;

    GuiRenderContext(
        GuiGraphicsExtractor graphics,
        GuiScreenSpace screenSpace,
        double animationTimeSeconds,
        GuiOverlayController overlays,
        float mouseX,
        float mouseY
    ) {
        // Uses GuiFontPolicy.RESOURCE_ONLY when the caller gives no font policy.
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
        // The client and its window are null-checked, so a context can be built without a running
        // client; it then has no default font and a GUI scale of 1.
        var client = Minecraft.getInstance();
        this.defaultFont = client == null ? null : client.font;
        // Window scales below 1 are raised to 1.
        this.guiScale = client == null || client.getWindow() == null
            ? 1.0f
            : Math.max(1.0f, client.getWindow().getGuiScale());
        this.fontPolicy = Objects.requireNonNull(fontPolicy, "fontPolicy");
        this.animationTimeSeconds = animationTimeSeconds;
        this.overlays = overlays;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // One paint context is created per render context and reused for every component it
        // paints.
        this.paintContext = new GuiPaintContext(this);
    }

    /**
     * begin and end are paired in a finally block, so the paint context is reset even when a
     * component's paint throws.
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
     * Claims the backdrop effect boundary at most once. If the backend refuses the current screen,
     * the flag is set so no retry happens. If the bridge's mark call returns false, the flag stays
     * clear and a later call tries again; requestBackdropBoundary runs only after the bridge
     * accepts.
     */
    void markBackdropBoundary() {
        if (graphics == null || backdropBoundaryMarked) {
            return;
        }
        if (!GuiEffectBackend.canClaimBackdropBoundary(Minecraft.getInstance().screen)) {
            backdropBoundaryMarked = true;
            return;
        }
        if (graphics instanceof GuiEffectBoundaryBridge marker && marker.renderlib$markEffectBoundary()) {
            backdropBoundaryMarked = true;
            GuiEffectBackend.requestBackdropBoundary();
        }
    }

    /**
     * Opens a layer boundary described by the transformed bounds, the radii scaled by the current
     * metric scale, and the screen-space parameters. The returned id must be passed to endLayer
     * with the same kind. It is 0 when there is no graphics object, in which case endLayer does
     * nothing.
     */
    long beginLayer(
        GuiLayerBoundary.Kind kind,
        GuiBox bounds,
        GuiCornerRadii radii,
        float opacity
    ) {
        // No id is consumed without a graphics object, so callers get 0 and endLayer skips the
        // matching call.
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
            screenSpace.offsetY()
        ));
        return id;
    }

    /**
     * Closes the boundary opened by beginLayer with the same id. The geometry is recomputed from
     * the current transform, so the transform stack should match the one at the time of the begin
     * call.
     */
    void endLayer(
        long id,
        GuiLayerBoundary.Kind kind,
        GuiBox bounds,
        GuiCornerRadii radii,
        float opacity
    ) {
        if (graphics == null || id == 0L) return;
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
            screenSpace.offsetY()
        ));
    }

    /**
     * When graphics does not implement the bridge the boundary is dropped silently, although
     * beginLayer has still consumed an id.
     */
    private void markLayer(GuiLayerBoundary boundary) {
        if (graphics instanceof GuiEffectBoundaryBridge bridge) {
            bridge.renderlib$markLayerBoundary(boundary);
        }
    }

    private GuiRect transformedRect(GuiBox box) {
        var transformed = transformBox(box);
        return new GuiRect(transformed.x, transformed.y, transformed.width, transformed.height);
    }

    /**
     * Uses the metric scales rather than the signed scales, so mirrored transforms cannot yield
     * negative radii. Example: after pushScale with scale -2, a 4-unit radius becomes 8.
     */
    private GuiCornerRadii scaledRadii(GuiCornerRadii radii) {
        var transform = currentTransform();
        return new GuiCornerRadii(
            radii.topLeftX() * transform.metricScaleX,
            radii.topLeftY() * transform.metricScaleY,
            radii.topRightX() * transform.metricScaleX,
            radii.topRightY() * transform.metricScaleY,
            radii.bottomRightX() * transform.metricScaleX,
            radii.bottomRightY() * transform.metricScaleY,
            radii.bottomLeftX() * transform.metricScaleX,
            radii.bottomLeftY() * transform.metricScaleY
        );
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
     * Scales about the design point (originX, originY), which stays fixed. Example from identity
     * with origin (100, 50) and scale 2: the scale becomes 2 and the offsets become 100*(1-2) =
     * -100 and -50, so x = 100 maps to 200 - 100 = 100. The call always pushes, so it must always
     * be matched by popTransform.
     */
    void pushScale(float originX, float originY, float scale) {
        var current = currentTransform();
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
            false
        ));
    }

    /**
     * Resolves the transform against the reference box and origin into an affine matrix. It
     * returns false when nothing was pushed (no transform, none, or unresolvable), and the caller
     * must call popTransform only when it returns true.
     */
    boolean pushTransform(GuiBox reference, GuiTransform transform, GuiTransformOrigin origin) {
        if (transform == null || transform.isNone()) return false;
        var resolved = transform.resolveAffine(
            new GuiRect(reference.x, reference.y, reference.width, reference.height), origin);
        if (resolved.isEmpty()) return false;
        return pushAffine(resolved.orElseThrow());
    }

    /**
     * Pushes only a genuinely projective result: when the resolved transform reduces to an affine
     * one it returns false and pushes nothing, leaving that case to pushTransform. On success it
     * also raises lcdUnsafeDepth, and popProjective undoes both. The RenderTransform stack is not
     * touched.
     */
    boolean pushProjective(GuiBox reference, GuiTransform transform, GuiTransformOrigin origin) {
        if (transform == null || transform.isNone()) return false;
        var resolved = transform.resolveProjective(
            new GuiRect(reference.x, reference.y, reference.width, reference.height), origin);
        if (resolved.isEmpty() || resolved.orElseThrow().asAffine().isPresent()) return false;
        GuiProjectiveRenderState.push(resolved.orElseThrow(), screenSpace);
        lcdUnsafeDepth++;
        return true;
    }

    void popProjective() {
        GuiProjectiveRenderState.pop();
        // Clamping keeps an unmatched pop from driving the depth negative.
        lcdUnsafeDepth = Math.max(0, lcdUnsafeDepth - 1);
    }

    void pushLcdUnsafe() {
        lcdUnsafeDepth++;
    }

    void popLcdUnsafe() {
        lcdUnsafeDepth = Math.max(0, lcdUnsafeDepth - 1);
    }

    /**
     * Appends a local affine transform to the stack. When graphics is null the entry is still
     * pushed with poseApplied false, so measurement code stays balanced and popTransform skips the
     * pose.
     */
    boolean pushAffine(GuiTransform.Affine local) {
        if (local == null) {
            return false;
        }
        var current = currentTransform();
        // Axis-aligned transforms are folded into the scale/offset stack without touching the pose.
        if (Math.abs(local.b()) <= 1.0e-5f && Math.abs(local.c()) <= 1.0e-5f) {
            // Example: current scale 2 and offset 10, local a = d = 3 and tx = 5, gives scale 6
            // and offset 2*5 + 10 = 20. The metric scale uses |a| and |d|, so a mirror keeps a
            // positive metric.
            transformStack.push(new RenderTransform(
                current.scaleX * local.a(),
                current.scaleY * local.d(),
                current.scaleX * local.tx() + current.offsetX,
                current.scaleY * local.ty() + current.offsetY,
                current.metricScaleX * Math.abs(local.a()),
                current.metricScaleY * Math.abs(local.d()),
                false
            ));
            return true;
        }
        // For rotation or skew, the local matrix is conjugated by the stack's own scale/offset
        // matrix, giving the same motion in transformed design space. Conjugating again by the
        // viewport matrix expresses it in screen pixels, the space in which the graphics pose
        // operates.
        var parent = new GuiTransform.Affine(
            current.scaleX, 0.0f, 0.0f, current.scaleY, current.offsetX, current.offsetY);
        var designDelta = parent.multiply(local).multiply(parent.inverse());
        float viewportScale = screenSpace.scale();
        var viewport = new GuiTransform.Affine(
            viewportScale, 0.0f, 0.0f, viewportScale, screenSpace.offsetX(), screenSpace.offsetY()
        );
        var screenDelta = viewport.multiply(designDelta).multiply(viewport.inverse());
        boolean poseApplied = graphics != null;
        if (poseApplied) {
            var matrix = new Matrix3x2f().set(
                screenDelta.a(), screenDelta.b(), screenDelta.c(),
                screenDelta.d(), screenDelta.tx(), screenDelta.ty()
            );
            graphics.pose().pushMatrix();
            graphics.pose().mul(matrix);
        }
        // The numeric scale and offset are copied unchanged because the pose now carries the
        // rotation. Only the metric scales grow, by hypot(a, b) and hypot(c, d); a pure 90 degree
        // rotation has both equal to 1, so it leaves text and border sizes alone.
        transformStack.push(new RenderTransform(
            current.scaleX,
            current.scaleY,
            current.offsetX,
            current.offsetY,
            current.metricScaleX * (float) Math.hypot(local.a(), local.b()),
            current.metricScaleY * (float) Math.hypot(local.c(), local.d()),
            poseApplied
        ));
        return true;
    }

    /**
     * An empty stack is ignored. A pose matrix is popped only for entries that pushed one.
     */
    void popTransform() {
        if (transformStack.isEmpty()) {
            return;
        }
        var transform = transformStack.pop();
        if (transform.poseApplied && graphics != null) {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Convenience overload that wraps the pixel size in an otherwise default GuiStyle.
     */
    float measureTextWidth(Component text, GuiFont guiFont, float textScalePixels) {
        var style = new GuiStyle();
        style.textScalePixels = textScalePixels;
        return measureTextWidth(text, guiFont, style);
    }

    /**
     * Tries the browser text engine first and uses its shaped width. Otherwise the vanilla font
     * width is multiplied by the resolved font scale and letter spacing is added between code
     * points. Without any font it estimates 0.55 of the pixel size per character, so "Hello" at 10
     * px measures 5 * 5.5 = 27.5.
     */
    float measureTextWidth(Component text, GuiFont guiFont, GuiStyle style) {
        var browserLayout = browserLayout(text, guiFont, style, 0.0f);
        if (browserLayout != null) {
            return browserLayout.metrics().width();
        }
        float textScalePixels = style.textScalePixels;
        var resolved = resolvedFont(guiFont, textScalePixels);
        if (resolved.font() == null) {
            return text.getString().length() * (textScalePixels * 0.55f);
        }
        var styled = effectiveFont(guiFont).apply(text);
        float baseWidth = resolved.font().width(styled);
        return baseWidth * textScale(resolved, textScalePixels)
            + spacingWidth(styled.getVisualOrderText(), style.letterSpacing);
    }

    float measureWrappedTextWidth(Component text, GuiFont guiFont, float textScalePixels, float maxWidth) {
        var style = new GuiStyle();
        style.textScalePixels = textScalePixels;
        return measureWrappedTextWidth(text, guiFont, style, maxWidth);
    }

    /**
     * Returns the widest wrapped line. Without a vanilla font it falls back to the unwrapped
     * estimate, ignoring maxWidth.
     */
    float measureWrappedTextWidth(Component text, GuiFont guiFont, GuiStyle style, float maxWidth) {
        var browserLayout = browserLayout(text, guiFont, style, maxWidth);
        if (browserLayout != null) {
            return browserLayout.metrics().width();
        }
        float textScalePixels = style.textScalePixels;
        var resolved = resolvedFont(guiFont, textScalePixels);
        if (resolved.font() == null) {
            return measureTextWidth(text, guiFont, textScalePixels);
        }
        // wrapText counts maxWidth in design units and converts it to font units itself, so each
        // line width is scaled back by textScale here.
        List<FormattedCharSequence> lines = wrapText(resolved, text, guiFont, textScalePixels, maxWidth);
        float maxLineWidth = 0.0f;
        for (FormattedCharSequence line : lines) {
            maxLineWidth = Math.max(
                maxLineWidth,
                resolved.font().width(line) * textScale(resolved, textScalePixels) + spacingWidth(line, style.letterSpacing)
            );
        }
        return maxLineWidth;
    }

    /**
     * Height of a single line at this pixel size, without any line-height multiplier.
     */
    float measureTextHeight(GuiFont guiFont, float textScalePixels) {
        return lineHeight(resolvedFont(guiFont, textScalePixels), textScalePixels);
    }

    /**
     * On the browser path the height is font size times line-height factor, for example 12 * 1.5 =
     * 18. Otherwise it is the resolved font's line height times the style's multiplier.
     */
    float measureTextHeight(GuiFont guiFont, GuiStyle style) {
        if (effectiveFont(guiFont).usesBrowserEngine() && GuiTextEngine.available()) {
            var browserStyle = browserStyle(effectiveFont(guiFont), style);
            return browserStyle.fontSize() * browserStyle.lineHeight();
        }
        return lineHeight(resolvedFont(guiFont, style.textScalePixels), style.textScalePixels)
            * style.lineHeightMultiplier;
    }

    float measureTextHeight(float textScalePixels) {
        return measureTextHeight(GuiFont.DEFAULT, textScalePixels);
    }

    /**
     * Line count after wrapping times the single-line height. Unlike the GuiStyle overload, no
     * line-height multiplier is applied. wrapText never returns an empty list, so the result is at
     * least one line tall.
     */
    float measureWrappedTextHeight(Component text, GuiFont guiFont, float textScalePixels, float maxWidth) {
        var resolved = resolvedFont(guiFont, textScalePixels);
        return wrapText(resolved, text, guiFont, textScalePixels, maxWidth).size()
            * lineHeight(resolved, textScalePixels);
    }

    /**
     * Uses the shaped height from the browser engine when available; otherwise line count * line
     * height * multiplier.
     */
    float measureWrappedTextHeight(Component text, GuiFont guiFont, GuiStyle style, float maxWidth) {
        var browserLayout = browserLayout(text, guiFont, style, maxWidth);
        if (browserLayout != null) {
            return browserLayout.metrics().height();
        }
        var resolved = resolvedFont(guiFont, style.textScalePixels);
        return wrapText(resolved, text, guiFont, style.textScalePixels, maxWidth).size()
            * lineHeight(resolved, style.textScalePixels) * style.lineHeightMultiplier;
    }

    float measureAssetWidth(GuiAssetSource source) {
        return GuiAssetManager.resolve(source).width();
    }

    float measureAssetHeight(GuiAssetSource source) {
        return GuiAssetManager.resolve(source).height();
    }

    void renderBox(GuiBox box, GuiStyle style) {
        renderBox(box, box, style);
    }

    /**
     * Styles without background layers, structured border, outline, shadow list or animated border
     * are drawn in one rounded pass at the top scissor. Anything else goes to renderLayeredBox,
     * which draws each feature separately.
     */
    void renderBox(GuiBox box, GuiBox contentBox, GuiStyle style) {
        if (graphics == null) {
            return;
        }
        if (usesCombinedRoundedBoxPass(style)) {
            RoundedGuiRenderer.render(
                graphics,
                screenSpace,
                scissorStack.peek(),
                transformBox(box),
                style,
                animationTimeSeconds,
                paintScaleX(),
                false
            );
            return;
        }
        renderLayeredBox(box, contentBox, style);
    }

    /**
     * Package-visible and static so the same decision can be made without a context. The legacy
     * shadow, gradient and glow fields do not force the layered path.
     */
    static boolean usesCombinedRoundedBoxPass(GuiStyle style) {
        return style.backgroundLayers.isEmpty() && style.border == null
            && style.outline == null && style.shadows.isEmpty() && style.animatedBorder == null;
    }

    /**
     * Paints in a fixed stacking order, so each step covers the previous ones: outer shadows, fill
     * and glow, gradient, background layers, inset shadows, border, animated border, then outline.
     */
    private void renderLayeredBox(GuiBox box, GuiBox contentBox, GuiStyle style) {
        var transformed = transformBox(box);
        // Without a structured border, the legacy width, colour and corner radius fields form a
        // solid border, so the rest of the method always has a GuiBorder.
        var border = style.border == null
            ? GuiBorder.solid(style.borderWidth, style.borderColor, style.cornerRadius)
            : style.border.resolve(false);
        // Single-radius passes (shadows, gradient, glow) use the uniform radius when the corners
        // are uniform circles; otherwise they fall back to style.cornerRadius.
        float radius = border.radii().isUniformCircular()
            ? border.radii().uniformRadius() : style.cornerRadius;

        if (style.shadow != null) {
            renderShadow(transformed, radius, style.opacity, GuiBoxShadow.fromLegacy(style.shadow));
        }
        for (var shadow : style.shadows) {
            if (!shadow.inset()) {
                renderShadow(transformed, radius, style.opacity, shadow);
            }
        }

        // Uniform circular corners can use the rounded renderer directly. Any other radii are
        // tessellated into colour quads at a density set by the screen scale times the paint
        // scale, and the glow then needs its own pass because those quads carry only colour.
        if (border.radii().isUniformCircular()) {
            var base = paintOnlyStyle(style.opacity, radius);
            base.backgroundColor = style.backgroundColor;
            base.glow = style.glow;
            RoundedGuiRenderer.render(
                graphics, screenSpace, scissorStack.peek(), transformed, base,
                animationTimeSeconds, paintScaleX(), false
            );
        } else {
            RoundedGuiRenderer.renderColorQuads(
                graphics,
                screenSpace,
                scissorStack.peek(),
                GuiCornerFillGeometry.tessellate(
                    transformed, border.radii(), style.backgroundColor, style.opacity,
                    screenSpace.scale() * paintScaleX()
                )
            );
            if (style.glow != null) {
                var glow = paintOnlyStyle(style.opacity, radius);
                glow.glow = style.glow;
                RoundedGuiRenderer.render(
                    graphics, screenSpace, scissorStack.peek(), transformed,
                    glow, animationTimeSeconds, paintScaleX(), false
                );
            }
        }
        if (style.gradient != null) {
            var gradientStyle = paintOnlyStyle(style.opacity, radius);
            gradientStyle.gradient = style.gradient;
            RoundedGuiRenderer.render(
                graphics, screenSpace, scissorStack.peek(), transformed,
                gradientStyle, animationTimeSeconds, paintScaleX(), false
            );
        }

        // Layers get the untransformed border and content boxes because they derive their own
        // origin and clip boxes from them before transforming.
        for (var layer : style.backgroundLayers) {
            renderBackgroundLayer(box, contentBox, transformed, border, radius, style.opacity, layer, 0);
        }

        for (var shadow : style.shadows) {
            if (shadow.inset()) {
                renderInsetShadow(transformed, radius, style.opacity, shadow);
            }
        }

        // The untransformed box is passed as well because border images are sliced in design
        // coordinates.
        renderBorder(box, transformed, border, style.opacity);
        // The animated border is drawn with the widest side's width and clipped by
        // exteriorPaintScissor, so inside an exterior paint scope it uses the scissor that was
        // active when the scope opened.
        if (style.animatedBorder != null) {
            var animated = paintOnlyStyle(style.opacity, radius);
            animated.borderWidth = maximumBorderWidth(border);
            animated.animatedBorder = style.animatedBorder;
            RoundedGuiRenderer.render(
                graphics, screenSpace, exteriorPaintScissor(), transformed, animated,
                animationTimeSeconds, paintScaleX(), false
            );
        }

        // The outline grows the transformed box by offset plus width on every side. Example: a
        // 100x40 box with offset 2 and width 3 expands by 5 into a 110x50 box starting 5 units up
        // and left, and its radius grows by 5 as well.
        if (style.outline != null && style.outline.width() > 0.0f) {
            float expansion = style.outline.offset() + style.outline.width();
            var outlineBox = new GuiBox(
                transformed.x - expansion, transformed.y - expansion,
                transformed.width + expansion * 2.0f, transformed.height + expansion * 2.0f
            );
            var outline = GuiBorder.uniform(
                style.outline.width(), style.outline.style(), style.outline.color(),
                Math.max(0.0f, radius + expansion)
            );
            renderBorder(outlineBox, outlineBox, outline, style.opacity);
        }
    }

    /**
     * Draws one outer shadow by converting it to the legacy shadow field of a paint-only style and
     * rendering it through the rounded pass.
     */
    private void renderShadow(
        GuiBox transformed,
        float radius,
        float opacity,
        GuiBoxShadow shadow
    ) {
        var pass = paintOnlyStyle(opacity, radius);
        pass.shadow = shadow.toLegacy();
        RoundedGuiRenderer.render(
            graphics,
            screenSpace,
            scissorStack.peek(),
            transformed,
            pass,
            animationTimeSeconds,
            paintScaleX(),
            false
        );
    }

    private void renderInsetShadow(
        GuiBox transformed,
        float radius,
        float opacity,
        GuiBoxShadow shadow
    ) {
        // Inset shadows are approximated by an inner border band.
        float width = Math.max(1.0f, shadow.blur() * 0.35f + Math.abs(shadow.spread()));
        // The band is capped at half the shorter side so it cannot cross the centre. Example: blur
        // 10 and spread 2 give 3.5 + 2 = 5.5, but an 8-unit-tall box caps it at 4.
        var pass = paintOnlyStyle(opacity, radius);
        pass.borderColor = shadow.color();
        pass.borderWidth = Math.min(width, Math.min(transformed.width, transformed.height) * 0.5f);
        RoundedGuiRenderer.render(
            graphics,
            screenSpace,
            scissorStack.peek(),
            transformed,
            pass,
            animationTimeSeconds,
            paintScaleX(),
            false
        );
    }

    /**
     * Paints one background layer. depth counts nesting through worklet images and procedural
     * border slices, and anything deeper than 8 is dropped. Layers with zero opacity are skipped,
     * and the layer opacity multiplies the component opacity.
     */
    private void renderBackgroundLayer(
        GuiBox sourceBox,
        GuiBox contentBox,
        GuiBox transformedBox,
        GuiBorder border,
        float radius,
        float componentOpacity,
        GuiBackgroundLayer layer,
        int depth
    ) {
        if (depth > 8 || layer.opacity() <= 0.0f) {
            return;
        }
        float opacity = componentOpacity * layer.opacity();
        // Origin and clip boxes are chosen in design coordinates and then transformed; the
        // untransformed versions are kept for the worklet and asset paths, which transform on
        // their own.
        GuiBox originSource = backgroundBox(sourceBox, contentBox, border, layer.origin());
        GuiBox clipSource = backgroundBox(sourceBox, contentBox, border, layer.clip());
        GuiBox originBox = transformBox(originSource);
        GuiBox clipBox = transformBox(clipSource);
        if (layer.attachment() == GuiBackgroundAttachment.FIXED) {
            // Fixed backgrounds are positioned against the whole design viewport.
            originSource = new GuiBox(0.0f, 0.0f, screenSpace.designWidth(), screenSpace.designHeight());
            // Only the origin moves to the viewport; the layer is still clipped by its own clip
            // box.
            originBox = transformBox(originSource);
        }
        // A rounded-overflow layer is opened only when the clip box has non-zero inner radii and
        // effects are available; otherwise the id is 0 and the endLayer call in finally does
        // nothing.
        var clipRadii = GuiRoundedClipGeometry.innerRadii(sourceBox, clipSource, border);
        long clipLayer = !clipRadii.equals(GuiCornerRadii.ZERO) && GuiEffectBackend.effectsAvailable()
            ? beginLayer(GuiLayerBoundary.Kind.ROUNDED_OVERFLOW, clipSource, clipRadii, 1.0f)
            : 0L;
        // The early returns below stay inside this try, so the rounded-overflow layer is closed on
        // every path.
        try {

        // Gradient tiles are drawn square; rounding comes from the overflow layer above.
        if (layer.image() instanceof GuiImage.Gradient gradient) {
            var pass = paintOnlyStyle(opacity, 0.0f);
            pass.gradient = gradient.retainedGradient();
            renderBackgroundPaintBox(originBox, clipBox, pass, layer, 0.0f);
            return;
        }
        if (layer.image() instanceof GuiImage.Mesh mesh) {
            renderBackgroundMesh(originBox, clipBox, mesh.mesh(), opacity, layer, 0.0f);
            return;
        }
        // The worklet needs the untransformed box for its logical size and the transformed one for
        // placing its commands.
        if (layer.image() instanceof GuiImage.Worklet worklet) {
            renderWorklet(originSource, originBox, 0.0f, opacity, worklet, depth);
            return;
        }
        // Raster, SVG and retained SVG images resolve to an asset source; other image kinds not
        // matched above draw nothing.
        var source = assetSource(layer.image());
        if (source != null) {
            renderBackgroundAsset(source, originSource, clipSource, layer, opacity, 0.0f);
        }
        } finally {
            endLayer(clipLayer, GuiLayerBoundary.Kind.ROUNDED_OVERFLOW, clipSource, clipRadii, 1.0f);
        }
    }

    /**
     * BORDER_BOX and CONTENT_BOX return the given boxes. Any other request yields the border box
     * inset by each side's border width, with size clamped at 0. Example: width 100 with left 4
     * and right 6 becomes x + 4 and width 90.
     */
    private static GuiBox backgroundBox(
        GuiBox borderBox,
        GuiBox contentBox,
        GuiBorder border,
        GuiBackgroundBox requested
    ) {
        if (requested == GuiBackgroundBox.BORDER_BOX) {
            return borderBox;
        }
        if (requested == GuiBackgroundBox.CONTENT_BOX) {
            return contentBox;
        }
        float left = border.left().width();
        float top = border.top().width();
        float right = border.right().width();
        float bottom = border.bottom().width();
        return new GuiBox(
            borderBox.x + left,
            borderBox.y + top,
            Math.max(0.0f, borderBox.width - left - right),
            Math.max(0.0f, borderBox.height - top - bottom)
        );
    }

    /**
     * Origin and clip are already transformed, so the scissor is pushed under a temporary identity
     * transform. Each tile copies the pass and caps its corner radius at half the tile's shorter
     * side.
     */
    private void renderBackgroundPaintBox(
        GuiBox origin,
        GuiBox clip,
        GuiStyle pass,
        GuiBackgroundLayer layer,
        float radius
    ) {
        GuiBox tile = resolveProceduralTile(origin, layer);
        pushTransformedScissor(clip);
        try {
            forEachBackgroundTile(origin, clip, tile, layer.repeat(), target -> {
                var tileStyle = pass.copy();
                tileStyle.cornerRadius = Math.min(radius, Math.min(target.width, target.height) * 0.5f);
                RoundedGuiRenderer.render(
                    graphics,
                    screenSpace,
                    scissorStack.peek(),
                    target,
                    tileStyle,
                    animationTimeSeconds,
                    paintScaleX(),
                    false
                );
            });
        } finally {
            popScissor();
        }
    }

    /**
     * Same tiling and identity-scissor scheme as renderBackgroundPaintBox, with each tile drawn as
     * a tessellated mesh.
     */
    private void renderBackgroundMesh(
        GuiBox origin,
        GuiBox clip,
        GuiMeshGradient mesh,
        float opacity,
        GuiBackgroundLayer layer,
        float radius
    ) {
        GuiBox tile = resolveProceduralTile(origin, layer);
        pushTransformedScissor(clip);
        try {
            forEachBackgroundTile(origin, clip, tile, layer.repeat(), target ->
                renderMesh(target, mesh, opacity));
        } finally {
            popScissor();
        }
    }

    /**
     * The identity entry is popped as soon as the scissor is pushed; the scissor itself stays
     * until the caller's popScissor.
     */
    private void pushTransformedScissor(GuiBox transformed) {
        // The box is already transformed, so the scissor is pushed under an identity transform.
        transformStack.push(RenderTransform.IDENTITY);
        try {
            pushScissor(transformed);
        } finally {
            transformStack.pop();
        }
    }

    /**
     * An EXPLICIT size is a fraction of the origin box; every other mode makes a procedural tile
     * fill the origin box. Example: origin width 200 and size width 0.5 give a 100-wide tile.
     */
    private static GuiBox resolveProceduralTile(GuiBox origin, GuiBackgroundLayer layer) {
        GuiBackgroundSize size = layer.size();
        float width = size.mode() == GuiBackgroundSize.Mode.EXPLICIT ? origin.width * size.width() : origin.width;
        float height = size.mode() == GuiBackgroundSize.Mode.EXPLICIT ? origin.height * size.height() : origin.height;
        return positionedTile(origin, width, height, layer.position());
    }

    /**
     * The position is a fraction of the free space. Example: origin x 0 and width 200 with a
     * 100-wide tile at x = 0.5 put the tile at 50, centred. A tile larger than the origin has
     * negative free space and shifts left. The size is clamped at 0 after the offset is computed.
     */
    private static GuiBox positionedTile(
        GuiBox origin,
        float width,
        float height,
        GuiBackgroundPosition position
    ) {
        return new GuiBox(
            origin.x + (origin.width - width) * position.x(),
            origin.y + (origin.height - height) * position.y(),
            Math.max(0.0f, width),
            Math.max(0.0f, height)
        );
    }

    /**
     * Calls renderer once per tile position that reaches into the clip, along each repeating axis.
     * Tiles keep their real size even when the step was raised to 1.
     */
    private void forEachBackgroundTile(
        GuiBox origin,
        GuiBox clip,
        GuiBox tile,
        GuiBackgroundRepeat repeat,
        Consumer<GuiBox> renderer
    ) {
        // Without repetition, exactly the positioned tile is drawn, even if it lies outside the
        // clip; the scissor hides the rest.
        if (!repeat.repeatsX() && !repeat.repeatsY()) {
            renderer.accept(tile);
            return;
        }
        // Steps are at least 1 so that zero-size tiles cannot loop forever. Example: tile.x 130,
        // clip.x 0, step 50 gives ceil(2.6) = 3 steps back, so tiles start at −20, 30, 80, 130 and
        // so on. A tile far left of the clip moves forward to the clip edge the same way.
        float stepX = Math.max(1.0f, tile.width);
        float stepY = Math.max(1.0f, tile.height);
        // Start at the first tile that reaches into the clip so that tiling covers it from its edge.
        float startX = repeat.repeatsX()
            ? tile.x - (float) Math.ceil((tile.x - clip.x) / stepX) * stepX
            : tile.x;
        float startY = repeat.repeatsY()
            ? tile.y - (float) Math.ceil((tile.y - clip.y) / stepY) * stepY
            : tile.y;
        // The count grows only in the inner loop but is checked by both loops, so at most 4096
        // tiles are drawn in total.
        int tiles = 0;
        // A non-repeating axis steps past the clip so only one row or column is drawn; the tile count is capped.
        for (float y = startY;
            y < clip.bottom() && tiles < 4096;
            y += repeat.repeatsY() ? stepY : clip.height + stepY
        ) {
            for (float x = startX;
                x < clip.right() && tiles < 4096;
                x += repeat.repeatsX() ? stepX : clip.width + stepX, tiles++
            ) {
                renderer.accept(new GuiBox(x, y, tile.width, tile.height));
            }
        }
    }

    /**
     * Sizes an asset layer from the untransformed origin box, because renderImage and pushScissor
     * apply the transform themselves. Intrinsic sizes are clamped to 1 so the scale divisions
     * below cannot divide by zero.
     */
    private void renderBackgroundAsset(
        GuiAssetSource source,
        GuiBox origin,
        GuiBox clip,
        GuiBackgroundLayer layer,
        float opacity,
        float radius
    ) {
        sampleRetainedSvg(source);
        var imageStyle = new GuiStyle();
        imageStyle.color = RenderColor.WHITE;
        imageStyle.opacity = opacity;
        GuiBackgroundSize size = layer.size();
        GuiImageFit fit = GuiImageFit.STRETCH;
        var asset = GuiAssetManager.resolve(source);
        float intrinsicWidth = Math.max(1.0f, asset.width());
        float intrinsicHeight = Math.max(1.0f, asset.height());
        float width;
        float height;
        switch (size.mode()) {
            case EXPLICIT -> {
                width = origin.width * size.width();
                height = origin.height * size.height();
            }
            case AUTO -> {
                width = intrinsicWidth;
                height = intrinsicHeight;
            }
            // Example: origin 200x100 and a 50x50 image give scales 4 and 2; CONTAIN takes 2 for a
            // 100x100 image, COVER takes 4 for a 200x200 image.
            case CONTAIN, COVER -> {
                float scaleX = origin.width / intrinsicWidth;
                float scaleY = origin.height / intrinsicHeight;
                float scale = size.mode() == GuiBackgroundSize.Mode.CONTAIN
                    ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
                width = intrinsicWidth * scale;
                height = intrinsicHeight * scale;
            }
            // Any size mode added later fails here instead of drawing with unset dimensions.
            default -> throw new IllegalStateException("Unknown background size mode");
        }
        GuiBox target = positionedTile(origin, width, height, layer.position());
        pushScissor(clip);
        try {
            // A single tile uses the layer's radius. Repeated tiles are stretched into each cell
            // with no radius.
            if (!layer.repeat().repeatsX() && !layer.repeat().repeatsY()) {
                renderImage(source, target, imageStyle, fit, radius, false, false);
            } else {
                forEachBackgroundTile(
                    origin,
                    clip,
                    target,
                    layer.repeat(),
                    tile -> renderImage(
                        source,
                        tile,
                        imageStyle,
                        GuiImageFit.STRETCH,
                        0.0f,
                        false,
                        false
                    )
                );
            }
        } finally {
            popScissor();
        }
    }

    /**
     * The box is already transformed. Cells come from the mesh tessellator at the screen scale's
     * density, and each becomes one colour quad listed top-left, bottom-left, bottom-right,
     * top-right.
     */
    private void renderMesh(GuiBox box, GuiMeshGradient mesh, float opacity) {
        var cells = GuiMeshTessellator.resolve(
            mesh, box.width, box.height, screenSpace.scale()
        );
        var quads = new ArrayList<RoundedGuiRenderer.ColorQuad>(cells.size());
        for (var cell : cells) {
            quads.add(new RoundedGuiRenderer.ColorQuad(
                meshVertex(box, cell.topLeft(), cell.topLeftColor(), opacity),
                meshVertex(box, cell.bottomLeft(), cell.bottomLeftColor(), opacity),
                meshVertex(box, cell.bottomRight(), cell.bottomRightColor(), opacity),
                meshVertex(box, cell.topRight(), cell.topRightColor(), opacity)
            ));
        }
        RoundedGuiRenderer.renderColorQuads(graphics, screenSpace, scissorStack.peek(), quads);
    }

    /**
     * Mesh points are fractions of the box. Example: point (0.5, 0.25) in a 100x40 box at (10, 10)
     * lands at (60, 20); opacity is folded into the vertex colour.
     */
    private static RoundedGuiRenderer.ColorVertex meshVertex(
        GuiBox box,
        GuiMeshGradient.Point point,
        RenderColor color,
        float opacity
    ) {
        return new RoundedGuiRenderer.ColorVertex(
            box.x + point.x() * box.width,
            box.y + point.y() * box.height,
            GuiEffectMath.withOpacity(color, opacity)
        );
    }

    /**
     * Runs a paint worklet at the layer's logical size and at a device scale of screen scale times
     * paint scale, with empty property maps; the command list comes from GuiPaintWorkletCache. The
     * scissor uses the untransformed box because pushScissor transforms it. Fill and Box commands
     * are painted relative to the transformed box, and Image commands recurse as nested background
     * layers one level deeper.
     */
    private void renderWorklet(
        GuiBox sourceBox,
        GuiBox transformedBox,
        float radius,
        float opacity,
        GuiImage.Worklet image,
        int depth
    ) {
        var workletContext = new GuiPaintWorkletContext(
            sourceBox.width,
            sourceBox.height,
            screenSpace.scale() * paintScaleX(),
            Map.of(),
            Map.of(),
            animationTimeSeconds
        );
        var commands = GuiPaintWorkletCache.resolve(image.worklet(), workletContext);
        pushScissor(sourceBox);
        try {
            for (var command : commands) {
                if (command instanceof GuiPaintCommand.Fill fill) {
                    renderWorkletColor(
                        transformedBox, fill.bounds(), fill.color(), 0.0f, opacity
                    );
                } else if (command instanceof GuiPaintCommand.Box box) {
                    renderWorkletColor(
                        transformedBox, box.bounds(), box.color(), box.cornerRadius(), opacity
                    );
                } else if (command instanceof GuiPaintCommand.Image nested) {
                    // Nested image bounds are relative to the worklet's origin, so they are
                    // shifted into design coordinates before being transformed.
                    var bounds = nested.bounds();
                    var nestedSource = new GuiBox(
                        sourceBox.x + bounds.x(),
                        sourceBox.y + bounds.y(),
                        bounds.width(),
                        bounds.height()
                    );
                    var nestedTransformed = transformBox(nestedSource);
                    renderBackgroundLayer(
                        nestedSource,
                        nestedSource,
                        nestedTransformed,
                        GuiBorder.uniform(0.0f, GuiBorderStyle.NONE, RenderColor.TRANSPARENT, 0.0f),
                        radius,
                        opacity,
                        GuiBackgroundLayer.image(nested.image()).withOpacity(nested.opacity()),
                        depth + 1
                    );
                }
            }
        } finally {
            popScissor();
        }
    }

    /**
     * Maps a worklet-relative rectangle into the transformed parent using the current scale.
     * Example: parent at (50, 20), scale 2, relative (5, 5, 10, 10) gives (60, 30, 20, 20). The
     * corner radius is passed unscaled.
     */
    private void renderWorkletColor(
        GuiBox parent,
        GuiRect relative,
        RenderColor color,
        float radius,
        float opacity
    ) {
        var style = paintOnlyStyle(opacity, radius);
        style.backgroundColor = color;
        var transform = currentTransform();
        var target = new GuiBox(
            parent.x + relative.x() * transform.scaleX,
            parent.y + relative.y() * transform.scaleY,
            relative.width() * transform.scaleX,
            relative.height() * transform.scaleY
        );
        RoundedGuiRenderer.render(
            graphics, screenSpace, scissorStack.peek(), target, style, animationTimeSeconds,
            paintScaleX(), false
        );
    }

    /**
     * A border image takes precedence over everything. Otherwise a uniform solid circular border
     * is stroked in one rounded pass using the top side's colour and width, geometry-supported
     * borders are tessellated into quads, and the rest are drawn side by side.
     */
    private void renderBorder(GuiBox sourceBox, GuiBox box, GuiBorder border, float opacity) {
        if (border.image() != null) {
            renderBorderImage(sourceBox, border, opacity);
        } else if (border.isUniformSolidCircular()) {
            var pass = paintOnlyStyle(opacity, border.radii().uniformRadius());
            pass.borderColor = border.top().color();
            pass.borderWidth = border.top().width();
            RoundedGuiRenderer.render(graphics, screenSpace, scissorStack.peek(), box, pass,
                animationTimeSeconds, paintScaleX(), false
            );
        } else if (GuiBorderGeometry.supports(border)) {
            RoundedGuiRenderer.renderColorQuads(
                graphics,
                screenSpace,
                scissorStack.peek(),
                GuiBorderGeometry.tessellate(
                    box, border, opacity, paintScaleX(), screenSpace.scale()
                )
            );
        } else {
            renderBorderSide(box, border.top(), Side.TOP, opacity);
            renderBorderSide(box, border.right(), Side.RIGHT, opacity);
            renderBorderSide(box, border.bottom(), Side.BOTTOM, opacity);
            renderBorderSide(box, border.left(), Side.LEFT, opacity);
        }
    }

    /**
     * Nine-slice UVs need a source size. Asset images use their texture size (at least 1);
     * procedural images get a fixed 1000x1000 grid. Slices are computed from the untransformed
     * box, and each slice is transformed when drawn.
     */
    private void renderBorderImage(GuiBox sourceBox, GuiBorder border, float opacity) {
        var image = border.image().image();
        var source = assetSource(image);
        int sourceWidth = 1000;
        int sourceHeight = 1000;
        if (source != null) {
            sampleRetainedSvg(source);
            var asset = GuiAssetManager.resolve(source);
            sourceWidth = Math.max(1, asset.textureWidth());
            sourceHeight = Math.max(1, asset.textureHeight());
        }
        var slices = GuiNineSliceLayout.resolve(
            sourceBox, border, sourceWidth, sourceHeight
        );
        for (var slice : slices) {
            renderImageSlice(
                image,
                slice.target(),
                slice.u0(),
                slice.v0(),
                slice.u1(),
                slice.v1(),
                opacity,
                0
            );
        }
    }

    /**
     * Draws the part u0..u1, v0..v1 of an image into target. Empty targets, empty or inverted UV
     * ranges and nesting deeper than 8 are skipped.
     */
    private void renderImageSlice(
        GuiImage image,
        GuiBox target,
        float u0,
        float v0,
        float u1,
        float v1,
        float opacity,
        int depth
    ) {
        if (depth > 8 || target.width <= 0.0f || target.height <= 0.0f || u1 <= u0 || v1 <= v0) {
            return;
        }
        var source = assetSource(image);
        if (source != null) {
            renderAssetSlice(source, target, u0, v0, u1, v1, opacity);
            return;
        }
        // Procedural images are painted at full size and clipped down to the slice.
        float fullWidth = target.width / (u1 - u0);
        float fullHeight = target.height / (v1 - v0);
        var virtualSource = new GuiBox(
            target.x - u0 * fullWidth,
            target.y - v0 * fullHeight,
            fullWidth,
            fullHeight
        );
        pushScissor(target);
        try {
            renderBackgroundLayer(
                virtualSource,
                virtualSource,
                transformBox(virtualSource),
                GuiBorder.uniform(0.0f, GuiBorderStyle.NONE, RenderColor.TRANSPARENT, 0.0f),
                0.0f,
                opacity,
                GuiBackgroundLayer.image(image),
                depth + 1
            );
        } finally {
            popScissor();
        }
    }

    /**
     * Blits the UV window of a loaded texture. Nothing is drawn until the asset is ready with a
     * texture and positive texture size. Example: u 0.25 to 0.5 on a 64-texel texture reads from x
     * 16 with a 16-texel region, and regions are never below one texel.
     */
    private void renderAssetSlice(
        GuiAssetSource source,
        GuiBox target,
        float u0,
        float v0,
        float u1,
        float v1,
        float opacity
    ) {
        sampleRetainedSvg(source);
        var asset = GuiAssetManager.resolve(source);
        if (!asset.ready() || asset.textureId() == null
            || asset.textureWidth() <= 0 || asset.textureHeight() <= 0) {
            return;
        }
        var transformed = transformBox(target);
        int screenX = screenSpace.toScreenX(transformed.x);
        int screenY = screenSpace.toScreenY(transformed.y);
        // The box is already transformed, so the raw conversions are used to avoid transforming it
        // twice.
        int screenWidth = rawToScreenWidth(transformed.x, transformed.width);
        int screenHeight = rawToScreenHeight(transformed.y, transformed.height);
        float sourceX = u0 * asset.textureWidth();
        float sourceY = v0 * asset.textureHeight();
        int sourceRegionWidth = Math.max(
            1, Math.round((u1 - u0) * asset.textureWidth())
        );
        int sourceRegionHeight = Math.max(
            1, Math.round((v1 - v0) * asset.textureHeight())
        );
        graphics.blit(
            RenderPipelines.GUI_TEXTURED,
            asset.textureId(),
            screenX,
            screenY,
            sourceX,
            sourceY,
            screenWidth,
            screenHeight,
            sourceRegionWidth,
            sourceRegionHeight,
            asset.textureWidth(),
            asset.textureHeight(),
            withOpacity(RenderColor.WHITE, opacity)
        );
    }

    /**
     * Zero width, NONE and HIDDEN draw nothing. DOUBLE draws two stripes a third of the width (at
     * least 1): width 9 gives stripes of 3 at insets 0 and 6. DOTTED dashes are one width long and
     * DASHED three, each followed by an equal gap; a 40-long edge with a dashed width of 2 gets
     * dashes at 0, 12, 24 and 36, the last cut to 4. Any other style is one full-width band,
     * shaded when it is not SOLID.
     */
    private void renderBorderSide(
        GuiBox box,
        GuiBorderSide side,
        Side edge,
        float opacity
    ) {
        if (side.width() <= 0.0f
            || side.style() == GuiBorderStyle.NONE
            || side.style() == GuiBorderStyle.HIDDEN) {
            return;
        }
        if (side.style() == GuiBorderStyle.DOUBLE) {
            float stripe = Math.max(1.0f, side.width() / 3.0f);
            renderSideSegment(box, edge, 0.0f, stripe, side.color(), opacity);
            renderSideSegment(
                box, edge, Math.max(stripe, side.width() - stripe), stripe,
                side.color(), opacity
            );
            return;
        }
        if (side.style() == GuiBorderStyle.DOTTED || side.style() == GuiBorderStyle.DASHED) {
            float dash = side.style() == GuiBorderStyle.DOTTED
                ? side.width() : side.width() * 3.0f;
            float length = edge.horizontal() ? box.width : box.height;
            for (float offset = 0.0f; offset < length; offset += dash * 2.0f) {
                renderSideDash(box, edge, offset, Math.min(dash, length - offset), side, opacity);
            }
            return;
        }
        var color = side.style() == GuiBorderStyle.SOLID
            ? side.color()
            : adjustedBorderColor(side.color(), side.style(), edge);
        renderSideSegment(box, edge, 0.0f, side.width(), color, opacity);
    }

    /**
     * Cuts one dash along the given edge; dotted dashes get a radius of half the width so they
     * come out rounded.
     */
    private void renderSideDash(
        GuiBox box,
        Side edge,
        float offset,
        float length,
        GuiBorderSide side,
        float opacity
    ) {
        var segment = switch (edge) {
            case TOP -> new GuiBox(
                box.x + offset, box.y, length, side.width()
            );
            case RIGHT -> new GuiBox(
                box.right() - side.width(), box.y + offset, side.width(), length
            );
            case BOTTOM -> new GuiBox(
                box.x + offset, box.bottom() - side.width(), length, side.width()
            );
            case LEFT -> new GuiBox(
                box.x, box.y + offset, side.width(), length
            );
        };
        renderSolidBox(
            segment,
            side.color(),
            opacity,
            side.style() == GuiBorderStyle.DOTTED ? side.width() * 0.5f : 0.0f
        );
    }

    /**
     * inset is measured from the box's outer edge inward, so the RIGHT and BOTTOM segments are
     * placed back from the far edge.
     */
    private void renderSideSegment(
        GuiBox box,
        Side edge,
        float inset,
        float width,
        RenderColor color,
        float opacity
    ) {
        var segment = switch (edge) {
            case TOP -> new GuiBox(box.x, box.y + inset, box.width, width);
            case RIGHT -> new GuiBox(
                box.right() - inset - width, box.y, width, box.height
            );
            case BOTTOM -> new GuiBox(
                box.x, box.bottom() - inset - width, box.width, width
            );
            case LEFT -> new GuiBox(box.x + inset, box.y, width, box.height);
        };
        renderSolidBox(segment, color, opacity, 0.0f);
    }

    private void renderSolidBox(
        GuiBox box,
        RenderColor color,
        float opacity,
        float radius
    ) {
        var pass = paintOnlyStyle(opacity, radius);
        pass.backgroundColor = color;
        RoundedGuiRenderer.render(
            graphics, screenSpace, scissorStack.peek(), box, pass, animationTimeSeconds,
            paintScaleX(), false
        );
    }

    /**
     * Every feature pass starts from a fresh default style holding only opacity and a non-negative
     * radius, so only the field the caller sets afterwards is drawn.
     */
    private static GuiStyle paintOnlyStyle(float opacity, float radius) {
        var style = new GuiStyle();
        style.opacity = opacity;
        style.cornerRadius = Math.max(0.0f, radius);
        return style;
    }

    /**
     * Maps the three asset-backed image kinds to their source. Every other kind returns null and
     * is painted procedurally by the callers.
     */
    private static GuiAssetSource assetSource(GuiImage image) {
        if (image instanceof GuiImage.Raster raster) return raster.source();
        if (image instanceof GuiImage.Svg svg) return svg.source();
        if (image instanceof GuiImage.RetainedSvg retained) return retained.document();
        return null;
    }

    /**
     * Returns false and draws nothing when there is no cursor or its asset is not ready. The
     * hotspot is subtracted so it lands on the pointer: pointer (100, 80) with hotspot (4, 2) puts
     * the image at (96, 78).
     */
    boolean renderSoftwareCursor(GuiSoftwareCursor cursor, float pointerX, float pointerY) {
        if (cursor == null || !imageReady(cursor.image())) {
            return false;
        }
        var style = new GuiStyle();
        style.color = RenderColor.WHITE;
        style.opacity = 1.0f;
        var bounds = new GuiBox(
            pointerX - cursor.hotspotX(),
            pointerY - cursor.hotspotY(),
            cursor.width(),
            cursor.height()
        );
        renderImage(cursor.image(), bounds, style, GuiImageFit.STRETCH, 0.0f, false, false);
        return true;
    }

    /**
     * Procedural images have no asset to wait for and count as ready. SVG animations are sampled
     * first so readiness reflects the current time.
     */
    private boolean imageReady(GuiImage image) {
        var source = assetSource(image);
        if (source == null) {
            return true;
        }
        sampleRetainedSvg(source);
        return GuiAssetManager.resolve(source).ready();
    }

    private static float maximumBorderWidth(GuiBorder border) {
        return Math.max(
            Math.max(border.top().width(), border.right().width()),
            Math.max(border.bottom().width(), border.left().width())
        );
    }

    /**
     * INSET and GROOVE lighten the bottom and right sides, OUTSET and RIDGE lighten the top and
     * left, and all other sides and styles darken. Alpha is kept. Example: a red channel of 200
     * becomes 250 when lightened and 144 when darkened.
     */
    private static RenderColor adjustedBorderColor(
        RenderColor color,
        GuiBorderStyle style,
        Side edge
    ) {
        boolean lighten = switch (style) {
            case INSET, GROOVE -> edge == Side.BOTTOM || edge == Side.RIGHT;
            case OUTSET, RIDGE -> edge == Side.TOP || edge == Side.LEFT;
            default -> false;
        };
        float factor = lighten ? 1.25f : 0.72f;
        return RenderColor.argb(
            color.alpha(),
            Math.round(color.red() * factor),
            Math.round(color.green() * factor),
            Math.round(color.blue() * factor)
        );
    }

    private enum Side {
        TOP,
        RIGHT,
        BOTTOM,
        LEFT;

        /**
         * Tells renderBorderSide whether a dash run goes along the box's width or its height.
         */
        boolean horizontal() {
            return this == TOP || this == BOTTOM;
        }
    }

    /**
     * Uses the same rounded renderer as boxes but with its final flag set; every other rounded
     * call in this class passes false.
     */
    void renderCircle(GuiBox box, GuiStyle style) {
        if (graphics == null) {
            return;
        }
        RoundedGuiRenderer.render(
            graphics,
            screenSpace,
            scissorStack.peek(),
            transformBox(box),
            style,
            animationTimeSeconds,
            paintScaleX(),
            true
        );
    }

    void renderText(Component text, GuiFont guiFont, float x, float y, GuiStyle style) {
        renderText(text, guiFont, x, y, style, 0.0f);
    }

    /**
     * When the browser engine produced a shaped layout and the text renderer accepts it, nothing
     * else is drawn. Otherwise, or without a graphics object, it falls through to the vanilla font
     * path.
     */
    void renderText(Component text, GuiFont guiFont, float x, float y, GuiStyle style, float maxWidth) {
        var browserLayout = browserLayout(text, guiFont, style, maxWidth);
        if (browserLayout != null && graphics != null) {
            float coordinateScale = textCoordinateScale();
            float deviceScale = textDeviceScale(coordinateScale);
            int screenX = screenSpace.toScreenX(transformX(x));
            int screenY = screenSpace.toScreenY(transformY(y));
            var scissor = scissorStack.peek();
            if (GuiTextRenderer.render(
                graphics,
                scissor,
                browserLayout,
                screenX,
                screenY,
                coordinateScale,
                deviceScale,
                style.opacity,
                lcdUnsafeDepth > 0
            )) {
                return;
            }
        }

        var resolved = resolvedFont(guiFont, style.textScalePixels);
        var font = resolved.font();
        if (graphics == null || font == null) {
            return;
        }

        // maxWidth is in design units; 0 or less means no wrapping.
        var lines = wrapText(resolved, text, guiFont, style.textScalePixels, maxWidth);
        float textScale = textScale(resolved, style.textScalePixels);
        int screenX = screenSpace.toScreenX(transformX(x));
        int screenY = screenSpace.toScreenY(transformY(y));
        // Combines screen scale, the resolved font's scale and the signed paint scale, so a
        // mirrored transform gives a negative scale and the text is drawn flipped.
        float screenTextScale = screenSpace.scale() * textScale * signedPaintScaleX();
        int baseColor = withOpacity(style.color, style.opacity);

        // The glow copies are drawn first, then the effect shadow, then the main text on top. The
        // vanilla text shadow is requested only when no effect shadow is set, so the two are never
        // both drawn.
        if (style.textEffectGlow != null) {
            renderTextGlow(resolved, lines, screenX, screenY, screenTextScale, style, style.textEffectGlow, style.opacity);
        }
        if (style.textEffectShadow != null) {
            renderTextShadow(resolved, lines, screenX, screenY, screenTextScale, style, style.textEffectShadow, style.opacity);
        }
        drawTextLines(resolved, lines, screenX, screenY, screenTextScale, style, baseColor,
            style.textEffectShadow == null && style.textShadow);
    }

    /**
     * Draws a loaded asset fitted into box. Empty transformed boxes, missing sources and assets
     * that are not ready or lack positive sizes draw nothing. The fit layout is computed in
     * transformed design coordinates and then converted to screen pixels.
     */
    void renderImage(
        GuiAssetSource source,
        GuiBox box,
        GuiStyle style,
        GuiImageFit fit,
        float rotationDegrees,
        boolean mirrorHorizontal,
        boolean mirrorVertical
    ) {
        var transformedBox = transformBox(box);
        if (graphics == null || source == null || transformedBox.width <= 0.0f || transformedBox.height <= 0.0f) {
            return;
        }

        sampleRetainedSvg(source);
        var asset = GuiAssetManager.resolve(source);
        if (!asset.ready() || asset.textureId() == null || asset.width() <= 0 || asset.height() <= 0
            || asset.textureWidth() <= 0 || asset.textureHeight() <= 0) {
            return;
        }

        var layout = GuiImageRenderLayout.resolve(
            transformedBox,
            asset.width(),
            asset.height(),
            fit,
            rotationDegrees
        );
        if (layout.quadWidth() <= 0.0f || layout.quadHeight() <= 0.0f) {
            return;
        }

        // Only COVER can overflow the box, so only it pushes a scissor; the untransformed box is
        // passed because pushScissor applies the transform itself.
        boolean clipped = fit == GuiImageFit.COVER;
        if (clipped) {
            pushScissor(box);
        }
        int screenQuadX = screenSpace.toScreenX(layout.quadX());
        int screenQuadY = screenSpace.toScreenY(layout.quadY());
        int screenQuadWidth = rawToScreenWidth(layout.quadX(), layout.quadWidth());
        int screenQuadHeight = rawToScreenHeight(layout.quadY(), layout.quadHeight());
        float screenCenterX = screenQuadX + screenQuadWidth * 0.5f;
        float screenCenterY = screenQuadY + screenQuadHeight * 0.5f;
        float normalizedAngle = GuiEffectMath.normalizeAngle(rotationDegrees);
        boolean transformed = normalizedAngle != 0.0f || mirrorHorizontal || mirrorVertical;
        if (transformed) {
            // Rotate and mirror around the quad centre; the blit then draws at the local origin.
            var pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(screenCenterX, screenCenterY);
            pose.rotate((float) Math.toRadians(normalizedAngle));
            pose.scale(mirrorHorizontal ? -1.0f : 1.0f, mirrorVertical ? -1.0f : 1.0f);
            pose.translate(-screenQuadWidth * 0.5f, -screenQuadHeight * 0.5f);
        }

        // The whole texture is sampled into the quad. The quad sits at the translated origin when
        // the pose was changed, and at its screen position otherwise.
        graphics.blit(
            RenderPipelines.GUI_TEXTURED,
            asset.textureId(),
            transformed ? 0 : screenQuadX,
            transformed ? 0 : screenQuadY,
            0.0f,
            0.0f,
            screenQuadWidth,
            screenQuadHeight,
            asset.textureWidth(),
            asset.textureHeight(),
            asset.textureWidth(),
            asset.textureHeight(),
            withOpacity(style.color, style.opacity)
        );
        if (transformed) {
            graphics.pose().popMatrix();
        }
        if (clipped) {
            popScissor();
        }
    }

    /**
     * Clips the preview to the box and dispatches on the preview mode; the preview methods receive
     * the transformed box.
     */
    void renderEntityModel(EntityModelComponent component, GuiBox box) {
        var transformedBox = transformBox(box);
        if (graphics == null || transformedBox.width <= 0.0f || transformedBox.height <= 0.0f || component == null) {
            return;
        }

        var client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        pushScissor(box);
        try {
            switch (component.previewMode()) {
                case PLAYER_SKIN -> renderPlayerSkinPreview(client, component, transformedBox);
                case PLAYER_UUID -> renderPlayerUuidPreview(client, component, transformedBox);
                case ENTITY_TYPE -> renderSyntheticEntityPreview(client, component, transformedBox);
            }
        } finally {
            popScissor();
        }
    }

    /**
     * Example: blur 10 and spread 4 give round(14 * 0.7) = 10 copies (kept within 4 to 16) on a
     * ring of radius (10 + 2) * 0.35 * screen scale, which is 8.4 px at scale 2. Each copy uses
     * 32% of the glow colour's alpha, and offsets are rounded to whole pixels.
     */
    private void renderTextGlow(
        GuiFontManager.ResolvedFont resolved,
        List<FormattedCharSequence> lines,
        int screenX,
        int screenY,
        float screenTextScale,
        GuiStyle style,
        GuiGlow glow,
        float opacity
    ) {
        // Glow is approximated by drawing faint copies of the text on a circle around it.
        int sampleCount = Math.max(4, Math.min(16, Math.round((glow.blur() + glow.spread()) * 0.7f)));
        float radius = Math.max(1.0f, (glow.blur() + glow.spread() * 0.5f) * screenSpace.scale() * 0.35f);
        int baseColor = GuiEffectMath.withOpacity(glow.color(), opacity);
        for (int sample = 0; sample < sampleCount; sample++) {
            double angle = Math.PI * 2.0 * sample / sampleCount;
            float offsetX = (float) Math.cos(angle) * radius;
            float offsetY = (float) Math.sin(angle) * radius;
            float strength = 0.32f;
            drawTextLines(
                resolved,
                lines,
                screenX + Math.round(offsetX),
                screenY + Math.round(offsetY),
                screenTextScale,
                style,
                GuiEffectMath.scaleAlpha(baseColor, strength),
                false
            );
        }
    }

    /**
     * The shadow is moved by its offset times the screen scale. A ring of 4 to 12 copies at 24%
     * alpha softens it, and a full-strength copy is drawn at the offset itself. Example: blur 4
     * and spread 0 give round(2.4) = 2 copies, raised to the minimum of 4.
     */
    private void renderTextShadow(
        GuiFontManager.ResolvedFont resolved,
        List<FormattedCharSequence> lines,
        int screenX,
        int screenY,
        float screenTextScale,
        GuiStyle style,
        GuiShadow shadow,
        float opacity
    ) {
        int sampleCount = Math.max(4, Math.min(12, Math.round((shadow.blur() + shadow.spread()) * 0.6f)));
        float radius = Math.max(1.0f, (shadow.blur() + shadow.spread() * 0.5f) * screenSpace.scale() * 0.3f);
        int baseColor = GuiEffectMath.withOpacity(shadow.color(), opacity);
        int baseX = screenX + Math.round(shadow.offsetX() * screenSpace.scale());
        int baseY = screenY + Math.round(shadow.offsetY() * screenSpace.scale());

        for (int sample = 0; sample < sampleCount; sample++) {
            double angle = Math.PI * 2.0 * sample / sampleCount;
            float offsetX = (float) Math.cos(angle) * radius;
            float offsetY = (float) Math.sin(angle) * radius;
            drawTextLines(
                resolved,
                lines,
                baseX + Math.round(offsetX),
                baseY + Math.round(offsetY),
                screenTextScale,
                style,
                GuiEffectMath.scaleAlpha(baseColor, 0.24f),
                false
            );
        }

        drawTextLines(resolved, lines, baseX, baseY, screenTextScale, style, baseColor, false);
    }

    /**
     * The pose is moved to the screen position, scaled and shifted down by the baseline offset.
     * Because the line step is applied after the scale, it is measured in the font's own units.
     * Letter spacing is divided by the text scale so it stays in design units after scaling, with
     * a tiny floor against dividing by zero.
     */
    private void drawTextLines(
        GuiFontManager.ResolvedFont resolved,
        List<FormattedCharSequence> lines,
        int screenX,
        int screenY,
        float screenTextScale,
        GuiStyle style,
        int color,
        boolean shadow
    ) {
        var font = resolved.font();
        if (font == null || graphics == null) {
            return;
        }
        var pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(screenX, screenY);
        pose.scale(screenTextScale, screenTextScale);
        pose.translate(0.0f, resolved.baselineOffset());
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            pose.pushMatrix();
            float lineStep = resolved.pixelSize() * style.lineHeightMultiplier;
            pose.translate(0.0f, lineIndex * lineStep);
            drawTextLine(
                font,
                lines.get(lineIndex),
                style.letterSpacing / Math.max(0.0001f, textScale(resolved, style.textScalePixels)),
                color,
                shadow
            );
            pose.popMatrix();
        }
        pose.popMatrix();
    }

    /**
     * Splits text into lines for a design-space maxWidth. The width is converted to font units and
     * the result is cached by Component identity.
     */
    private List<FormattedCharSequence> wrapText(
        GuiFontManager.ResolvedFont resolved,
        Component text,
        GuiFont guiFont,
        float textScalePixels,
        float maxWidth
    ) {
        var font = resolved.font();
        var effectiveFont = effectiveFont(guiFont);
        // Example: maxWidth 100 at a text scale of 0.5 gives a wrap width of 200 font units.
        // Positive widths never round to 0, because 0 is reserved for "no wrapping".
        int wrapWidth = maxWidth <= 0.0f ? 0 : Math.max(1, Math.round(maxWidth / textScale(resolved, textScalePixels)));
        var cached = wrappedTextCache.get(text);
        // A cached result is reused only for the same GuiFont, the same Font instance and the same
        // wrap width, all compared by reference or value as in matches.
        if (cached != null && cached.matches(effectiveFont, font, wrapWidth)) {
            return cached.lines;
        }

        var styledText = effectiveFont.apply(text);
        List<FormattedCharSequence> lines;
        if (font != null && wrapWidth != 0) {
            lines = font.split(styledText, wrapWidth);
            // An empty split still yields one empty line, so line counts used for heights are at
            // least 1.
            if (lines.isEmpty()) {
                lines = List.of(Component.empty().getVisualOrderText());
            }
        } else {
            lines = List.of(styledText.getVisualOrderText());
        }
        wrappedTextCache.put(text, new WrappedTextCacheEntry(effectiveFont, font, wrapWidth, lines));
        return lines;
    }

    /**
     * Asset images go through the source overload with rotation and mirroring. Any other image
     * becomes a single background layer filling the box with the style's corner radius and
     * opacity, starting at depth 0.
     */
    void renderImage(
        GuiImage image,
        GuiBox box,
        GuiStyle style,
        GuiImageFit fit,
        float rotationDegrees,
        boolean mirrorHorizontal,
        boolean mirrorVertical
    ) {
        if (image == null) return;
        var source = assetSource(image);
        if (source != null) {
            renderImage(source, box, style, fit, rotationDegrees, mirrorHorizontal, mirrorVertical);
            return;
        }
        renderBackgroundLayer(
            box,
            box,
            transformBox(box),
            GuiBorder.uniform(0.0f, GuiBorderStyle.NONE, RenderColor.TRANSPARENT, style.cornerRadius),
            Math.max(0.0f, style.cornerRadius),
            style.opacity,
            GuiBackgroundLayer.image(image),
            0
        );
    }

    /**
     * A maxWidth of 0 or less means unbounded width, and the height is always unbounded. Device
     * scale and font policy come from this context.
     */
    GuiTextLayout layoutText(GuiRichText text, GuiTextStyle style, float maxWidth) {
        float width = maxWidth <= 0.0f ? Float.POSITIVE_INFINITY : maxWidth;
        float coordinateScale = textCoordinateScale();
        return GuiTextEngine.layout(
            text,
            new GuiTextConstraints(
                width,
                Float.POSITIVE_INFINITY,
                textDeviceScale(coordinateScale),
                fontPolicy
            )
        );
    }

    /**
     * Keeps the caller's width and height limits but replaces the device scale and font policy
     * with this context's.
     */
    GuiTextLayout layoutText(GuiRichText text, GuiTextConstraints constraints) {
        float coordinateScale = textCoordinateScale();
        return GuiTextEngine.layout(
            text,
            new GuiTextConstraints(
                constraints.maxWidth(),
                constraints.maxHeight(),
                textDeviceScale(coordinateScale),
                fontPolicy
            )
        );
    }

    float measureTextWidth(GuiRichText text, GuiTextStyle style, float maxWidth) {
        return layoutText(text, style, maxWidth).metrics().width();
    }

    float measureTextHeight(GuiRichText text, GuiTextStyle style, float maxWidth) {
        return layoutText(text, style, maxWidth).metrics().height();
    }

    /**
     * Natively shaped layouts go to the text renderer. Otherwise, or if that renderer declines,
     * the plain string is redrawn through the vanilla path with a GuiStyle built from the rich
     * style.
     */
    void renderText(
        GuiRichText text,
        GuiTextStyle style,
        float x,
        float y,
        float maxWidth,
        float opacity
    ) {
        var layout = layoutText(text, style, maxWidth);
        if (graphics != null && layout.nativeShaped()) {
            float coordinateScale = textCoordinateScale();
            float deviceScale = textDeviceScale(coordinateScale);
            int screenX = screenSpace.toScreenX(transformX(x));
            int screenY = screenSpace.toScreenY(transformY(y));
            if (GuiTextRenderer.render(
                graphics,
                scissorStack.peek(),
                layout,
                screenX,
                screenY,
                coordinateScale,
                deviceScale,
                opacity,
                lcdUnsafeDepth > 0
            )) {
                return;
            }
        }

        // Fall back to the vanilla font path with a style derived from the rich text style.
        var legacy = new GuiStyle();
        legacy.textScalePixels = style.fontSize();
        legacy.letterSpacing = style.letterSpacing();
        legacy.lineHeightMultiplier = style.lineHeight();
        legacy.opacity = opacity;
        legacy.textShadow = false;
        // The vanilla path can only draw one colour, so a gradient paint uses its first stop.
        legacy.color = style.paint().isSolid()
            ? style.paint().solidColor()
            : style.paint().gradient().stops().getFirst().color();
        renderText(
            Component.literal(text.text()),
            GuiFont.family(style.family()),
            x,
            y,
            legacy,
            maxWidth
        );
    }

    private float textScale(GuiFontManager.ResolvedFont resolved, float textScalePixels) {
        return resolved.scaleFor(textScalePixels);
    }

    /**
     * With no letter spacing the whole line is drawn in one call. Otherwise each code point is
     * rebuilt as a one-character component with its original style and drawn at an advancing x
     * held in a one-element array (lambdas cannot change locals). The advance is the glyph width
     * plus the spacing, and returning true keeps the iteration going.
     */
    private void drawTextLine(Font font, FormattedCharSequence line, float spacing, int color, boolean shadow) {
        if (Math.abs(spacing) < 0.001f) {
            graphics.text(font, line, 0, 0, color, shadow);
            return;
        }
        // With letter spacing, each code point is drawn on its own and advanced manually.
        float[] x = {0.0f};
        line.accept((index, style, codePoint) -> {
            var glyph = Component.literal(new String(Character.toChars(codePoint)))
                .setStyle(style)
                .getVisualOrderText();
            var pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(x[0], 0.0f);
            graphics.text(font, glyph, 0, 0, color, shadow);
            pose.popMatrix();
            x[0] += font.width(glyph) + spacing;
            return true;
        });
    }

    /**
     * Spacing falls only between code points, so "abc" with spacing 2 adds 4 and empty text adds
     * nothing.
     */
    private static float spacingWidth(FormattedCharSequence text, float letterSpacing) {
        if (Math.abs(letterSpacing) < 0.001f) {
            return 0.0f;
        }
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return Math.max(0, count[0] - 1) * letterSpacing;
    }

    private float lineHeight(GuiFontManager.ResolvedFont resolved, float textScalePixels) {
        return resolved.lineHeightFor(textScalePixels);
    }

    private float lineHeight(float textScalePixels) {
        return lineHeight(resolvedFont(GuiFont.DEFAULT, textScalePixels), textScalePixels);
    }

    private GuiFont effectiveFont(GuiFont guiFont) {
        return guiFont == null ? GuiFont.DEFAULT : guiFont;
    }

    /**
     * Returns a shaped layout only when the font uses the browser engine, the engine is available
     * and the result is natively shaped. Every other case returns null, which callers treat as
     * "use the vanilla font". The device scale is floored at 0.01.
     */
    private GuiTextLayout browserLayout(
        Component text,
        GuiFont guiFont,
        GuiStyle style,
        float maxWidth
    ) {
        var effective = effectiveFont(guiFont);
        if (!effective.usesBrowserEngine() || !GuiTextEngine.available()) {
            return null;
        }
        var constraints = new GuiTextConstraints(
            maxWidth <= 0.0f ? Float.POSITIVE_INFINITY : maxWidth,
            Float.POSITIVE_INFINITY,
            Math.max(0.01f, textDeviceScale(textCoordinateScale())),
            fontPolicy
        );
        var layout = GuiTextEngine.layout(
            text, browserStyle(effective, style), constraints
        );
        return layout.nativeShaped() ? layout : null;
    }

    /**
     * Screen scale times paint scale, floored at 0.01; for example 2 * 1.5 = 3.
     */
    private float textCoordinateScale() {
        return Math.max(0.01f, screenSpace.scale() * paintScaleX());
    }

    private float textDeviceScale(float coordinateScale) {
        return GuiTextRenderer.deviceScale(coordinateScale, guiScale);
    }

    /**
     * Maps a legacy style onto the browser text style. The legacy text shadow becomes a 1,1 offset
     * shadow in half-alpha black; the effect shadow and glow follow, each passed to builder.shadow
     * in that order when present.
     */
    private static GuiTextStyle browserStyle(GuiFont guiFont, GuiStyle style) {
        var builder = GuiTextStyle.builder()
            .family(guiFont.family())
            .fontSize(style.textScalePixels)
            .weight(guiFont.weight())
            .color(style.color)
            .letterSpacing(style.letterSpacing)
            .lineHeight(style.lineHeightMultiplier);
        if (style.textShadow) {
            builder.shadow(GuiTextShadow.of(
                1.0f, 1.0f, 0.0f, RenderColor.argb(0x80000000)));
        }
        if (style.textEffectShadow != null) {
            builder.shadow(new GuiTextShadow(
                style.textEffectShadow.offsetX(),
                style.textEffectShadow.offsetY(),
                style.textEffectShadow.blur(),
                style.textEffectShadow.spread(),
                GuiTextPaint.solid(style.textEffectShadow.color())
            ));
        }
        if (style.textEffectGlow != null) {
            builder.shadow(GuiTextShadow.glow(
                style.textEffectGlow.blur(),
                style.textEffectGlow.spread(),
                style.textEffectGlow.color()
            ));
        }
        return builder.build();
    }

    /**
     * Converts each edge separately, so adjacent boxes share the same rounded edge; negative
     * extents become 0. A null box yields null.
     */
    private ScreenRectangle toScreenRectangle(GuiBox box) {
        if (box == null) {
            return null;
        }

        int left = screenSpace.toScreenX(box.x);
        int top = screenSpace.toScreenY(box.y);
        int right = screenSpace.toScreenX(box.right());
        int bottom = screenSpace.toScreenY(box.bottom());
        return new ScreenRectangle(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    /**
     * Fonts are chosen for the physical pixel size: 8 design pixels at screen scale 2 and paint
     * scale 1.5 ask for 24.
     */
    private GuiFontManager.ResolvedFont resolvedFont(GuiFont guiFont, float textScalePixels) {
        float effectivePixels = textScalePixels * screenSpace.scale() * paintScaleX();
        return GuiFontManager.resolve(effectiveFont(guiFont), defaultFont, effectivePixels);
    }

    /**
     * Both corners go through the current transform and then to screen pixels; only the
     * axis-aligned part of the transform is applied here.
     */
    void fill(float x1, float y1, float x2, float y2, int color) {
        if (graphics == null) {
            return;
        }

        graphics.fill(
            screenSpace.toScreenX(transformX(x1)),
            screenSpace.toScreenY(transformY(y1)),
            screenSpace.toScreenX(transformX(x2)),
            screenSpace.toScreenY(transformY(y2)),
            color
        );
    }

    void fillVisible(float x1, float y1, float x2, float y2, int color) {
        if (graphics == null) return;
        int screenX1 = screenSpace.toScreenX(transformX(x1));
        int screenY1 = screenSpace.toScreenY(transformY(y1));
        int screenX2 = screenSpace.toScreenX(transformX(x2));
        int screenY2 = screenSpace.toScreenY(transformY(y2));
        // Keep at least one screen pixel so thin fills never vanish.
        if (screenX2 <= screenX1) screenX2 = screenX1 + 1;
        if (screenY2 <= screenY1) screenY2 = screenY1 + 1;
        graphics.fill(screenX1, screenY1, screenX2, screenY2, color);
    }

    /**
     * Transforms the box, converts it to screen pixels, takes its bounds under the current pose
     * and intersects the result with the parent scissor. The graphics scissor is then enabled with
     * that screen rectangle. An empty intersection becomes an empty rectangle, so nested clips
     * outside their parent hide everything. Without a graphics object nothing is pushed, and
     * popScissor is then a no-op too.
     */
    void pushScissor(GuiBox box) {
        if (graphics == null) {
            return;
        }

        var transformed = transformBox(box);
        var raw = toScreenRectangle(transformed);
        if (raw == null) {
            return;
        }
        var posed = raw.transformMaxBounds(graphics.pose());
        ScreenRectangle clipped = scissorStack.isEmpty()
            ? posed
            : Objects.requireNonNullElse(scissorStack.peek().intersection(posed), ScreenRectangle.empty());
        // Exactly one stack entry is pushed per enableScissor call, which keeps popScissor's
        // disableScissor paired with it.
        scissorStack.push(clipped);

        // The rectangle is already in screen space, so enable the scissor under an identity pose.
        var pose = graphics.pose();
        pose.pushMatrix();
        pose.identity();
        try {
            graphics.enableScissor(clipped.left(), clipped.top(), clipped.right(), clipped.bottom());
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Captures the current scissor, possibly null for "unclipped"; must be paired with
     * popExteriorPaintScope.
     */
    void pushExteriorPaintScope() {
        exteriorPaintScopes.push(new ExteriorPaintScope(scissorStack.peek()));
    }

    void popExteriorPaintScope() {
        if (!exteriorPaintScopes.isEmpty()) {
            exteriorPaintScopes.pop();
        }
    }

    private ScreenRectangle exteriorPaintScissor() {
        var scope = exteriorPaintScopes.peek();
        return selectExteriorPaintScissor(scissorStack.peek(),
            scope == null ? null : scope.ancestorScissor(), scope != null);
    }

    /**
     * Inside a scope the ancestor scissor is used even when it is null, which paints without
     * clipping; outside any scope the current scissor is used.
     */
    static ScreenRectangle selectExteriorPaintScissor(
        ScreenRectangle currentScissor,
        ScreenRectangle ancestorScissor,
        boolean exteriorScopeActive
    ) {
        return exteriorScopeActive ? ancestorScissor : currentScissor;
    }

    /**
     * Clips only the requested axes; the other axis spans the whole design viewport from 0.
     * Example: clipX only gives box.x and box.width with y from 0 to designHeight. With both flags
     * false nothing is pushed, so the caller must not pop.
     */
    void pushAxisScissor(GuiBox box, boolean clipX, boolean clipY) {
        if (!clipX && !clipY) return;
        pushScissor(new GuiBox(
            clipX ? box.x : 0.0f,
            clipY ? box.y : 0.0f,
            clipX ? box.width : screenSpace.designWidth(),
            clipY ? box.height : screenSpace.designHeight()
        ));
    }

    /**
     * Pairs with the enableScissor call made by pushScissor.
     */
    void popScissor() {
        if (graphics == null || scissorStack.isEmpty()) {
            return;
        }

        scissorStack.pop();
        graphics.disableScissor();
    }

    /**
     * Drops exterior scopes too. With a graphics object each scissor is popped one by one so its
     * disable calls unwind as well.
     */
    void resetScissors() {
        exteriorPaintScopes.clear();
        if (graphics == null) {
            scissorStack.clear();
            return;
        }

        while (!scissorStack.isEmpty()) {
            popScissor();
        }
    }

    /**
     * Advances retained SVG animations to this context's time; called before each asset lookup so
     * the resolved asset matches the frame.
     */
    private void sampleRetainedSvg(GuiAssetSource source) {
        if (source instanceof GuiSvgDocument document) {
            document.sampleAnimations(animationTimeSeconds);
        }
    }

    /**
     * Multiplies only the alpha byte and clamps it to 0..255, so opacities above 1 saturate.
     * Example: 0x80FF0000 at opacity 0.5 gives alpha 128 * 0.5 = 64, that is 0x40FF0000.
     */
    int withOpacity(int color, float opacity) {
        int alpha = (color >>> 24) & 0xFF;
        int multiplied = Math.max(0, Math.min(255, Math.round(alpha * opacity)));
        return (multiplied << 24) | (color & 0x00FFFFFF);
    }

    int withOpacity(RenderColor color, float opacity) {
        return withOpacity(color.argb(), opacity);
    }

    private int toScreenWidth(float x, float width) {
        int left = screenSpace.toScreenX(transformX(x));
        int right = screenSpace.toScreenX(transformX(x + width));
        return Math.max(1, right - left);
    }

    private int toScreenHeight(float y, float height) {
        int top = screenSpace.toScreenY(transformY(y));
        int bottom = screenSpace.toScreenY(transformY(y + height));
        return Math.max(1, bottom - top);
    }

    /**
     * For coordinates that are already transformed; the width is the difference of the two rounded
     * edges, at least 1 pixel.
     */
    private int rawToScreenWidth(float x, float width) {
        int left = screenSpace.toScreenX(x);
        int right = screenSpace.toScreenX(x + width);
        return Math.max(1, right - left);
    }

    private int rawToScreenHeight(float y, float height) {
        int top = screenSpace.toScreenY(y);
        int bottom = screenSpace.toScreenY(y + height);
        return Math.max(1, bottom - top);
    }

    private float transformX(float x) {
        var transform = currentTransform();
        return x * transform.scaleX + transform.offsetX;
    }

    private float transformY(float y) {
        var transform = currentTransform();
        return y * transform.scaleY + transform.offsetY;
    }

    /**
     * Maps both corners and takes the minimum and absolute difference, so a mirrored scale still
     * yields a positive box. Example: scale -1 and offset 200 turn x 10, width 50 into corners 190
     * and 140, giving x 140 and width 50.
     */
    private GuiBox transformBox(GuiBox box) {
        var transform = currentTransform();
        float x0 = box.x * transform.scaleX + transform.offsetX;
        float y0 = box.y * transform.scaleY + transform.offsetY;
        float x1 = box.right() * transform.scaleX + transform.offsetX;
        float y1 = box.bottom() * transform.scaleY + transform.offsetY;
        return new GuiBox(
            Math.min(x0, x1),
            Math.min(y0, y1),
            Math.abs(x1 - x0),
            Math.abs(y1 - y0)
        );
    }

    private RenderTransform currentTransform() {
        return transformStack.peek() == null ? RenderTransform.IDENTITY : transformStack.peek();
    }

    /**
     * Paint scale uses only the horizontal metric and is floored at 0.0001 so that divisions in
     * text layout cannot divide by zero.
     */
    private float paintScaleX() {
        return Math.max(0.0001f, currentTransform().metricScaleX);
    }

    private float signedPaintScaleX() {
        return Math.copySign(paintScaleX(), currentTransform().scaleX);
    }

    /**
     * scaleX/scaleY and offsetX/offsetY map design coordinates numerically. The metric scales
     * track the magnitude of every pushed step, including rotations and skews applied through the
     * pose. poseApplied records whether popTransform must pop a pose matrix.
     */
    private record RenderTransform(
        float scaleX,
        float scaleY,
        float offsetX,
        float offsetY,
        float metricScaleX,
        float metricScaleY,
        boolean poseApplied
    ) {
        private static final RenderTransform IDENTITY =
            new RenderTransform(1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, false);
    }

    private record ExteriorPaintScope(ScreenRectangle ancestorScissor) {
    }

    /**
     * Draws nothing until the skin texture has loaded; a later frame picks it up once it is ready.
     */
    private void renderPlayerSkinPreview(Minecraft client, EntityModelComponent component, GuiBox box) {
        var asset = GuiAssetManager.resolve(component.playerSkinSource());
        if (!asset.ready() || asset.textureId() == null) {
            return;
        }

        renderPlayerSkin(box, asset.textureId(), component.playerSkinModel(), component);
    }

    /**
     * Needs both a UUID and an entity resolved for it; otherwise nothing is drawn.
     */
    private void renderPlayerUuidPreview(Minecraft client, EntityModelComponent component, GuiBox box) {
        if (component.playerUuid() == null) {
            return;
        }

        var previewEntity = component.resolvePlayerPreviewEntity(client);
        if (previewEntity == null) {
            return;
        }

        renderEntityPreview(client, component, box, previewEntity);
    }

    private void renderSyntheticEntityPreview(Minecraft client, EntityModelComponent component, GuiBox box) {
        var entity = component.resolvePreviewEntity(client);
        if (entity == null) {
            return;
        }

        renderEntityPreview(client, component, box, entity);
    }

    /**
     * Sets the entity's own rotation before extracting its render state, so the state carries the
     * animated yaw and pitch. The Z rotation by pi combined with yaw and pitch forms the model
     * rotation, and the box, already in transformed design space, is converted straight to screen
     * pixels.
     */
    private void renderEntityPreview(Minecraft client, EntityModelComponent component, GuiBox box, Entity entity) {
        float pitch = animatedPitch(component);
        float yaw = animatedYaw(component);
        float cameraOffsetY = animatedCameraOffsetY(component);
        float zoom = animatedZoom(component);
        entity.setYRot(180.0f + yaw);
        entity.setXRot(-pitch);
        // Extracts with a partial tick of 1.0.
        EntityRenderState renderState = client.getEntityRenderDispatcher().extractEntity(entity, 1.0f);
        // Full block and sky light.
        renderState.lightCoords = 0x00F000F0;

        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        rotation.rotateY((float) Math.toRadians(-yaw));
        rotation.rotateX((float) Math.toRadians(pitch));

        int x1 = screenSpace.toScreenX(box.x);
        int y1 = screenSpace.toScreenY(box.y);
        int x2 = screenSpace.toScreenX(box.right());
        int y2 = screenSpace.toScreenY(box.bottom());
        // Example: a 160x200 pixel box at zoom 1 gives 160 * 0.625 = 100.
        float previewScale = Math.min(
            rawToScreenWidth(box.x, box.width),
            rawToScreenHeight(box.y, box.height)
        ) * 0.625f * zoom;
        // The vertical pivot is half the entity's bounding height plus the component's pivot and
        // the animated camera offset.
        Vector3f translation = new Vector3f(
            0.0f,
            renderState.boundingBoxHeight / 2.0f + component.yPivotValue() + cameraOffsetY,
            0.0f
        );

        graphics.entity(renderState, previewScale, translation, rotation, null, x1, y1, x2, y2);
    }

    /**
     * Scale depends on box height only: 200 pixels at zoom 1 give about 91.3.
     */
    private void renderPlayerSkin(
        GuiBox box,
        Identifier textureId,
        PlayerModelType modelType,
        EntityModelComponent component
    ) {
        var model = playerModel(modelType);
        if (model == null) {
            return;
        }

        float pitch = animatedPitch(component);
        float yaw = animatedYaw(component);
        float cameraOffsetY = animatedCameraOffsetY(component);
        float zoom = animatedZoom(component);
        int x1 = screenSpace.toScreenX(box.x);
        int y1 = screenSpace.toScreenY(box.y);
        int x2 = screenSpace.toScreenX(box.right());
        int y2 = screenSpace.toScreenY(box.bottom());
        float previewScale = rawToScreenHeight(box.y, box.height) * 0.4564706f * zoom;

        graphics.skin(model, textureId, previewScale, pitch, yaw, component.yPivotValue() + cameraOffsetY, x1, y1, x2, y2);
    }

    private PlayerModel playerModel(PlayerModelType type) {
        var client = Minecraft.getInstance();
        if (client == null) {
            return null;
        }

        // Rebake the cached models whenever the client's model set has been reloaded.
        var loadedModels = client.getEntityModels();
        // The cache is static and shared by all contexts; both models are rebuilt together, so
        // they always come from the same model set.
        if (loadedModels != playerModelLoader || widePlayerModel == null || slimPlayerModel == null) {
            playerModelLoader = loadedModels;
            widePlayerModel = new PlayerModel(loadedModels.bakeLayer(ModelLayers.PLAYER), false);
            slimPlayerModel = new PlayerModel(loadedModels.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        }

        // Every type other than SLIM gets the wide model.
        return type == PlayerModelType.SLIM ? slimPlayerModel : widePlayerModel;
    }

    /**
     * With idle animation, the pitch sways by up to 2.4 degrees times the strength, driven by time
     * times the speed. The yaw, camera offset and zoom helpers below follow the same pattern with
     * their own amplitude, frequency and phase.
     */
    private float animatedPitch(EntityModelComponent component) {
        float pitch = component.xRotationValue();
        if (!component.idleAnimationEnabled()) {
            return pitch;
        }

        double time = animationTimeSeconds * component.idleAnimationSpeedValue();
        return pitch + (float) Math.sin(time * 1.15d + 0.55d) * 2.4f * component.idleAnimationStrengthValue();
    }

    private float animatedYaw(EntityModelComponent component) {
        float yaw = component.yRotationValue();
        if (!component.idleAnimationEnabled()) {
            return yaw;
        }

        double time = animationTimeSeconds * component.idleAnimationSpeedValue();
        // Yaw sways by up to 5.5 degrees times the strength.
        return yaw + (float) Math.sin(time * 0.85d) * 5.5f * component.idleAnimationStrengthValue();
    }

    private float animatedCameraOffsetY(EntityModelComponent component) {
        float cameraOffsetY = component.cameraOffsetYValue();
        if (!component.idleAnimationEnabled()) {
            return cameraOffsetY;
        }

        double time = animationTimeSeconds * component.idleAnimationSpeedValue();
        // The camera offset moves by up to 0.08 times the strength.
        return cameraOffsetY + (float) Math.sin(time * 0.7d + 1.1d) * 0.08f * component.idleAnimationStrengthValue();
    }

    private float animatedZoom(EntityModelComponent component) {
        float zoom = component.zoomValue();
        if (!component.idleAnimationEnabled()) {
            return zoom;
        }

        double time = animationTimeSeconds * component.idleAnimationSpeedValue();
        // Zoom is scaled rather than offset: strength 1 at the sine's peak gives zoom * 1.025.
        return zoom * (1.0f + (float) Math.sin(time * 1.05d) * 0.025f * component.idleAnimationStrengthValue());
    }

    /**
     * Holds one wrap result with the font choice, Font instance and wrap width it was made for.
     */
    private static final class WrappedTextCacheEntry {
        private final GuiFont guiFont;
        private final Font font;
        private final int wrapWidth;
        private final List<FormattedCharSequence> lines;

        private WrappedTextCacheEntry(GuiFont guiFont, Font font, int wrapWidth, List<FormattedCharSequence> lines) {
            this.guiFont = guiFont;
            this.font = font;
            this.wrapWidth = wrapWidth;
            this.lines = lines;
        }

        /**
         * GuiFont and Font are compared by reference, so an equal but different instance counts as
         * a miss and triggers a rewrap.
         */
        private boolean matches(GuiFont guiFont, Font font, int wrapWidth) {
            return this.guiFont == guiFont && this.font == font && this.wrapWidth == wrapWidth;
        }
    }
}
