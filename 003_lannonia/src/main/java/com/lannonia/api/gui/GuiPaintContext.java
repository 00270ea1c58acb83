/*
 * Gives a component's custom paint callback a guarded drawing surface. Every public call first
 * checks that a callback is active, then converts its arguments and forwards them to a
 * GuiRenderContext delegate. The owner must call begin with the component before the callback and
 * end after it. In between, the context counts the scissor clips the callback pushed, so end can
 * pop any it left behind. Box and text calls copy the immutable BoxOptions or TextOptions into
 * reusable GuiStyle scratch objects, multiply in the component's authored opacity, and pass the
 * style to the delegate; plain fills instead fold the delegate's effective opacity into the color.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/// Drawing facade passed to {@link GuiComponent#paint}.
///
/// The context is valid only while the paint callback runs.
public final class GuiPaintContext {

    /// Complete rectangular chrome accepted by {@link #box(BoxOptions)}.
    public record BoxOptions(
            RenderColor backgroundColor,
            RenderColor borderColor,
            float borderWidth,
            float cornerRadius,
            float opacity,
            GuiShadow shadow,
            GuiGlow glow,
            GuiGradient gradient,
            GuiAnimatedBorder animatedBorder
    ) {
        /**
         * Normalises every field, so each with-call below obeys the same rules. Null colors throw
         * NullPointerException, and a negative border width or corner radius becomes 0. Opacity is
         * clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0. Effect objects are copied, so if a
         * caller later mutates its own shadow or glow, this record does not change.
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
         * Transparent background, no border and opacity 1, so these options describe no visible
         * fill or border until further with-calls add one.
         */
        public static BoxOptions defaults() {
            return solid(RenderColor.TRANSPARENT);
        }

        /**
         * Only the background is required: the border is transparent with width 0, the radius is
         * 0, opacity is 1 and every effect is null.
         */
        public static BoxOptions solid(RenderColor color) {
            return new BoxOptions(
                    Objects.requireNonNull(color, "color"),
                    RenderColor.TRANSPARENT,
                    0f,
                    0f,
                    1f,
                    null,
                    null,
                    null,
                    null
            );
        }

        /**
         * Each with-method rebuilds the record through the canonical constructor, so the new value
         * is validated like a constructor argument; here a null color throws.
         */
        public BoxOptions withBackground(RenderColor color) {
            return new BoxOptions(
                    color,
                    borderColor,
                    borderWidth,
                    cornerRadius,
                    opacity,
                    shadow,
                    glow,
                    gradient,
                    animatedBorder
            );
        }

        /**
         * A negative width is clamped by the constructor, so withBorder(color, -2f) stores a
         * border width of 0.
         */
        public BoxOptions withBorder(RenderColor color, float width) {
            return new BoxOptions(
                    backgroundColor,
                    color,
                    width,
                    cornerRadius,
                    opacity,
                    shadow,
                    glow,
                    gradient,
                    animatedBorder
            );
        }

        public BoxOptions withCornerRadius(float radius) {
            return new BoxOptions(
                    backgroundColor,
                    borderColor,
                    borderWidth,
                    radius,
                    opacity,
                    shadow,
                    glow,
                    gradient,
                    animatedBorder
            );
        }

        /**
         * The argument is clamped on construction, so withOpacity(2f) stores 1 and
         * withOpacity(-1f) stores 0.
         */
        public BoxOptions withOpacity(float opacity) {
            return new BoxOptions(
                    backgroundColor,
                    borderColor,
                    borderWidth,
                    cornerRadius,
                    opacity,
                    shadow,
                    glow,
                    gradient,
                    animatedBorder
            );
        }

        /**
         * Passing null removes the shadow. A non-null shadow is copied by the constructor, so
         * later changes to the argument are not seen here.
         */
        public BoxOptions withShadow(GuiShadow shadow) {
            return new BoxOptions(
                    backgroundColor,
                    borderColor,
                    borderWidth,
                    cornerRadius,
                    opacity,
                    shadow,
                    glow,
                    gradient,
                    animatedBorder
            );
        }

        public BoxOptions withGlow(GuiGlow glow) {
            return new BoxOptions(
                    backgroundColor,
                    borderColor,
                    borderWidth,
                    cornerRadius,
                    opacity,
                    shadow,
                    glow,
                    gradient,
                    animatedBorder
            );
        }

        /**
         * Passing null removes the gradient; a non-null one is copied, as with the other effects.
         */
        public BoxOptions withGradient(GuiGradient gradient) {
            return new BoxOptions(
                    backgroundColor,
                    borderColor,
                    borderWidth,
                    cornerRadius,
                    opacity,
                    shadow,
                    glow,
                    gradient,
                    animatedBorder
            );
        }

        public BoxOptions withAnimatedBorder(GuiAnimatedBorder animatedBorder) {
            return new BoxOptions(
                    backgroundColor,
                    borderColor,
                    borderWidth,
                    cornerRadius,
                    opacity,
                    shadow,
                    glow,
                    gradient,
                    animatedBorder
            );
        }

        // Effect accessors hand out defensive copies.
        @Override
        public GuiShadow shadow() {
            // Copying on read as well as on construction means neither the builder nor any reader
            // can alter the stored effect through a shared reference; a null effect stays null.
            return copy(shadow);
        }

        @Override
        public GuiGlow glow() {
            return copy(glow);
        }

        @Override
        public GuiGradient gradient() {
            return copy(gradient);
        }

        @Override
        public GuiAnimatedBorder animatedBorder() {
            return copy(animatedBorder);
        }
    }

    /// Text parameters accepted by the one-call paint-text helpers.
    public record TextOptions(
            GuiFont font,
            RenderColor color,
            float textScalePixels,
            float letterSpacing,
            float lineHeightMultiplier,
            float opacity,
            boolean shadow,
            GuiShadow effectShadow,
            GuiGlow effectGlow,
            float maxWidth
    ) {
        /**
         * Text scale and line height have a floor of 0.1, so withTextScale(0f) stores 0.1. Opacity
         * is clamped to 0..1 and a negative maxWidth becomes 0. Letter spacing is not clamped, so
         * negative spacing is kept. Font and color must be non-null.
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

        /**
         * White text at 18 logical pixels in the default font, built through of.
         */
        public static TextOptions defaults() {
            return of(RenderColor.WHITE, 18f);
        }

        /**
         * The remaining fields are filled with neutral values: default font, zero letter spacing,
         * line-height multiplier 1, opacity 1, no simple shadow and no effects. maxWidth is 0,
         * which the measure methods treat as unwrapped text.
         */
        public static TextOptions of(RenderColor color, float textScalePixels) {
            return new TextOptions(
                    GuiFont.DEFAULT,
                    color,
                    textScalePixels,
                    0f,
                    1f,
                    1f,
                    false,
                    null,
                    null,
                    0f
            );
        }

        public TextOptions withFont(GuiFont font) {
            return new TextOptions(
                    font,
                    color,
                    textScalePixels,
                    letterSpacing,
                    lineHeightMultiplier,
                    opacity,
                    shadow,
                    effectShadow,
                    effectGlow,
                    maxWidth
            );
        }

        public TextOptions withColor(RenderColor color) {
            return new TextOptions(
                    font,
                    color,
                    textScalePixels,
                    letterSpacing,
                    lineHeightMultiplier,
                    opacity,
                    shadow,
                    effectShadow,
                    effectGlow,
                    maxWidth
            );
        }

        public TextOptions withTextScale(float pixels) {
            return new TextOptions(
                    font,
                    color,
                    pixels,
                    letterSpacing,
                    lineHeightMultiplier,
                    opacity,
                    shadow,
                    effectShadow,
                    effectGlow,
                    maxWidth
            );
        }

        public TextOptions withLetterSpacing(float pixels) {
            return new TextOptions(
                    font,
                    color,
                    textScalePixels,
                    pixels,
                    lineHeightMultiplier,
                    opacity,
                    shadow,
                    effectShadow,
                    effectGlow,
                    maxWidth
            );
        }

        public TextOptions withLineHeight(float multiplier) {
            return new TextOptions(
                    font,
                    color,
                    textScalePixels,
                    letterSpacing,
                    multiplier,
                    opacity,
                    shadow,
                    effectShadow,
                    effectGlow,
                    maxWidth
            );
        }

        public TextOptions withOpacity(float opacity) {
            return new TextOptions(
                    font,
                    color,
                    textScalePixels,
                    letterSpacing,
                    lineHeightMultiplier,
                    opacity,
                    shadow,
                    effectShadow,
                    effectGlow,
                    maxWidth
            );
        }

        /**
         * This boolean sets the style's simple textShadow flag; it is separate from the GuiShadow
         * held in effectShadow.
         */
        public TextOptions withShadow(boolean shadow) {
            return new TextOptions(
                    font,
                    color,
                    textScalePixels,
                    letterSpacing,
                    lineHeightMultiplier,
                    opacity,
                    shadow,
                    effectShadow,
                    effectGlow,
                    maxWidth
            );
        }

        /**
         * The parameter hides the boolean component of the same name. So this.shadow carries the
         * simple shadow flag over unchanged, while the GuiShadow argument fills effectShadow.
         */
        public TextOptions withEffectShadow(GuiShadow shadow) {
            return new TextOptions(
                    font,
                    color,
                    textScalePixels,
                    letterSpacing,
                    lineHeightMultiplier,
                    opacity,
                    this.shadow,
                    shadow,
                    effectGlow,
                    maxWidth
            );
        }

        public TextOptions withEffectGlow(GuiGlow glow) {
            return new TextOptions(
                    font,
                    color,
                    textScalePixels,
                    letterSpacing,
                    lineHeightMultiplier,
                    opacity,
                    shadow,
                    effectShadow,
                    glow,
                    maxWidth
            );
        }

        /**
         * Any value above 0 makes measureTextWidth and measureTextHeight use the delegate's
         * wrapped variants. Zero, or a negative value clamped to zero, measures one unwrapped run.
         */
        public TextOptions withMaxWidth(float maxWidth) {
            return new TextOptions(
                    font,
                    color,
                    textScalePixels,
                    letterSpacing,
                    lineHeightMultiplier,
                    opacity,
                    shadow,
                    effectShadow,
                    effectGlow,
                    maxWidth
            );
        }

        // Effect accessors hand out defensive copies.
        @Override
        public GuiShadow effectShadow() {
            return copy(effectShadow);
        }

        @Override
        public GuiGlow effectGlow() {
            return copy(effectGlow);
        }
    }

    /**
     * Receives every forwarded fill, box, text, clip, cursor and time call.
     */
    private final GuiRenderContext delegate;
    /**
     * Reused by the GuiRect overloads of box and by pushClip(GuiRect) to avoid allocating. Each
     * such call overwrites it, so it only ever holds the most recent rectangle.
     */
    private final GuiBox rectScratch = new GuiBox();
    /**
     * Box and text calls use separate scratch styles. Each apply rewrites the fields it governs
     * and clears the other side's effect fields.
     */
    private final GuiStyle boxStyleScratch = new GuiStyle();
    private final GuiStyle textStyleScratch = new GuiStyle();

    /**
     * Non-null only between begin and end; every public method reads it through activeComponent.
     */
    private GuiComponent<?> component;
    /**
     * Counts only the scissors pushed through this context during the current callback. This lets
     * popClip refuse to pop below them and lets end remove exactly those.
     */
    private int clipDepth;

    GuiPaintContext(GuiRenderContext delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    /**
     * Throws if a previous begin was not ended, so callbacks cannot nest on one context. clipDepth
     * restarts at 0 for each callback.
     */
    void begin(GuiComponent<?> component) {
        if (this.component != null) {
            throw new IllegalStateException("A custom paint callback is already active");
        }
        this.component = Objects.requireNonNull(component, "component");
        this.clipDepth = 0;
    }

    /**
     * Pops each clip the callback left behind. For example, two pushClip calls and one popClip
     * leave clipDepth at 1, so one popScissor runs here. Clearing component afterwards makes any
     * retained reference to this context throw when used.
     */
    void end() {
        while (clipDepth > 0) {
            delegate.popScissor();
            clipDepth--;
        }
        component = null;
    }

    // --- Geometry and driver services ----------------------------------

    /// Border-box bounds of the active component in root-viewport coordinates.
    public GuiRect bounds() { return rect(activeComponent().borderBounds()); }

    /// Padded content bounds of the active component in root-viewport coordinates.
    public GuiRect contentBounds() { return rect(activeComponent().contentBounds()); }

    /// Fill the active component's border box with the supplied color.
    public void fill(RenderColor color) {
        // The active check comes before the argument checks, so outside a callback an
        // IllegalStateException is thrown even when arguments are null.
        GuiComponent<?> active = activeComponent();
        GuiBox box = active.borderBounds();
        Objects.requireNonNull(color, "color");
        // The delegate fill takes corner coordinates (right and bottom), not width and height. The
        // color is scaled by the delegate's effective opacity for the resolved style, unlike box
        // and text, which scale a style's opacity by the authored opacity.
        delegate.fill(box.x, box.y, box.right(), box.bottom(),
                GuiEffectMath.withOpacity(color, delegate.effectiveOpacity(active.resolvedStyle())));
    }

    /// Fill a rectangle in root-viewport coordinates.
    public void fill(GuiRect rect, RenderColor color) {
        GuiComponent<?> active = activeComponent();
        Objects.requireNonNull(rect, "rect");
        Objects.requireNonNull(color, "color");
        // Same corner-coordinate fill and effective-opacity scaling as the whole-box overload,
        // applied to the caller's rectangle.
        delegate.fill(rect.x(), rect.y(), rect.right(), rect.bottom(),
                GuiEffectMath.withOpacity(color, delegate.effectiveOpacity(active.resolvedStyle())));
    }

    // --- Complete GUI-owned box chrome ----------------------------------

    /// Render rectangular box chrome using the active component's resolved style.
    public void box() {
        GuiComponent<?> active = activeComponent();
        // Uses the component's resolved style as is, so the chrome matches what the style
        // declares, including its own opacity.
        delegate.renderBox(active.borderBounds(), active.resolvedStyle());
    }

    /// Render rectangular box chrome over a rectangle in root-viewport coordinates.
    public void box(GuiRect rect) {
        GuiComponent<?> active = activeComponent();
        // The rectangle is copied into rectScratch before it is handed to the delegate.
        delegate.renderBox(scratch(rect), active.resolvedStyle());
    }

    /// Render explicit rectangular box chrome over the active component's bounds.
    public void box(BoxOptions options) {
        GuiComponent<?> active = activeComponent();
        Objects.requireNonNull(options, "options");
        // Overwrites boxStyleScratch with the options; the text color is forced to white and the
        // text effect and paint fields are cleared.
        GuiStyle style = apply(options, boxStyleScratch);
        // The options' opacity is scaled by the component's authored opacity: options opacity 0.5
        // with authored 0.8 gives 0.4.
        style.opacity *= delegate.authoredOpacity(active.resolvedStyle());
        delegate.renderBox(active.borderBounds(), style);
    }

    /// Render explicit rectangular box chrome over a rectangle in root coordinates.
    public void box(GuiRect rect, BoxOptions options) {
        GuiComponent<?> active = activeComponent();
        Objects.requireNonNull(options, "options");
        GuiStyle style = apply(options, boxStyleScratch);
        style.opacity *= delegate.authoredOpacity(active.resolvedStyle());
        delegate.renderBox(scratch(rect), style);
    }

    // --- GUI-owned text -------------------------------------------------

    /// Measures literal logical-pixel text using the active component's driver.
    public float measureTextWidth(String text, TextOptions options) {
        // Wraps the string as a literal Component and reuses the Component overload, including its
        // active and null checks.
        return measureTextWidth(
                Component.literal(Objects.requireNonNull(text, "text")),
                options
        );
    }

    /// Measures logical-pixel text, wrapped when a max width is set.
    public float measureTextWidth(Component text, TextOptions options) {
        // Called only for its active-callback check; the returned component is not needed for
        // measuring.
        activeComponent();
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(options, "options");
        // Opacity is not scaled here because only size is asked for; the style is written into
        // textStyleScratch.
        GuiStyle style = apply(options, textStyleScratch);
        // A positive maxWidth selects wrapped measurement, which passes that width; otherwise the
        // whole text is measured on one line.
        return options.maxWidth > 0f
                ? delegate.measureWrappedTextWidth(text, options.font, style, options.maxWidth)
                : delegate.measureTextWidth(text, options.font, style);
    }

    /// Lays out rich text against caller constraints.
    public GuiTextLayout layoutText(GuiRichText text, GuiTextConstraints constraints) {
        // Active check only. The text and constraints go to the delegate without passing through a
        // scratch style.
        activeComponent();
        return delegate.layoutText(
                Objects.requireNonNull(text, "text"),
                Objects.requireNonNull(constraints, "constraints"));
    }

    /// Layouts one plain GUI-owned text style with caller constraints.
    public GuiTextLayout layoutText(
            String text,
            GuiTextStyle style,
            GuiTextConstraints constraints
    ) {
        // Wraps the string in single-style rich text; the constraints are null-checked by the
        // rich-text overload.
        return layoutText(
                GuiRichText.of(Objects.requireNonNull(text, "text"),
                        Objects.requireNonNull(style, "style")),
                constraints);
    }

    /// Measures the metrics of a rich text layout.
    public GuiTextMetrics measureText(GuiRichText text, GuiTextConstraints constraints) {
        // Runs a full layout on every call and keeps only its metrics.
        return layoutText(text, constraints).metrics();
    }

    /// Convenience literal-text height measurement.
    public float measureTextHeight(String text, TextOptions options) {
        // Wraps the string as a literal Component and reuses the Component overload.
        return measureTextHeight(
                Component.literal(Objects.requireNonNull(text, "text")),
                options
        );
    }

    /// Measures a literal line or width-constrained text block in logical pixels.
    public float measureTextHeight(Component text, TextOptions options) {
        activeComponent();
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(options, "options");
        GuiStyle style = apply(options, textStyleScratch);
        // The unwrapped branch passes only font and style, not the text, so every unwrapped string
        // measured with the same options gets the same height.
        return options.maxWidth > 0f
                ? delegate.measureWrappedTextHeight(text, options.font, style, options.maxWidth)
                : delegate.measureTextHeight(options.font, style);
    }

    /// Draws literal text at a logical-pixel position.
    public void drawText(String text, float x, float y, TextOptions options) {
        drawText(
                Component.literal(Objects.requireNonNull(text, "text")),
                x,
                y,
                options
        );
    }

    /// Draws text with the GUI text driver.
    public void drawText(Component text, float x, float y, TextOptions options) {
        GuiComponent<?> active = activeComponent();
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(options, "options");
        GuiStyle style = apply(options, textStyleScratch);
        // Scales the text opacity by the authored opacity, as box(BoxOptions) does.
        style.opacity *= delegate.authoredOpacity(active.resolvedStyle());
        // maxWidth is passed through as stored, including 0.
        delegate.renderText(text, options.font, x, y, style, options.maxWidth);
    }

    /// Draws plain text in one text style without width constraints.
    public void drawText(
            String text,
            float x,
            float y,
            GuiTextStyle style
    ) {
        // Uses UNBOUNDED constraints; the rich-text overload turns their width into what the
        // renderer receives.
        drawText(
                GuiRichText.of(
                        Objects.requireNonNull(text, "text"),
                        Objects.requireNonNull(style, "style")),
                x, y, style, GuiTextConstraints.UNBOUNDED);
    }

    /// Draws rich text against caller-owned constraints.
    public void drawText(
            GuiRichText text,
            float x,
            float y,
            GuiTextStyle style,
            GuiTextConstraints constraints
    ) {
        GuiComponent<?> active = activeComponent();
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(style, "style");
        Objects.requireNonNull(constraints, "constraints");
        // A non-finite maximum width (infinite or NaN) is sent as 0; finite widths pass through
        // unchanged.
        float width = Float.isFinite(constraints.maxWidth())
                ? constraints.maxWidth() : 0f;
        // The caller's GuiTextStyle is passed as given. The authored opacity travels as a separate
        // argument rather than being written into that style.
        delegate.renderText(text, style, x, y, width,
                delegate.authoredOpacity(active.resolvedStyle()));
    }

    /// Pushes a clip rectangle in root-viewport coordinates.
    public void pushClip(GuiRect rect) {
        activeComponent();
        // clipDepth is incremented only after the push, so end pops exactly the scissors that were
        // pushed.
        delegate.pushScissor(scratch(rect));
        clipDepth++;
    }

    /// Pushes the active component's padded content rectangle as a clip.
    public void pushClip() {
        // The content box is passed directly rather than through rectScratch.
        delegate.pushScissor(activeComponent().contentBounds());
        clipDepth++;
    }

    /// Pops one callback-owned clip. Any remaining callback clips are popped
    /// automatically when the callback returns.
    public void popClip() {
        activeComponent();
        // Stops the callback from popping scissors it did not push through this context.
        if (clipDepth <= 0) {
            throw new IllegalStateException("No custom paint clip is available to pop");
        }
        delegate.popScissor();
        clipDepth--;
    }

    /// Root-viewport cursor X.
    public float mouseX() {
        activeComponent();
        // Guarded like drawing calls, so the cursor can only be read during a callback.
        return delegate.mouseX();
    }

    /// Root-viewport cursor Y.
    public float mouseY() {
        activeComponent();
        return delegate.mouseY();
    }

    /// Animation time in seconds.
    public double timeSeconds() {
        activeComponent();
        // Guarded like the other services; the time comes straight from the delegate.
        return delegate.animationTimeSeconds();
    }

    /**
     * Single guard shared by every public method; throws IllegalStateException outside begin/end.
     */
    private GuiComponent<?> activeComponent() {
        if (component == null) {
            throw new IllegalStateException(
                    "GuiPaintContext is only valid while GuiComponent.paint is running");
        }
        return component;
    }

    /**
     * Copies the rectangle's x, y, width and height into the shared box, so the caller's GuiRect
     * is never handed to the delegate.
     */
    private GuiBox scratch(GuiRect rect) {
        Objects.requireNonNull(rect, "rect");
        rectScratch.set(rect.x(), rect.y(), rect.width(), rect.height());
        return rectScratch;
    }

    /**
     * Builds a new GuiRect on each call, so callers get a snapshot that does not follow later
     * changes to the component's box.
     */
    private static GuiRect rect(GuiBox box) {
        return new GuiRect(box.x, box.y, box.width, box.height);
    }

    /**
     * Box styles force the text color to white and null the text effects and text paint; text
     * scale, spacing and line height are left as they were.
     */
    private static GuiStyle apply(BoxOptions options, GuiStyle style) {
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
        style.textEffectShadow = null;
        style.textEffectGlow = null;
        style.textPaint = null;
        return style;
    }

    /**
     * Text styles null the box shadow, glow, gradient and animated border; background and border
     * fields are left untouched.
     */
    private static GuiStyle apply(TextOptions options, GuiStyle style) {
        style.color = options.color;
        style.opacity = options.opacity;
        style.textScalePixels = options.textScalePixels;
        style.letterSpacing = options.letterSpacing;
        style.lineHeightMultiplier = options.lineHeightMultiplier;
        style.textShadow = options.shadow;
        style.textEffectShadow = options.effectShadow;
        style.textEffectGlow = options.effectGlow;
        style.textPaint = null;
        style.shadow = null;
        style.glow = null;
        style.gradient = null;
        style.animatedBorder = null;
        return style;
    }

    /**
     * Clamps into 0..1: 1.2 gives 1 and -0.3 gives 0.
     */
    private static float clampOpacity(float opacity) {
        return Math.max(0f, Math.min(1f, opacity));
    }

    /**
     * The copy helpers keep null as null and otherwise call the effect's own copy.
     */
    private static GuiShadow copy(GuiShadow shadow) {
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
