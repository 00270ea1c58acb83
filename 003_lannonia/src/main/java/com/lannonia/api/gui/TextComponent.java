/*
 * A GUI text element that holds its content as a literal string, a chat Component or a
 * GuiRichText, then measures, aligns and paints it. The content and font setters mark intrinsic
 * size, layout and paint dirty only when the value really changes; the alignment setters dirty
 * paint alone. Style setters write into the active state style while writingState() is true, and
 * otherwise into both the inline style fields and the modern inline property store. Measuring and
 * painting take the typed path (rich text plus a resolved GuiTextStyle) when rich text is held or
 * a text style has been set, and the legacy Component path otherwise. Painting draws the box,
 * works out an aligned origin, then draws highlight backgrounds, the text and highlight
 * foregrounds, in that order.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;

import net.minecraft.network.chat.Component;

public final class TextComponent extends GuiComponent<TextComponent> {
    /**
     * The legacy path measures and draws this value. Every content setter updates it, and the
     * rich-text setter stores a literal of the rich text's plain text, so text() always returns
     * something readable.
     */
    private Component text = Component.empty();
    /**
     * Non-null only when the content came from text(String). A Component or rich text sets it to
     * null, so a later string setter always counts as a change.
     */
    private String literalText = "";
    /**
     * Non-null from text(GuiRichText) until a string or Component setter clears it. While it is
     * set, usesTypedText() is true.
     */
    private GuiRichText richText;
    /**
     * Starts null and no method resets it, so once textStyle(...) has run, measuring and painting
     * stay on the typed path.
     */
    private GuiTextStyle textStyle;
    private GuiFont font = GuiFont.DEFAULT;
    /**
     * Named UTF-16 ranges. They are painted only when the font has a family and the text engine is
     * available.
     */
    private final GuiHighlightRegistry highlights = new GuiHighlightRegistry();
    private GuiTextAlignment textAlignment = GuiTextAlignment.LEFT;
    private GuiTextVerticalAlignment verticalTextAlignment = GuiTextVerticalAlignment.TOP;

    public TextComponent text(String text) {
        String nextText = java.util.Objects.requireNonNull(text, "text");
        // The equality shortcut applies only while no rich text is held. Otherwise a matching
        // string must still replace the rich text and dirty the layout.
        if (richText == null && java.util.Objects.equals(literalText, nextText)) {
            return this;
        }
        this.text = Component.literal(nextText);
        this.literalText = nextText;
        this.richText = null;
        invalidateTextContent();
        return this;
    }

    public Component text() {
        return text;
    }

    public TextComponent text(Component text) {
        Component nextText = java.util.Objects.requireNonNull(text, "text");
        if (richText == null && java.util.Objects.equals(this.text, nextText)) {
            return this;
        }
        this.text = nextText;
        // A Component never matches a later string in the line-22 check, because
        // Objects.equals(null, s) is false.
        this.literalText = null;
        this.richText = null;
        invalidateTextContent();
        return this;
    }

    public TextComponent text(GuiRichText text) {
        GuiRichText nextText = java.util.Objects.requireNonNull(text, "text");
        if (java.util.Objects.equals(richText, nextText)) {
            return this;
        }
        this.richText = nextText;
        this.literalText = null;
        // Keeps the Component in step with the rich text, so text() and the legacy fallbacks in
        // textBaseline still see the same characters.
        this.text = Component.literal(nextText.text());
        invalidateTextContent();
        return this;
    }

    public TextComponent textStyle(GuiTextStyle style) {
        GuiTextStyle nextStyle = java.util.Objects.requireNonNull(style, "style");
        if (java.util.Objects.equals(textStyle, nextStyle)) {
            return this;
        }
        this.textStyle = nextStyle;
        // The font is rebuilt from the style's family and rounded weight; for example, a weight of
        // 450.6 becomes 451.
        this.font = GuiFont.family(style.family()).weight(Math.round(style.weight()));
        // Mirrors each style value into both the legacy style fields and the modern inline
        // properties, so resolvedStyle() and resolvedTextStyle() agree.
        style().textScalePixels = style.fontSize();
        style().letterSpacing = style.letterSpacing();
        style().lineHeightMultiplier = style.lineHeight();
        style().textPaint = style.paint();
        writeModernInline(GuiStyleProperties.TEXT_SCALE_PIXELS, style.fontSize());
        writeModernInline(GuiStyleProperties.LETTER_SPACING, style.letterSpacing());
        writeModernInline(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, style.lineHeight());
        writeModernInline(GuiStyleProperties.TEXT_PAINT, style.paint());
        // Only a solid paint overwrites color. A non-solid paint leaves the existing color as it
        // was.
        if (style.paint().isSolid()) {
            style().color = style.paint().solidColor();
            writeModernInline(GuiStyleProperties.COLOR, style.paint().solidColor());
        }
        return this;
    }

    public TextComponent font(GuiFont font) {
        GuiFont nextFont = java.util.Objects.requireNonNull(font, "font");
        if (java.util.Objects.equals(this.font, nextFont)) {
            return this;
        }
        this.font = nextFont;
        invalidateTextContent();
        return this;
    }

    public TextComponent textAlignment(GuiTextAlignment alignment) {
        GuiTextAlignment nextAlignment = java.util.Objects.requireNonNull(alignment, "alignment");
        if (textAlignment != nextAlignment) {
            textAlignment = nextAlignment;
            // Alignment moves the text but does not change its size, so only PAINT is dirtied.
            invalidateModernStyle("text alignment changed", GuiDirtyCategory.PAINT);
        }
        return this;
    }

    public TextComponent centerText() {
        return textAlignment(GuiTextAlignment.CENTER);
    }

    public TextComponent rightAlignText() {
        return textAlignment(GuiTextAlignment.RIGHT);
    }

    public TextComponent verticalTextAlignment(GuiTextVerticalAlignment alignment) {
        GuiTextVerticalAlignment nextAlignment = java.util.Objects.requireNonNull(alignment, "alignment");
        if (verticalTextAlignment != nextAlignment) {
            verticalTextAlignment = nextAlignment;
            invalidateModernStyle("vertical text alignment changed", GuiDirtyCategory.PAINT);
        }
        return this;
    }

    public TextComponent centerTextVertically() {
        return verticalTextAlignment(GuiTextVerticalAlignment.CENTER);
    }

    /**
     * Centers this text both horizontally and vertically inside its content box.
     *
     * @return this text
     */
    @Override
    public TextComponent centered() {
        // Runs the base centering first, then aligns the text itself on both axes.
        super.centered();
        return centerText().centerTextVertically();
    }

    public TextComponent textScalePixels(float textScalePixels) {
        // While a state style is being written, the value goes only into that state's property
        // map, and the base inline style is left alone.
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.TEXT_SCALE_PIXELS, textScalePixels);
        } else {
            style().textScalePixels = textScalePixels;
            writeModernInline(GuiStyleProperties.TEXT_SCALE_PIXELS, textScalePixels);
        }
        return this;
    }

    public TextComponent letterSpacing(float letterSpacing) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.LETTER_SPACING, letterSpacing);
        } else {
            style().letterSpacing = letterSpacing;
            writeModernInline(GuiStyleProperties.LETTER_SPACING, letterSpacing);
        }
        return this;
    }

    public TextComponent lineHeight(float lineHeightMultiplier) {
        // Clamps to at least 0.1, so a multiplier of 0 or less becomes 0.1 and lines keep a
        // positive spacing.
        float resolved = Math.max(0.1f, lineHeightMultiplier);
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.LINE_HEIGHT_MULTIPLIER, resolved);
        } else {
            style().lineHeightMultiplier = resolved;
            writeModernInline(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, resolved);
        }
        return this;
    }

    public GuiHighlightRegistry highlights() {
        return highlights;
    }

    public TextComponent highlight(String name, int startUtf16, int endUtf16) {
        highlights.add(name, startUtf16, endUtf16);
        return this;
    }

    public TextComponent textPaint(GuiTextPaint paint) {
        if (writingState()) {
            // Both branches reject a null paint.
            activeStateStyle().properties.set(GuiProperty.TEXT_PAINT, java.util.Objects.requireNonNull(paint, "paint"));
        } else {
            style().textPaint = java.util.Objects.requireNonNull(paint, "paint");
            writeModernInline(GuiStyleProperties.TEXT_PAINT, paint);
        }
        return this;
    }

    public TextComponent shadow(boolean shadow) {
        writeTextShadow(shadow);
        return this;
    }

    @Override
    public TextComponent shadow(GuiShadow shadow) {
        return textShadow(shadow);
    }

    public TextComponent textShadow(GuiShadow shadow) {
        if (writingState()) {
            // A null shadow is stored as null; any other value is stored as shadow.copy().
            activeStateStyle().properties.set(GuiProperty.TEXT_EFFECT_SHADOW, shadow == null ? null : shadow.copy());
        } else {
            style().textEffectShadow = shadow == null ? null : shadow.copy();
            writeModernInline(GuiStyleProperties.TEXT_EFFECT_SHADOW, shadow);
        }
        return this;
    }

    @Override
    public TextComponent glow(GuiGlow glow) {
        return textGlow(glow);
    }

    public TextComponent textGlow(GuiGlow glow) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.TEXT_EFFECT_GLOW, glow == null ? null : glow.copy());
        } else {
            style().textEffectGlow = glow == null ? null : glow.copy();
            writeModernInline(GuiStyleProperties.TEXT_EFFECT_GLOW, glow);
        }
        return this;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        // A positive animated width wins over measurement. Zero or less means the text is measured
        // and the horizontal padding is added.
        if (animatedProperties().width > 0.0f) {
            return animatedProperties().width;
        }
        float textWidth = usesTypedText()
            ? context.measureTextWidth(resolvedRichText(), resolvedTextStyle(), 0.0f)
            : context.measureTextWidth(text, font, resolvedStyle());
        return textWidth + animatedProperties().paddingLeft + animatedProperties().paddingRight;
    }

    @Override
    protected float preferredMinContentWidth(GuiRenderContext context) {
        // Uses the rich-text intrinsic measure on the typed path or when a browser-engine font can
        // be shaped. Otherwise it uses the legacy measure, which measures each piece with the
        // Component font. For example, 50 plus 4 left and 4 right padding gives 58.
        float width = usesTypedText() || (font.usesBrowserEngine() && GuiTextEngine.available())
            ? GuiTextIntrinsicMeasure.minimum(context, resolvedRichText())
            : GuiTextIntrinsicMeasure.minimumLegacy(text, resolvedTextStyle(),
                piece -> context.measureTextWidth(piece, font, resolvedStyle()));
        return width + animatedProperties().paddingLeft + animatedProperties().paddingRight;
    }

    @Override
    protected float preferredBaseline(GuiRenderContext context) {
        // The baseline is taken at content width 0 and pushed down by the top padding.
        return textBaseline(context, 0.0f, false) + animatedProperties().paddingTop;
    }

    @Override
    protected float preferredLastBaseline(GuiRenderContext context) {
        return textBaseline(context, 0.0f, true) + animatedProperties().paddingTop;
    }

    /**
     * Moves the text baseline by the vertical-alignment offset inside a given content box. For
     * example, content height 40, block height 20 and CENTER give an offset of 10, so a baseline
     * of 12 becomes 22.
     */
    float baselineForContentBox(GuiRenderContext context, float contentWidth, float contentHeight, boolean last) {
        float blockHeight = usesTypedText()
            ? context.measureTextHeight(resolvedRichText(), resolvedTextStyle(), contentWidth)
            : context.measureWrappedTextHeight(text, font, resolvedStyle(), contentWidth);
        float offsetY = switch (verticalTextAlignment) {
            case TOP -> 0.0f;
            case CENTER -> (contentHeight - blockHeight) * 0.5f;
            case BOTTOM -> contentHeight - blockHeight;
        };
        return offsetY + textBaseline(context, contentWidth, last);
    }

    /**
     * Prefers the first or last line's baseline from a text layout. Failing that, it uses the font
     * ascent times the scale, plus (lines-1) line heights for the last line. For example, ascent 8
     * at scale 1.5 gives 12; with 3 lines, line height 10 and multiplier 1.2, the result is
     * 12+24=36.
     */
    private float textBaseline(GuiRenderContext context, float contentWidth, boolean lastLine) {
        GuiTextLayout layout = usesTypedText()
            ? context.layoutText(resolvedRichText(), resolvedTextStyle(), contentWidth)
            : context.browserLayout(text, font, resolvedStyle(), contentWidth);
        // The legacy browserLayout may return null, and a layout may have no lines; either case
        // falls back to native font metrics.
        if (layout != null && !layout.metrics().lines().isEmpty()) {
            GuiTextMetrics.Line line = lastLine ? layout.metrics().lines().getLast() : layout.metrics().lines().getFirst();
            return line.baseline();
        }
        GuiFontManager.NativeFont nativeFont = context.resolvedFont(font, resolvedStyle().textScalePixels);
        float baseline = nativeFont.metrics().ascent() * context.textScale(nativeFont, resolvedStyle().textScalePixels);
        if (lastLine) {
            int lines = context.wrapText(nativeFont, text, font, resolvedStyle().textScalePixels, contentWidth).size();
            // Math.max keeps a wrap result of zero lines from pulling the baseline above the first
            // line.
            baseline += Math.max(0, lines - 1) * context.lineHeight(nativeFont, resolvedStyle().textScalePixels) * resolvedStyle().lineHeightMultiplier;
        }
        return baseline;
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        // Measures unwrapped height, at width 0 on the typed path and from font metrics on the
        // legacy path.
        float textHeight = usesTypedText()
            ? context.measureTextHeight(resolvedRichText(), resolvedTextStyle(), 0.0f)
            : context.measureTextHeight(font, resolvedStyle());
        return textHeight + animatedProperties().paddingTop + animatedProperties().paddingBottom;
    }

    @Override
    protected float preferredHeightForWidth(GuiRenderContext context, float resolvedWidth) {
        // The negated comparison also sends NaN to the unwrapped height, not just zero or negative
        // widths.
        if (!(resolvedWidth > 0.0f)) {
            return preferredHeight(context);
        }
        // The wrap width is the width minus the horizontal padding, floored at 0. For example, 100
        // - 8 - 8 = 84.
        float wrapWidth = Math.max(0.0f, resolvedWidth - animatedProperties().paddingLeft - animatedProperties().paddingRight);
        float textHeight = usesTypedText()
            ? context.measureTextHeight(resolvedRichText(), resolvedTextStyle(), wrapWidth)
            : context.measureWrappedTextHeight(text, font, resolvedStyle(), wrapWidth);
        return textHeight + animatedProperties().paddingTop + animatedProperties().paddingBottom;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
        // Measures the text wrapped to the content width, so horizontal alignment uses the real
        // block width. With content x=10, width 100 and text width 60, CENTER gives 60-30=30 and
        // RIGHT gives 110-60=50.
        float width = usesTypedText()
            ? context.measureTextWidth(resolvedRichText(), resolvedTextStyle(), contentBounds().width)
            : context.measureWrappedTextWidth(text, font, resolvedStyle(), contentBounds().width);
        float x = switch (textAlignment) {
            case LEFT -> contentBounds().x;
            case CENTER -> contentBounds().centerX() - width * 0.5f;
            case RIGHT -> contentBounds().right() - width;
        };
        float textHeight = usesTypedText()
            ? context.measureTextHeight(resolvedRichText(), resolvedTextStyle(), contentBounds().width)
            : context.measureWrappedTextHeight(text, font, resolvedStyle(), contentBounds().width);
        // The same wrapped height that baselineForContentBox uses decides the vertical origin, so
        // the drawn text and the reported baseline line up.
        float y = switch (verticalTextAlignment) {
            case TOP -> contentBounds().y;
            case CENTER -> contentBounds().centerY() - textHeight * 0.5f;
            case BOTTOM -> contentBounds().bottom() - textHeight;
        };
        // Backgrounds go under the glyphs, and foregrounds are repainted on top of them
        // afterwards, so the order of these three calls matters.
        renderHighlights(context, x, y);
        if (usesTypedText()) {
            context.renderText(resolvedRichText(), resolvedTextStyle(), x, y, contentBounds().width, resolvedStyle().opacity);
        } else {
            context.renderText(text, font, x, y, resolvedStyle(), contentBounds().width);
        }
        renderHighlightForegrounds(context, x, y);
    }

    private void renderHighlights(GuiRenderContext context, float x, float y) {
        // Highlights always use a rich-text layout, even on the legacy path. Each selection rect
        // is shifted by the aligned text origin.
        if (highlights.ranges().isEmpty() || font.family() == null || !GuiTextEngine.available()) {
            return;
        }
        GuiTextStyle style = resolvedTextStyle();
        GuiTextLayout layout = context.layoutText(resolvedRichText(), style, contentBounds().width);
        for (var entry : highlights.ranges().entrySet()) {
            for (GuiHighlightRegistry.Range range : entry.getValue()) {
                for (var rect : layout.selectionRects(range.startUtf16(), range.endUtf16())) {
                    GuiTextPseudoElementPainter.paintHighlight(
                        context,
                        this,
                        entry.getKey(),
                        new GuiRect(x + rect.x(), y + rect.y(), rect.width(), rect.height())
                    );
                }
            }
        }
    }

    /**
     * Redraws the glyphs inside each highlighted rect, using the highlight pseudo-element's style,
     * over the text that was just painted.
     */
    private void renderHighlightForegrounds(GuiRenderContext context, float x, float y) {
        if (highlights.ranges().isEmpty() || font.family() == null || !GuiTextEngine.available()) {
            return;
        }
        GuiTextStyle style = resolvedTextStyle();
        GuiRichText rich = resolvedRichText();
        GuiTextLayout layout = context.layoutText(rich, style, contentBounds().width);
        for (var entry : highlights.ranges().entrySet()) {
            for (GuiHighlightRegistry.Range range : entry.getValue()) {
                for (var rect : layout.selectionRects(range.startUtf16(), range.endUtf16())) {
                    GuiTextPseudoElementPainter.repaintForeground(
                        context,
                        this,
                        GuiPseudoElement.highlight(entry.getKey()),
                        new GuiRect(x + rect.x(), y + rect.y(), rect.width(), rect.height()),
                        rich,
                        x,
                        y,
                        contentBounds().width,
                        resolvedStyle().opacity
                    );
                }
            }
        }
    }

    private boolean usesTypedText() {
        return richText != null || textStyle != null;
    }

    private GuiTextStyle resolvedTextStyle() {
        // With an explicit text style, size, spacing and line height come from the resolved style,
        // so state styles and animations override it. Paint falls back to the text style's own
        // paint when the resolved paint is null.
        if (textStyle != null) {
            return textStyle.toBuilder()
                .fontSize(resolvedStyle().textScalePixels)
                .letterSpacing(resolvedStyle().letterSpacing)
                .lineHeight(resolvedStyle().lineHeightMultiplier)
                .paint(resolvedStyle().textPaint == null ? textStyle.paint() : resolvedStyle().textPaint)
                .build();
        }
        // Without a text style, the typed style is built from the font and the resolved style.
        // Paint is set only when a resolved paint exists; otherwise the builder's default is left
        // in place.
        GuiTextStyle.Builder builder = GuiTextStyle.builder()
            .family(font.family())
            .fontSize(resolvedStyle().textScalePixels)
            .weight(font.weight())
            .color(resolvedStyle().color)
            .letterSpacing(resolvedStyle().letterSpacing)
            .lineHeight(resolvedStyle().lineHeightMultiplier);
        if (resolvedStyle().textPaint != null) {
            builder.paint(resolvedStyle().textPaint);
        }
        return builder.build();
    }

    private GuiRichText resolvedRichText() {
        // When no rich text is held, rich text is built from the Component using the current
        // resolved style, so it follows style changes.
        return richText == null ? GuiRichText.fromComponent(text, resolvedTextStyle()) : richText;
    }

    private void invalidateTextContent() {
        // A content or font change can change the measured size, so intrinsic size, layout and
        // paint are all dirtied.
        invalidateModernStyle("text content changed", GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    }
}
