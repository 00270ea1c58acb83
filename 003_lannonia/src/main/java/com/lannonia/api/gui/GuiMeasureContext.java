/*
 * Gives a component's measurement callback the viewport size, the scale, the time and text
 * measurement, forwarding each to the render context. begin and end adjust a depth counter, so
 * nested measurements are allowed, and each public call needs a depth above zero. Text options are
 * written into one shared GuiStyle before each measurement.
 */
package com.lannonia.api.gui;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public final class GuiMeasureContext {
    /**
     * apply overwrites textStyle's scale, letter spacing and line height on each call. Its other
     * fields keep their initial values.
     */
    private final GuiRenderContext delegate; private final GuiStyle textStyle = new GuiStyle(); private int depth;
    GuiMeasureContext(GuiRenderContext delegate) { this.delegate = Objects.requireNonNull(delegate, "delegate"); }
    void begin() { depth++; } void end() { depth--; } GuiRenderContext internalContext() { return delegate; }
    public float viewportWidth() { checkActive(); return delegate.screenSpace.designWidth(); }
    public float viewportHeight() { checkActive(); return delegate.screenSpace.designHeight(); }
    /**
     * Device scale is the screen scale times the GUI scale; for example, 1.5 × 2 = 3.
     */
    public float deviceScale() { checkActive(); return delegate.screenScale() * delegate.guiScale; }
    public double timeSeconds() { checkActive(); return delegate.animationTimeSeconds(); }
    public float measureTextWidth(String text, GuiPaintContext.TextOptions options) { return measureTextWidth(Component.literal(Objects.requireNonNull(text,"text")), options); }
    public float measureTextWidth(Component text, GuiPaintContext.TextOptions options) {
        checkActive(); Objects.requireNonNull(text,"text"); apply(options);
        // A positive maxWidth measures wrapped text, and zero or less measures a single line.
        return options.maxWidth() > 0F
                ? delegate.measureWrappedTextWidth(text, options.font(), textStyle, options.maxWidth())
                : delegate.measureTextWidth(text, options.font(), textStyle); }
    public float measureTextHeight(String text, GuiPaintContext.TextOptions options) { return measureTextHeight(Component.literal(Objects.requireNonNull(text,"text")), options); }
    public float measureTextHeight(Component text, GuiPaintContext.TextOptions options) {
        checkActive(); Objects.requireNonNull(text,"text"); apply(options);
        // Unwrapped height depends only on the font and style, not on the text.
        return options.maxWidth() > 0F
                ? delegate.measureWrappedTextHeight(text, options.font(), textStyle, options.maxWidth())
                : delegate.measureTextHeight(options.font(), textStyle); }
    public GuiTextLayout layoutText(GuiRichText text, GuiTextConstraints constraints) {
        checkActive(); return delegate.layoutText(Objects.requireNonNull(text,"text"), Objects.requireNonNull(constraints,"constraints")); }
    private void apply(GuiPaintContext.TextOptions options) {
        Objects.requireNonNull(options, "options"); textStyle.textScalePixels = options.textScalePixels();
        textStyle.letterSpacing = options.letterSpacing(); textStyle.lineHeightMultiplier = options.lineHeightMultiplier(); }
    /**
     * depth is a counter, so an extra end leaves the context unusable until a matching begin.
     */
    private void checkActive() { if (depth <= 0) throw new IllegalStateException("GuiMeasureContext is only valid during a component measurement callback"); }
}
