/*
 * A GUI component that shows one block of text on one of two paths: a plain chat `Component` drawn
 * with a `GuiFont`, or typed rich text measured and drawn with a `GuiTextStyle`. Style setters
 * write either into the active state style's property map while a state is being written, or into
 * the base style plus a matching inline property. `usesTypedText` decides which path measurement
 * and rendering take. Rendering draws the box, positions the text by its horizontal and vertical
 * alignment, paints highlight backgrounds, draws the text, then repaints highlighted foregrounds
 * on top.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public final class TextComponent extends GuiComponent<TextComponent> {
    /**
     * The plain setters clear `richText`, and the rich setter copies its plain string here, so the
     * plain path always has text to measure and draw.
     */
    private Component text = Component.empty();
    private GuiRichText richText;
    private GuiTextStyle textStyle;
    private GuiFont font = GuiFont.DEFAULT;
    private final GuiHighlightRegistry highlights = new GuiHighlightRegistry();
    private GuiTextAlignment textAlignment = GuiTextAlignment.LEFT;
    private GuiTextVerticalAlignment verticalTextAlignment = GuiTextVerticalAlignment.TOP;

    /**
     * Clearing `richText` means the typed path is still used afterwards if a `textStyle` has been
     * set.
     */
    public TextComponent text(String text) {
        this.text = Component.literal(Objects.requireNonNull(text, "text"));
        this.richText = null;
        return this;
    }

    public Component text() {
        return this.text;
    }

    public TextComponent text(Component text) {
        this.text = Objects.requireNonNull(text, "text");
        this.richText = null;
        return this;
    }

    /**
     * The rich text becomes the source for the typed path, while `text` only mirrors its plain
     * string.
     */
    public TextComponent text(GuiRichText text) {
        this.richText = Objects.requireNonNull(text, "text");
        this.text = Component.literal(text.text());
        return this;
    }

    /**
     * Applies the style to the base style and inline properties, never to the active state, even
     * while a state is being written. The font is rebuilt from the style's family and rounded
     * weight, so a weight of 400.6 becomes 401. Only a solid paint also updates `color`; a
     * gradient or other non-solid paint leaves the previous color in place.
     */
    public TextComponent textStyle(GuiTextStyle style) {
        this.textStyle = Objects.requireNonNull(style, "style");
        this.font = GuiFont.family(style.family()).weight(Math.round(style.weight()));
        style().textScalePixels = style.fontSize();
        style().letterSpacing = style.letterSpacing();
        style().lineHeightMultiplier = style.lineHeight();
        style().textPaint = style.paint();
        writeModernInline(GuiStyleProperties.TEXT_SCALE_PIXELS, style.fontSize());
        writeModernInline(GuiStyleProperties.LETTER_SPACING, style.letterSpacing());
        writeModernInline(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, style.lineHeight());
        writeModernInline(GuiStyleProperties.TEXT_PAINT, style.paint());
        if (style.paint().isSolid()) {
            style().color = style.paint().solidColor();
            writeModernInline(GuiStyleProperties.COLOR, style.paint().solidColor());
        }
        return this;
    }

    /**
     * A later `textStyle` call replaces this font with one built from that style's family and
     * weight.
     */
    public TextComponent font(GuiFont font) {
        this.font = Objects.requireNonNull(font, "font");
        return this;
    }

    public TextComponent textAlignment(GuiTextAlignment alignment) {
        this.textAlignment = Objects.requireNonNull(alignment, "alignment");
        return this;
    }

    public TextComponent centerText() {
        return textAlignment(GuiTextAlignment.CENTER);
    }

    public TextComponent rightAlignText() {
        return textAlignment(GuiTextAlignment.RIGHT);
    }

    public TextComponent verticalTextAlignment(GuiTextVerticalAlignment alignment) {
        this.verticalTextAlignment = Objects.requireNonNull(alignment, "alignment");
        return this;
    }

    public TextComponent centerTextVertically() {
        return verticalTextAlignment(GuiTextVerticalAlignment.CENTER);
    }

    @Override
    public TextComponent centered() {
        super.centered();
        return centerText().centerTextVertically();
    }

    public TextComponent textScalePixels(float pixels) {
        // While a state is being written, only that state's property map changes and the base
        // style is left untouched. The same split is used by the spacing, line height, paint,
        // shadow and glow setters.
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.TEXT_SCALE_PIXELS, pixels);
        } else {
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
        // The multiplier is floored at 0.1, so 0 or a negative value becomes 0.1, in both the
        // state and base branches.
        float resolved = Math.max(0.1f, multiplier);
        if (writingState()) activeStateStyle().properties.set(GuiProperty.LINE_HEIGHT_MULTIPLIER, resolved);
        else {
            style().lineHeightMultiplier = resolved;
            writeModernInline(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, resolved);
        }
        return this;
    }

    public GuiHighlightRegistry highlights() {
        return this.highlights;
    }

    /**
     * Offsets are UTF-16 indices into the text; they are turned into selection rectangles only at
     * render time.
     */
    public TextComponent highlight(String name, int startUtf16, int endUtf16) {
        highlights.add(name, startUtf16, endUtf16);
        return this;
    }

    public TextComponent textPaint(GuiTextPaint paint) {
        if (writingState())
            activeStateStyle().properties.set(GuiProperty.TEXT_PAINT, Objects.requireNonNull(paint, "paint"));
        else {
            style().textPaint = Objects.requireNonNull(paint, "paint");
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
        if (writingState())
            activeStateStyle().properties.set(GuiProperty.TEXT_EFFECT_SHADOW, shadow == null ? null : shadow.copy());
        else {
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
        if (writingState())
            activeStateStyle().properties.set(GuiProperty.TEXT_EFFECT_GLOW, glow == null ? null : glow.copy());
        else {
            style().textEffectGlow = glow == null ? null : glow.copy();
            writeModernInline(GuiStyleProperties.TEXT_EFFECT_GLOW, glow);
        }
        return this;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        // A positive animated width takes precedence. Otherwise the width is the unwrapped text
        // width (wrap width 0), plus left and right padding.
        if (animatedProperties().width > 0.0F) {
            return animatedProperties().width;
        }
        return (usesTypedText()
                ? context.measureTextWidth(resolvedRichText(), resolvedTextStyle(), 0.0F)
                : context.measureTextWidth(text, font, resolvedStyle()))
                + animatedProperties().paddingLeft
                + animatedProperties().paddingRight;
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        // Height is measured with no wrap width, so it reflects the text as laid out without line
        // breaking.
        float height = usesTypedText()
                ? context.measureTextHeight(resolvedRichText(), resolvedTextStyle(), 0.0F)
                : context.measureTextHeight(font, resolvedStyle());
        return height + animatedProperties().paddingTop + animatedProperties().paddingBottom;
    }

    @Override
    protected float preferredHeightForWidth(GuiRenderContext context, float resolvedWidth) {
        if (resolvedWidth > 0.0F) {
            // Padding is removed before wrapping; for example, width 100 with padding 8 and 8
            // wraps at 84. The result is floored at 0, so heavy padding never yields a negative
            // wrap width. A non-positive width falls back to the unwrapped height.
            float wrapWidth = Math.max(0.0F, resolvedWidth - animatedProperties().paddingLeft - animatedProperties().paddingRight);
            float height = usesTypedText()
                    ? context.measureTextHeight(resolvedRichText(), resolvedTextStyle(), wrapWidth)
                    : context.measureWrappedTextHeight(text, font, resolvedStyle(), wrapWidth);
            return height + animatedProperties().paddingTop + animatedProperties().paddingBottom;
        } else {
            return preferredHeight(context);
        }
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
        // Width is measured wrapped to the content width, so alignment uses the wrapped block's
        // width. For example, content x 10, width 100 and text width 40 give x1 = 10 for LEFT, 40
        // for CENTER and 70 for RIGHT.
        float textWidth = usesTypedText()
                ? context.measureTextWidth(resolvedRichText(), resolvedTextStyle(), contentBounds().width)
                : context.measureWrappedTextWidth(text, font, resolvedStyle(), contentBounds().width);
        float x1 = switch (textAlignment) {
            case LEFT -> contentBounds().x;
            case CENTER -> contentBounds().centerX() - (textWidth * 0.5F);
            case RIGHT -> contentBounds().right() - textWidth;
        };
        // Height is also wrapped to the content width, which matches how the text is drawn below.
        float textHeight = usesTypedText()
                ? context.measureTextHeight(resolvedRichText(), resolvedTextStyle(), contentBounds().width)
                : context.measureWrappedTextHeight(text, font, resolvedStyle(), contentBounds().width);
        float y1 = switch (verticalTextAlignment) {
            case TOP -> contentBounds().y;
            case CENTER -> contentBounds().centerY() - (textHeight * 0.5F);
            case BOTTOM -> contentBounds().bottom() - textHeight;
        };
        // Highlight backgrounds must be painted before the text and the foregrounds after it, so
        // that the text sits between the two layers.
        renderHighlights(context, x1, y1);
        if (usesTypedText()) {
            context.renderText(resolvedRichText(), resolvedTextStyle(), x1, y1, contentBounds().width, resolvedStyle().opacity);
        } else {
            context.renderText(text, font, x1, y1, resolvedStyle(), contentBounds().width);
        }
        renderHighlightForegrounds(context, x1, y1);
    }

    private void renderHighlights(GuiRenderContext context, float x, float y) {
        // Highlights are skipped when no ranges exist, when the font has no family, or when the
        // text engine is unavailable. The check uses the `font` field even on the typed path.
        if (highlights.ranges().isEmpty() || font.family() == null || !GuiTextEngine.available()) return;
        GuiTextStyle style = resolvedTextStyle();
        // The layout uses the same content width as the text render, so the selection rectangles
        // line up with the drawn glyphs.
        var layout = context.layoutText(resolvedRichText(), style, contentBounds().width);
        for (var entry : highlights.ranges().entrySet()) {
            for (GuiHighlightRegistry.Range range : entry.getValue()) {
                // Selection rectangles are relative to the layout origin and are shifted by the
                // text's top-left corner.
                for (GuiRect rect : layout.selectionRects(range.startUtf16(), range.endUtf16()))
                    GuiTextPseudoElementPainter.paintHighlight(context, this, entry.getKey(), new GuiRect(x + rect.x(), y + rect.y(), rect.width(), rect.height()));
            }
        }
    }

    private void renderHighlightForegrounds(GuiRenderContext context, float x, float y) {
        if (highlights.ranges().isEmpty() || font.family() == null || !GuiTextEngine.available()) return;
        GuiTextStyle style = resolvedTextStyle();
        GuiRichText rich = resolvedRichText();
        var layout = context.layoutText(rich, style, contentBounds().width);
        for (var entry : highlights.ranges().entrySet()) {
            for (GuiHighlightRegistry.Range range : entry.getValue()) {
                // The foreground repaint receives the rich text and the full draw position, so it
                // can redraw the glyphs inside each highlight rectangle.
                for (GuiRect rect : layout.selectionRects(range.startUtf16(), range.endUtf16()))
                    GuiTextPseudoElementPainter.repaintForeground(context, this, GuiPseudoElement.highlight(entry.getKey()), new GuiRect(x + rect.x(), y + rect.y(), rect.width(), rect.height()), rich, x, y, contentBounds().width, resolvedStyle().opacity);
            }
        }
    }

    private boolean usesTypedText() {
        // The typed path is used when either rich text or a text style has been set.
        return richText != null || textStyle != null;
    }

    private GuiTextStyle resolvedTextStyle() {
        // With an explicit style, size, spacing, line height and paint come from the resolved
        // style, so state and animated values override it. The style's own paint is kept when no
        // resolved paint exists.
        if (textStyle != null) {
            return textStyle
                    .toBuilder()
                    .fontSize(resolvedStyle().textScalePixels)
                    .letterSpacing(resolvedStyle().letterSpacing)
                    .lineHeight(resolvedStyle().lineHeightMultiplier)
                    .paint(resolvedStyle().textPaint == null ? textStyle.paint() : resolvedStyle().textPaint)
                    .build();
        }
        // Without an explicit style, one is assembled from the current font and resolved style
        // values. Paint is set only when present, leaving the builder's default otherwise.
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
        // Plain text is converted on every call using the freshly resolved style, so measurement
        // and rendering reflect the current state.
        return richText == null ? GuiRichText.fromComponent(text, resolvedTextStyle()) : richText;
    }
}
