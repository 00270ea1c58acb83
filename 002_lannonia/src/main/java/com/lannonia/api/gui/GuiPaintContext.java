/*
 * Gives a component's custom paint callback a drawing surface that forwards every call to a
 * GuiRenderContext. The owner calls begin with one component, runs the callback, then calls end;
 * between them every public method looks up the bound component through activeComponent and throws
 * IllegalStateException at any other time. BoxOptions and TextOptions are immutable records that
 * are written into reused GuiStyle scratch objects, and their opacity is multiplied by the
 * component's own opacity before the delegate draws. Caller rectangles are copied into one reused
 * GuiBox. end pops any scissors the callback left pushed.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * Drawing primitives available to {@link GuiComponent#paint}.
 *
 * <p>The context is valid only during the paint callback and exposes only the component's
 * already retained geometry.</p>
 */
public final class GuiPaintContext {
    /** Box paint options. Border width and corner radius are clamped to zero and opacity to [0, 1]. */
    public record BoxOptions(RenderColor backgroundColor, RenderColor borderColor, float borderWidth,
                             float cornerRadius, float opacity, GuiShadow shadow, GuiGlow glow,
                             GuiGradient gradient, GuiAnimatedBorder animatedBorder) {
        /**
         * Both colors must be non-null, and the NullPointerException names the field. Negative
         * border width or corner radius becomes 0, and opacity is clamped, so 1.4 becomes 1 and
         * -0.2 becomes 0. Any non-null effect is stored as the result of its copy() method, while
         * a null effect stays null.
         */
        public BoxOptions {
            backgroundColor = Objects.requireNonNull(backgroundColor, "backgroundColor");
            borderColor = Objects.requireNonNull(borderColor, "borderColor");
            borderWidth = Math.max(0f, borderWidth);
            cornerRadius = Math.max(0f, cornerRadius);
            opacity = clampOpacity(opacity);
            shadow = copy(shadow);
            glow = copy(glow);
            gradient = copy(gradient);
            animatedBorder = copy(animatedBorder);
        }

        /**
         * A transparent box with no border, square corners, full opacity and no effects.
         */
        public static BoxOptions defaults() {
            return solid(RenderColor.TRANSPARENT);
        }

        public static BoxOptions solid(RenderColor color) {
            // The null check here reports the parameter name "color" instead of the constructor's
            // "backgroundColor".
            return new BoxOptions(Objects.requireNonNull(color, "color"), RenderColor.TRANSPARENT, 0f, 0f, 1f,
                    null, null, null, null);
        }

        /**
         * Each with method builds a new record through the constructor, so the clamping runs
         * again; withBorder(c, -3) stores width 0, and passing a null color throws.
         */
        public BoxOptions withBackground(RenderColor color) {
            return new BoxOptions(color, borderColor, borderWidth, cornerRadius, opacity, shadow, glow,
                    gradient, animatedBorder);
        }

        public BoxOptions withBorder(RenderColor color, float width) {
            return new BoxOptions(backgroundColor, color, width, cornerRadius, opacity, shadow, glow,
                    gradient, animatedBorder);
        }

        public BoxOptions withCornerRadius(float radius) {
            return new BoxOptions(backgroundColor, borderColor, borderWidth, radius, opacity, shadow,
                    glow, gradient, animatedBorder);
        }

        public BoxOptions withOpacity(float opacity) {
            return new BoxOptions(backgroundColor, borderColor, borderWidth, cornerRadius, opacity, shadow,
                    glow, gradient, animatedBorder);
        }

        public BoxOptions withShadow(GuiShadow shadow) {
            return new BoxOptions(backgroundColor, borderColor, borderWidth, cornerRadius, opacity, shadow,
                    glow, gradient, animatedBorder);
        }

        public BoxOptions withGlow(GuiGlow glow) {
            return new BoxOptions(backgroundColor, borderColor, borderWidth, cornerRadius, opacity, shadow,
                    glow, gradient, animatedBorder);
        }

        public BoxOptions withGradient(GuiGradient gradient) {
            return new BoxOptions(backgroundColor, borderColor, borderWidth, cornerRadius, opacity, shadow,
                    glow, gradient, animatedBorder);
        }

        public BoxOptions withAnimatedBorder(GuiAnimatedBorder animatedBorder) {
            return new BoxOptions(backgroundColor, borderColor, borderWidth, cornerRadius, opacity, shadow,
                    glow, gradient, animatedBorder);
        }

        /**
         * The accessor applies copy() to the stored effect again, so callers get what copy()
         * produces and never the field itself; null stays null.
         */
        public GuiShadow shadow() {
            return copy(shadow);
        }

        public GuiGlow glow() {
            return copy(glow);
        }

        public GuiGradient gradient() {
            return copy(gradient);
        }

        public GuiAnimatedBorder animatedBorder() {
            return copy(animatedBorder);
        }
    }

