/*
 * Stores one piece of text, given as a plain string, a chat Component or a GuiRichText, and
 * measures and paints it along one of two paths. The flattened path uses the Component with a
 * GuiFont and the resolved style. The typed path uses GuiRichText with a GuiTextStyle, and it is
 * chosen once rich text or a text style has been set. Style setters write to the base style fields
 * and inline properties, or to the active state style while writingState() is true.
 * preferredWidth, the height hooks and renderSelf all branch on usesTypedText(), so measured size
 * matches what is drawn. Highlight ranges are laid out with the typed layout and painted both
 * behind and in front of the text.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * Text leaf.
 *
 * <p>Plain strings and components render through the flattened component path unless rich text
 * or a typographic style is set, in which case the typed text pipeline is used. The style system
 * controls font, weight, scale, alignment, shadows, glow, spacing, and paint.
 */
public final class TextComponent extends GuiComponent<TextComponent> {
    /**
     * Always holds the content as a Component, even when rich text is set, so text() and the
     * flattened path keep a usable value.
     */
    private Component text = Component.empty();
    /**
     * Last string passed to text(String). It is null after a Component or rich-text setter, so a
     * later equal string never short-circuits against stale content.
     */
    private String literalText = "";
    /**
     * When non-null, this forces the typed text path and takes precedence over the Component in
     * resolvedRichText().
     */
    private GuiRichText richText;
    private GuiTextStyle textStyle;
    /**
     * textStyle() replaces this with a font built from the style's family and weight.
     */
    private GuiFont font = GuiFont.DEFAULT;
    /**
     * Named ranges in UTF-16 offsets into the text, painted as highlight pseudo-elements during
     * renderSelf.
     */
    private final GuiHighlightRegistry highlights = new GuiHighlightRegistry();
    private GuiTextAlignment textAlignment = GuiTextAlignment.LEFT;
    private GuiTextVerticalAlignment verticalTextAlignment = GuiTextVerticalAlignment.TOP;

    public TextComponent text(String text) {
        String next = Objects.requireNonNull(text, "text");
        // An equal string is skipped only when no rich text is active. For example, after
        // text(rich) the field literalText is null, so text("Hi") still runs and drops the rich
        // text.
        if (richText == null && Objects.equals(literalText, next)) {
            return this;
        }
        this.text = Component.literal(next);
        this.literalText = next;
        this.richText = null;
        invalidateTextContent();
        return this;
    }

    public Component text() {
        return text;
    }

    public TextComponent text(Component text) {
        Component next = Objects.requireNonNull(text, "text");
        if (richText == null && Objects.equals(this.text, next)) {
            return this;
        }
        this.text = next;
        // Clearing the literal ensures that a following text(String) with the previous string is
        // treated as a change.
        this.literalText = null;
        this.richText = null;
        invalidateTextContent();
        return this;
    }

    public TextComponent text(GuiRichText text) {
        GuiRichText next = Objects.requireNonNull(text, "text");
        // The comparison is only against the current rich text. A Component or string that reads
        // the same does not count as equal, because richText is null in that case.
        if (Objects.equals(richText, next)) {
            return this;
        }
        richText = next;
        literalText = null;
        // Keeps the Component in sync with the rich text's plain string, so text() still reports
        // the content.
        this.text = Component.literal(next.text());
        invalidateTextContent();
        return this;
    }

    /**
     * textStyle() rejects null and nothing here resets the field, so once a style is set
     * usesTypedText() stays true. The style's values are copied into both the base style fields
     * and the inline properties.
     */
    public TextComponent textStyle(GuiTextStyle style) {
        GuiTextStyle next = Objects.requireNonNull(style, "style");
        if (Objects.equals(textStyle, next)) {
            return this;
        }
        textStyle = next;
        // Weight is rounded to the nearest integer; for example, 450.5 becomes 451 and 450.4
        // becomes 450.
        font = GuiFont.family(style.family()).weight(Math.round(style.weight()));
        style().textScalePixels = style.fontSize();
        style().letterSpacing = style.letterSpacing();
        style().lineHeightMultiplier = style.lineHeight();
        style().textPaint = style.paint();
        writeModernInline(GuiStyleProperties.TEXT_SCALE_PIXELS, style.fontSize());
        writeModernInline(GuiStyleProperties.LETTER_SPACING, style.letterSpacing());
        writeModernInline(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, style.lineHeight());
        writeModernInline(GuiStyleProperties.TEXT_PAINT, style.paint());
        // The plain color is updated only for solid paints. Any other paint leaves the previous
        // color in place.
        if (style.paint().isSolid()) {
            style().color = style.paint().solidColor();
            writeModernInline(GuiStyleProperties.COLOR, style.paint().solidColor());
        }
        return this;
    }

