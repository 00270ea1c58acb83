/*
 * Immutable text paired with style spans over UTF-16 offsets. Spans come from appending styled
 * pieces through the builder, or from walking a Minecraft `Component` and mapping each part's
 * style onto a base style. `styleAt` turns an offset back into a style. An instance always has at
 * least one span, including an empty 0..0 span when the text is empty.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;

public final class GuiRichText {
    private final String text;
    private final List<Span> spans;

    private GuiRichText(String text, List<Span> spans) {
        this.text = text;
        // Copied so that later appends on the builder that produced the list do not change this
        // instance.
        this.spans = List.copyOf(spans);
    }

    /**
     * A single span covering the whole text; empty text gives a 0..0 span that still carries the
     * style.
     */
    public static GuiRichText of(String text, GuiTextStyle style) {
        Objects.requireNonNull(text, "text");
        return new GuiRichText(text, List.of(new Span(0, text.length(), style)));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The visitor returns `Optional.empty()` so that every part is visited. An empty result is
     * rebuilt with `baseStyle`, so the empty span carries the unadapted base style rather than
     * that of a styled empty part.
     */
    public static GuiRichText fromComponent(Component component, GuiTextStyle baseStyle) {
        Objects.requireNonNull(component, "component");
        Objects.requireNonNull(baseStyle, "baseStyle");
        Builder builder = builder();
        component.visit((style, content) -> {
            builder.append(content, adaptMinecraftStyle(baseStyle, style));
            return Optional.empty();
        }, Style.EMPTY);
        GuiRichText result = builder.build();
        return result.text().isEmpty() ? of("", baseStyle) : result;
    }

    public String text() {
        return text;
    }

    public List<Span> spans() {
        return spans;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof GuiRichText rich
                && text.equals(rich.text) && spans.equals(rich.spans);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, spans);
    }

    /**
     * Out-of-range offsets are clamped to the last character, and an offset not inside any span
     * falls back to the last span. Example: "ab" with spans [0,1) and [1,2), offset 5 clamps to 1
     * and returns the second style. For empty text, 0 is not inside the 0..0 span, so the fallback
     * returns its style.
     */
    public GuiTextStyle styleAt(int utf16Offset) {
        if (spans.isEmpty()) {
            return GuiTextStyle.DEFAULT;
        }
        int clamped = Math.max(0, Math.min(utf16Offset, Math.max(0, text.length() - 1)));
        for (Span span : spans) {
            if (clamped >= span.start && clamped < span.end) {
                return span.style;
            }
        }
        return spans.getLast().style;
    }

    private static GuiTextStyle adaptMinecraftStyle(GuiTextStyle base, Style style) {
        GuiTextStyle.Builder builder = base.toBuilder();
        if (style.getColor() != null) {
            builder.color(com.lannonia.api.RenderColor.rgb(style.getColor().getValue()));
        }
        if (style.isBold()) {
            builder.weight(Math.max(700f, base.weight()));
        }
        if (style.isItalic()) {
            builder.slant(GuiTextStyle.FontSlant.ITALIC);
        }
        GuiTextPaint decorationPaint = style.getColor() == null
                ? base.paint()
                : GuiTextPaint.solid(com.lannonia.api.RenderColor.rgb(style.getColor().getValue()));
        if (style.isUnderlined()) {
            builder.decoration(GuiTextDecoration.underline(decorationPaint));
        }
        if (style.isStrikethrough()) {
            builder.decoration(new GuiTextDecoration(java.util.Set.of(GuiTextDecoration.Line.LINE_THROUGH),
                    GuiTextDecoration.Style.SOLID, decorationPaint, Float.NaN, 0f, false));
        }
        if (!FontDescription.DEFAULT.equals(style.getFont())) {
            builder.family(GuiFontFamily.minecraftOnly());
        }
        if (style.isObfuscated()) {
            builder.feature("rand", 1);
            builder.family(GuiFontFamily.minecraftOnly());
        }
        return builder.build();
    }

    public record Span(int start, int end, GuiTextStyle style) {
        /**
         * An empty span (start == end) is allowed; negative starts and reversed ranges are
         * rejected.
         */
        public Span {
            if (start < 0 || end < start) {
                throw new IllegalArgumentException("Invalid UTF-16 span " + start + ".." + end);
            }
            style = Objects.requireNonNull(style, "style");
        }
    }

    public static final class Builder {
        private final StringBuilder text = new StringBuilder();
        private final List<Span> spans = new ArrayList<>();
        /**
         * The style of the last append made while the text was still empty; it is used only if no
         * non-empty content ever arrives.
         */
        private GuiTextStyle emptyStyle = GuiTextStyle.DEFAULT;

        public Builder append(String content, GuiTextStyle style) {
            Objects.requireNonNull(content, "content");
            Objects.requireNonNull(style, "style");
            int start = text.length();
            // True for each append until some content is added, so consecutive empty appends keep
            // overwriting `emptyStyle`.
            if (start == 0) {
                this.emptyStyle = style;
            }
            text.append(content);
            // Empty content adds no span, so spans never overlap and stay in offset order.
            if (!content.isEmpty()) {
                spans.add(new Span(start, text.length(), style));
            }
            return this;
        }

        /**
         * Does not reset the builder; further appends keep extending the same text and spans.
         */
        public GuiRichText build() {
            return new GuiRichText(text.toString(),
                    spans.isEmpty() ? List.of(new Span(0, 0, emptyStyle)) : spans);
        }
    }
}