    /** Text paint options. Scale, line height and max width are clamped; opacity is limited to [0, 1]. */
    public record TextOptions(GuiFont font, RenderColor color, float textScalePixels,
                              float letterSpacing, float lineHeightMultiplier, float opacity,
                              boolean shadow, GuiShadow effectShadow, GuiGlow effectGlow,
                              float maxWidth) {
        /**
         * Scale and line height have a floor of 0.1, so a scale of 0 becomes 0.1. A negative max
         * width becomes 0, which the measure and draw methods treat as no wrapping. Letter spacing
         * is not clamped and may be negative.
         */
        public TextOptions {
            font = Objects.requireNonNull(font, "font");
            color = Objects.requireNonNull(color, "color");
            textScalePixels = Math.max(0.1f, textScalePixels);
            lineHeightMultiplier = Math.max(0.1f, lineHeightMultiplier);
            opacity = clampOpacity(opacity);
            effectShadow = copy(effectShadow);
            effectGlow = copy(effectGlow);
            maxWidth = Math.max(0f, maxWidth);
        }

        public static TextOptions defaults() {
            // White text at 18 pixels in the default font.
            return of(RenderColor.WHITE, 18f);
        }

        public static TextOptions of(RenderColor color, float textScalePixels) {
            // Uses the default font, no letter spacing, a line-height multiplier of 1, full
            // opacity, no shadow or effects and no wrap width. A null color throws in the
            // constructor.
            return new TextOptions(GuiFont.DEFAULT, color, textScalePixels, 0f, 1f, 1f, false, null, null, 0f);
        }

        public TextOptions withFont(GuiFont font) {
            return new TextOptions(font, color, textScalePixels, letterSpacing, lineHeightMultiplier,
                    opacity, shadow, effectShadow, effectGlow, maxWidth);
        }

        public TextOptions withColor(RenderColor color) {
            return new TextOptions(font, color, textScalePixels, letterSpacing, lineHeightMultiplier,
                    opacity, shadow, effectShadow, effectGlow, maxWidth);
        }

        public TextOptions withTextScale(float pixels) {
            return new TextOptions(font, color, pixels, letterSpacing, lineHeightMultiplier,
                    opacity, shadow, effectShadow, effectGlow, maxWidth);
        }

        public TextOptions withLetterSpacing(float pixels) {
            return new TextOptions(font, color, textScalePixels, pixels, lineHeightMultiplier,
                    opacity, shadow, effectShadow, effectGlow, maxWidth);
        }

        public TextOptions withLineHeight(float multiplier) {
            return new TextOptions(font, color, textScalePixels, letterSpacing, multiplier,
                    opacity, shadow, effectShadow, effectGlow, maxWidth);
        }

        public TextOptions withOpacity(float opacity) {
            return new TextOptions(font, color, textScalePixels, letterSpacing, lineHeightMultiplier,
                    opacity, shadow, effectShadow, effectGlow, maxWidth);
        }

        public TextOptions withShadow(boolean shadow) {
            return new TextOptions(font, color, textScalePixels, letterSpacing, lineHeightMultiplier,
                    opacity, shadow, effectShadow, effectGlow, maxWidth);
        }

        public TextOptions withEffectShadow(GuiShadow shadow) {
            // The parameter hides the boolean field, so this.shadow keeps the plain shadow flag
            // while the parameter fills effectShadow.
            return new TextOptions(font, color, textScalePixels, letterSpacing, lineHeightMultiplier,
                    opacity, this.shadow, shadow, effectGlow, maxWidth);
        }

        public TextOptions withEffectGlow(GuiGlow glow) {
            return new TextOptions(font, color, textScalePixels, letterSpacing, lineHeightMultiplier,
                    opacity, shadow, effectShadow, glow, maxWidth);
        }

        public TextOptions withMaxWidth(float maxWidth) {
            return new TextOptions(font, color, textScalePixels, letterSpacing, lineHeightMultiplier,
                    opacity, shadow, effectShadow, effectGlow, maxWidth);
        }

        public GuiShadow effectShadow() {
            return copy(effectShadow);
        }

        public GuiGlow effectGlow() {
            return copy(effectGlow);
        }
    }