    public TextComponent font(GuiFont font) {
        GuiFont next = Objects.requireNonNull(font, "font");
        if (Objects.equals(this.font, next)) {
            return this;
        }
        this.font = next;
        // A font change alters glyph metrics, so size, layout and paint are all invalidated.
        invalidateTextContent();
        return this;
    }

    public TextComponent textAlignment(GuiTextAlignment alignment) {
        GuiTextAlignment next = Objects.requireNonNull(alignment, "alignment");
        if (textAlignment != next) {
            textAlignment = next;
            // Alignment only moves the text inside the content box and does not change its size,
            // so only PAINT is marked.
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
        GuiTextVerticalAlignment next = Objects.requireNonNull(alignment, "alignment");
        if (verticalTextAlignment != next) {
            verticalTextAlignment = next;
            invalidateModernStyle("vertical text alignment changed", GuiDirtyCategory.PAINT);
        }
        return this;
    }

    public TextComponent centerTextVertically() {
        return verticalTextAlignment(GuiTextVerticalAlignment.CENTER);
    }

    @Override
    public TextComponent centered() {
        // The parent centering runs first, and then the text is centered on both axes inside its
        // own box.
        super.centered();
        return centerText().centerTextVertically();
    }

    public TextComponent textScalePixels(float pixels) {
        // While a state style is being written, the value goes only to that state's properties and
        // the base style is left unchanged.
        if (writingState()) activeStateStyle().properties.set(GuiProperty.TEXT_SCALE_PIXELS, pixels);
        else {
            style().textScalePixels = pixels;
            writeModernInline(GuiStyleProperties.TEXT_SCALE_PIXELS, pixels);
        }
        return this;
    }

    public TextComponent letterSpacing(float pixels) {
        if (writingState()) activeStateStyle().properties.set(GuiProperty.LETTER_SPACING, pixels);
        else {
            style().letterSpacing = pixels;
            writeModernInline(GuiStyleProperties.LETTER_SPACING, pixels);
        }
        return this;
    }

    public TextComponent lineHeight(float multiplier) {
        // Clamped to at least 0.1, so 0 or a negative multiplier becomes 0.1.
        float resolved = Math.max(0.1f, multiplier);
        if (writingState()) activeStateStyle().properties.set(GuiProperty.LINE_HEIGHT_MULTIPLIER, resolved);
        else {
            style().lineHeightMultiplier = resolved;
            writeModernInline(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, resolved);
        }
        return this;
    }

    public GuiHighlightRegistry highlights() { return highlights; }

    public TextComponent highlight(String name, int startUtf16, int endUtf16) {
        // The offsets are UTF-16 indices into the text. They are later mapped to rectangles by the
        // typed layout in renderHighlights.
        highlights.add(name, startUtf16, endUtf16);
        return this;
    }

    public TextComponent textPaint(GuiTextPaint paint) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.TEXT_PAINT, Objects.requireNonNull(paint, "paint"));
        } else {
            style().textPaint = Objects.requireNonNull(paint, "paint");
            writeModernInline(GuiStyleProperties.TEXT_PAINT, paint);
        }
        return this;
    }

    public TextComponent shadow(boolean shadow) { writeTextShadow(shadow); return this; }
    /**
     * Routes the generic box shadow setter to the text shadow, so on this component shadows apply
     * to glyphs.
     */
    @Override
    public TextComponent shadow(GuiShadow shadow) { return textShadow(shadow); }

    public TextComponent textShadow(GuiShadow shadow) {
        // The shadow is stored as a copy so later changes to the caller's object do not alter it.
        // Passing null clears it.
        if (writingState()) activeStateStyle().properties.set(GuiProperty.TEXT_EFFECT_SHADOW, shadow == null ? null : shadow.copy());
        else {
            style().textEffectShadow = shadow == null ? null : shadow.copy();
            writeModernInline(GuiStyleProperties.TEXT_EFFECT_SHADOW, shadow);
        }
        return this;
    }

    @Override
    public TextComponent glow(GuiGlow glow) { return textGlow(glow); }

    public TextComponent textGlow(GuiGlow glow) {
        if (writingState()) activeStateStyle().properties.set(GuiProperty.TEXT_EFFECT_GLOW, glow == null ? null : glow.copy());
        else {
            style().textEffectGlow = glow == null ? null : glow.copy();
            writeModernInline(GuiStyleProperties.TEXT_EFFECT_GLOW, glow);
        }
        return this;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        // A positive animated width overrides measurement entirely, and padding is not added to
        // it.
        if (animatedProperties().width > 0.0f) {
            return animatedProperties().width;
        }
        // The measured text width plus horizontal padding. For example, a 50-pixel text with 4
        // pixels of padding on each side gives 58.
        return (usesTypedText()
            ? context.measureTextWidth(resolvedRichText(), resolvedTextStyle(), 0.0f)
            : context.measureTextWidth(text, font, resolvedStyle()))
            + animatedProperties().paddingLeft + animatedProperties().paddingRight;
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        // The typed branch is passed a width argument of 0.0f, the same value preferredWidth uses.
        float height = usesTypedText()
            ? context.measureTextHeight(resolvedRichText(), resolvedTextStyle(), 0.0f)
            : context.measureTextHeight(font, resolvedStyle());
        return height + animatedProperties().paddingTop + animatedProperties().paddingBottom;
    }

    @Override
    protected float preferredHeightForWidth(GuiRenderContext context, float resolvedWidth) {
        if (resolvedWidth > 0.0f) {
            // The wrap width is the resolved width minus horizontal padding, clamped at 0. For
            // example, 100 wide with 8 and 8 padding wraps at 84.
            float wrapWidth = Math.max(
                0.0f,
                resolvedWidth - animatedProperties().paddingLeft - animatedProperties().paddingRight
            );
            float height = usesTypedText()
                ? context.measureTextHeight(resolvedRichText(), resolvedTextStyle(), wrapWidth)
                : context.measureWrappedTextHeight(text, font, resolvedStyle(), wrapWidth);
            return height + animatedProperties().paddingTop + animatedProperties().paddingBottom;
        }
        // A non-positive width gives the unwrapped preferred height.
        return preferredHeight(context);
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        // The box is drawn first so that highlights and text paint over it.
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
        float textWidth = usesTypedText()
            ? context.measureTextWidth(resolvedRichText(), resolvedTextStyle(), contentBounds().width)
            : context.measureWrappedTextWidth(text, font, resolvedStyle(), contentBounds().width);
        // For example, with content x 10, width 100 and text width 40, CENTER gives 60 - 20 = 40
        // and RIGHT gives 110 - 40 = 70.
        float x = switch (textAlignment) {
            case LEFT -> contentBounds().x;
            case CENTER -> contentBounds().centerX() - textWidth * 0.5f;
            case RIGHT -> contentBounds().right() - textWidth;
        };
        float textHeight = usesTypedText()
            ? context.measureTextHeight(resolvedRichText(), resolvedTextStyle(), contentBounds().width)
            : context.measureWrappedTextHeight(text, font, resolvedStyle(), contentBounds().width);
        // Uses the same arithmetic vertically, with the wrapped height measured at the content
        // width.
        float y = switch (verticalTextAlignment) {
            case TOP -> contentBounds().y;
            case CENTER -> contentBounds().centerY() - textHeight * 0.5f;
            case BOTTOM -> contentBounds().bottom() - textHeight;
        };
        // Highlight backgrounds go down before the text and their foregrounds after it, so the
        // highlighted glyphs end up on top of their backgrounds.
        renderHighlights(context, x, y);
        if (usesTypedText()) {
            // The typed path is given opacity on its own, while the flattened path reads it from
            // the resolved style.
            context.renderText(resolvedRichText(), resolvedTextStyle(), x, y, contentBounds().width, resolvedStyle().opacity);
        } else {
            context.renderText(text, font, x, y, resolvedStyle(), contentBounds().width);
        }
        renderHighlightForegrounds(context, x, y);
    }

    private void renderHighlights(GuiRenderContext context, float x, float y) {
        // Skipped when there are no ranges, when the font has no family, or when the text engine
        // is not available.
        if (highlights.ranges().isEmpty() || font.family() == null || !GuiTextEngine.available()) return;
        GuiTextStyle style = resolvedTextStyle();
        // Laid out at the content width, the same width the text is rendered with, so the
        // rectangles line up with the drawn glyphs.
        GuiTextLayout layout = context.layoutText(resolvedRichText(), style, contentBounds().width);
        for (Map.Entry<String, List<GuiHighlightRegistry.Range>> entry : highlights.ranges().entrySet()) {
            for (GuiHighlightRegistry.Range range : entry.getValue()) {
                // Layout rectangles are relative to the text origin, so each one is shifted by the
                // x and y computed in renderSelf.
                for (GuiRect rect : layout.selectionRects(range.startUtf16(), range.endUtf16())) {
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

    private void renderHighlightForegrounds(GuiRenderContext context, float x, float y) {
        if (highlights.ranges().isEmpty() || font.family() == null || !GuiTextEngine.available()) return;
        GuiTextStyle style = resolvedTextStyle();
        GuiRichText rich = resolvedRichText();
        // The layout is rebuilt here with the same inputs as in renderHighlights.
        GuiTextLayout layout = context.layoutText(rich, style, contentBounds().width);
        for (Map.Entry<String, List<GuiHighlightRegistry.Range>> entry : highlights.ranges().entrySet()) {
            for (GuiHighlightRegistry.Range range : entry.getValue()) {
                for (GuiRect rect : layout.selectionRects(range.startUtf16(), range.endUtf16())) {
                    // The painter receives the rich text, origin, width and opacity along with
                    // each rectangle, so it can draw the text again inside that area.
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
        // Either explicit rich text or a text style is enough to switch to the typed pipeline.
        return richText != null || textStyle != null;
    }

    private GuiTextStyle resolvedTextStyle() {
        if (textStyle != null) {
            // Starts from the explicit style, but size, spacing and line height come from the
            // resolved style so that state styles override it. Paint falls back to the style's own
            // paint when the resolved paint is null.
            return textStyle.toBuilder()
                .fontSize(resolvedStyle().textScalePixels)
                .letterSpacing(resolvedStyle().letterSpacing)
                .lineHeight(resolvedStyle().lineHeightMultiplier)
                .paint(resolvedStyle().textPaint == null ? textStyle.paint() : resolvedStyle().textPaint)
                .build();
        }
        // Without an explicit style, one is built from the current font and the resolved style,
        // including its plain color.
        GuiTextStyle.Builder builder = GuiTextStyle.builder()
            .family(font.family())
            .fontSize(resolvedStyle().textScalePixels)
            .weight(font.weight())
            .color(resolvedStyle().color)
            .letterSpacing(resolvedStyle().letterSpacing)
            .lineHeight(resolvedStyle().lineHeightMultiplier);
        // Paint is set only when present, so otherwise the builder keeps the color given above.
        if (resolvedStyle().textPaint != null) {
            builder.paint(resolvedStyle().textPaint);
        }
        return builder.build();
    }

    private GuiRichText resolvedRichText() {
        // A Component is converted using the resolved style, so flattened text picks up the
        // current font and size.
        return richText == null ? GuiRichText.fromComponent(text, resolvedTextStyle()) : richText;
    }

    private void invalidateTextContent() {
        // Content changes can alter the intrinsic size, so layout and paint are invalidated as
        // well.
        invalidateModernStyle(
            "text content changed",
            GuiDirtyCategory.INTRINSIC_SIZE,
            GuiDirtyCategory.LAYOUT,
            GuiDirtyCategory.PAINT
        );
    }
}