    /**
     * Receives every fill, box, text, scissor and query call made through this context.
     */
    private final GuiRenderContext delegate;
    /**
     * Single GuiBox that scratch overwrites on every call that takes a GuiRect.
     */
    private final GuiBox rectScratch = new GuiBox();
    /**
     * Box and text calls use separate scratch styles, and each apply overload rewrites only the
     * fields it manages.
     */
    private final GuiStyle boxStyleScratch = new GuiStyle();
    private final GuiStyle textStyleScratch = new GuiStyle();
    /**
     * Null outside a callback; activeComponent uses this to decide whether a call is allowed.
     */
    private GuiComponent<?> component;
    /**
     * Counts the scissors pushed through this context that have not been popped yet.
     */
    private int clipDepth;

    GuiPaintContext(GuiRenderContext delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    /**
     * Nesting is rejected, so a second begin before end throws. The clip count restarts at zero
     * for each callback.
     */
    void begin(GuiComponent<?> component) {
        if (this.component != null) {
            throw new IllegalStateException("A custom paint callback is already active");
        }
        this.component = Objects.requireNonNull(component, "component");
        clipDepth = 0;
    }

    void end() {
        // Pop any clips the callback left pushed so the shared clip stack is restored.
        while (clipDepth > 0) {
            delegate.popScissor();
            clipDepth--;
        }
        // After this, every public method throws until the next begin.
        component = null;
    }

    /** Full retained border bounds currently active for this component. */
    public GuiRect bounds() {
        // Builds a new GuiRect from the component's live border box each time it is called.
        return rect(activeComponent().borderBounds());
    }

    /** Inset content bounds currently active for this component. */
    public GuiRect contentBounds() {
        return rect(activeComponent().contentBounds());
    }

    /** Fills the full retained border bounds, multiplied by the component's resolved opacity. */
    public void fill(RenderColor color) {
        GuiComponent<?> active = activeComponent();
        GuiBox box = active.borderBounds();
        Objects.requireNonNull(color, "color");
        // The delegate takes left, top, right and bottom edges, not a width and height. The
        // color's opacity is scaled by the component's resolved opacity.
        delegate.fill(box.x, box.y, box.right(), box.bottom(),
                GuiEffectMath.withOpacity(color, active.resolvedStyle().opacity));
    }

    public void fill(GuiRect rect, RenderColor color) {
        GuiComponent<?> active = activeComponent();
        Objects.requireNonNull(rect, "rect");
        Objects.requireNonNull(color, "color");
        // The rectangle is passed as given and is not limited to the component's bounds.
        delegate.fill(rect.x(), rect.y(), rect.right(), rect.bottom(),
                GuiEffectMath.withOpacity(color, active.resolvedStyle().opacity));
    }

    /** Draws the component's box geometry using its resolved style. */
    public void box() {
        GuiComponent<?> active = activeComponent();
        // Draws the component's own resolved style as it is, without going through a scratch
        // style.
        delegate.renderBox(active.borderBounds(), active.resolvedStyle());
    }

    public void box(GuiRect rect) {
        GuiComponent<?> active = activeComponent();
        delegate.renderBox(scratch(rect), active.resolvedStyle());
    }

    public void box(BoxOptions options) {
        GuiComponent<?> active = activeComponent();
        Objects.requireNonNull(options, "options");
        GuiStyle style = apply(options, boxStyleScratch);
        // The options' opacity is multiplied by the component's opacity, so 0.5 with a component
        // at 0.8 draws at 0.4.
        style.opacity *= active.resolvedStyle().opacity;
        delegate.renderBox(active.borderBounds(), style);
    }

    /**
     * Same as box(options) but draws over the caller's rectangle, which is copied into rectScratch
     * first.
     */
    public void box(GuiRect rect, BoxOptions options) {
        GuiComponent<?> active = activeComponent();
        Objects.requireNonNull(options, "options");
        GuiStyle style = apply(options, boxStyleScratch);
        style.opacity *= active.resolvedStyle().opacity;
        delegate.renderBox(scratch(rect), style);
    }

    /** Measures a simple string with the text options that will be used by {@link #drawText}. */
    public float measureTextWidth(String text, TextOptions options) {
        return measureTextWidth(Component.literal(Objects.requireNonNull(text, "text")), options);
    }

    public float measureTextWidth(Component text, TextOptions options) {
        // Called only so that use outside a callback throws.
        activeComponent();
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(options, "options");
        GuiStyle style = apply(options, textStyleScratch);
        // A max width above zero selects the wrapped measurement. Otherwise the text is measured
        // as one line.
        return options.maxWidth > 0f
                ? delegate.measureWrappedTextWidth(text, options.font, style, options.maxWidth)
                : delegate.measureTextWidth(text, options.font, style);
    }

    /** Lays out rich text within the given constraints using the render context. */
    public GuiTextLayout layoutText(GuiRichText text, GuiTextConstraints constraints) {
        activeComponent();
        return delegate.layoutText(Objects.requireNonNull(text, "text"),
                Objects.requireNonNull(constraints, "constraints"));
    }

    public GuiTextLayout layoutText(String text, GuiTextStyle style, GuiTextConstraints constraints) {
        return layoutText(GuiRichText.of(Objects.requireNonNull(text, "text"),
                Objects.requireNonNull(style, "style")), constraints);
    }

    /** Measures text by laying it out and returning the layout's metrics. */
    public GuiTextMetrics measureText(GuiRichText text, GuiTextConstraints constraints) {
        // Runs a full layout and keeps only its metrics, so it costs as much as layoutText.
        return layoutText(text, constraints).metrics();
    }

    /** Measures text height, wrapped when the options set a max width. */
    public float measureTextHeight(String text, TextOptions options) {
        return measureTextHeight(Component.literal(Objects.requireNonNull(text, "text")), options);
    }

    public float measureTextHeight(Component text, TextOptions options) {
        activeComponent();
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(options, "options");
        GuiStyle style = apply(options, textStyleScratch);
        // The unwrapped height does not take the text as an argument; it depends only on the font
        // and style.
        return options.maxWidth > 0f
                ? delegate.measureWrappedTextHeight(text, options.font, style, options.maxWidth)
                : delegate.measureTextHeight(options.font, style);
    }

    /**
     * Draws text at the given position. {@link TextOptions#maxWidth()} is passed on as the wrap width
     * when it is greater than zero.
     */
    public void drawText(String text, float x, float y, TextOptions options) {
        drawText(Component.literal(Objects.requireNonNull(text, "text")), x, y, options);
    }

    public void drawText(Component text, float x, float y, TextOptions options) {
        GuiComponent<?> active = activeComponent();
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(options, "options");
        GuiStyle style = apply(options, textStyleScratch);
        // Text opacity is scaled by the delegate's effectiveOpacity of the component style, not by
        // the raw resolved opacity that fill and box use.
        style.opacity *= delegate.effectiveOpacity(active.resolvedStyle());
        // A max width of 0 reaches the delegate unchanged, matching the no-wrap case in the
        // measurements.
        delegate.renderText(text, options.font, x, y, style, options.maxWidth);
    }

    public void drawText(String text, float x, float y, GuiTextStyle style) {
        // UNBOUNDED constraints apply, so the text is drawn without a width limit.
        drawText(GuiRichText.of(Objects.requireNonNull(text, "text"), Objects.requireNonNull(style, "style")),
                x, y, style, GuiTextConstraints.UNBOUNDED);
    }

    public void drawText(GuiRichText text, float x, float y, GuiTextStyle style,
                         GuiTextConstraints constraints) {
        GuiComponent<?> active = activeComponent();
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(style, "style");
        Objects.requireNonNull(constraints, "constraints");
        // A non-finite max width, such as infinity, is sent as 0, the same value TextOptions uses
        // when no max width is set.
        float width = Float.isFinite(constraints.maxWidth()) ? constraints.maxWidth() : 0f;
        delegate.renderText(text, style, x, y, width, delegate.effectiveOpacity(active.resolvedStyle()));
    }

    /**
     * Pushes a clip rectangle. Callers should pair it with {@link #popClip()} inside the paint
     * callback.
     */
    public void pushClip(GuiRect rect) {
        activeComponent();
        delegate.pushScissor(scratch(rect));
        // Counting the push lets end pop it if the callback forgets to.
        clipDepth++;
    }

    /** Convenience overload that clips to the active component's content bounds. */
    public void pushClip() {
        // The component's live content box is pushed directly rather than copied into rectScratch.
        delegate.pushScissor(activeComponent().contentBounds());
        clipDepth++;
    }

    public void popClip() {
        activeComponent();
        // Only scissors pushed through this context can be popped, so a callback cannot remove
        // clips pushed outside it.
        if (clipDepth <= 0) throw new IllegalStateException("No custom paint clip is available to pop");
        delegate.popScissor();
        clipDepth--;
    }

    /** Current pointer position as reported by the render context. */
    public float mouseX() {
        activeComponent();
        return delegate.mouseX();
    }

    public float mouseY() {
        activeComponent();
        return delegate.mouseY();
    }

    /** Animation time in seconds from the render context. */
    public double timeSeconds() {
        activeComponent();
        return delegate.animationTimeSeconds();
    }

    /**
     * Guard shared by every public method: it returns the bound component or throws when no
     * callback is running.
     */
    private GuiComponent<?> activeComponent() {
        if (component == null) {
            throw new IllegalStateException("GuiPaintContext is only valid while GuiComponent.paint is running");
        }
        return component;
    }

    /**
     * Every call returns the same rectScratch object, and its contents are overwritten by the next
     * call.
     */
    private GuiBox scratch(GuiRect rect) {
        Objects.requireNonNull(rect, "rect");
        rectScratch.set(rect.x(), rect.y(), rect.width(), rect.height());
        return rectScratch;
    }

    private static GuiRect rect(GuiBox box) {
        return new GuiRect(box.x, box.y, box.width, box.height);
    }

    private static GuiStyle apply(BoxOptions options, GuiStyle style) {
        // The text color is fixed to white because box drawing uses only the box fields below.
        style.color = RenderColor.WHITE;
        style.backgroundColor = options.backgroundColor;
        style.borderColor = options.borderColor;
        style.borderWidth = options.borderWidth;
        style.cornerRadius = options.cornerRadius;
        style.opacity = options.opacity;
        style.shadow = options.shadow;
        style.glow = options.glow;
        style.gradient = options.gradient;
        style.animatedBorder = options.animatedBorder;
        // Box drawing carries no text effects; text has dedicated TextOptions below.
        style.textEffectShadow = null;
        style.textEffectGlow = null;
        style.textPaint = null;
        return style;
    }

    private static GuiStyle apply(TextOptions options, GuiStyle style) {
        // Writes every text field from the options and sets textPaint to null so that no paint
        // from an earlier call carries over.
        style.color = options.color;
        style.opacity = options.opacity;
        style.textScalePixels = options.textScalePixels;
        style.letterSpacing = options.letterSpacing;
        style.lineHeightMultiplier = options.lineHeightMultiplier;
        style.textShadow = options.shadow;
        style.textEffectShadow = options.effectShadow;
        style.textEffectGlow = options.effectGlow;
        style.textPaint = null;
        // Text drawing carries no box paint, so the result depends only on the TextOptions.
        style.shadow = null;
        style.glow = null;
        style.gradient = null;
        style.animatedBorder = null;
        return style;
    }

    private static float clampOpacity(float opacity) {
        // Clamps to the range 0 to 1, so 2 becomes 1 and -1 becomes 0.
        return Math.max(0f, Math.min(1f, opacity));
    }

    private static GuiShadow copy(GuiShadow shadow) {
        // Null stays null; otherwise the effect's own copy() result is returned. The three
        // overloads below follow the same rule.
        return shadow == null ? null : shadow.copy();
    }

    private static GuiGlow copy(GuiGlow glow) {
        return glow == null ? null : glow.copy();
    }

    private static GuiGradient copy(GuiGradient gradient) {
        return gradient == null ? null : gradient.copy();
    }

    private static GuiAnimatedBorder copy(GuiAnimatedBorder border) {
        return border == null ? null : border.copy();
    }
}
