package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;

public final class GuiRichText {
    private final String text;
    private final List<Span> spans;

    private GuiRichText(String text, List<Span> spans) {
        this.text = text;
        // List.copyOf makes the stored span list unmodifiable and independent of the builder's
        // list, which callers of spans() rely on.
        this.spans = List.copyOf(spans);
    }

    public static GuiRichText of(String text, GuiTextStyle style) {
        Objects.requireNonNull(text, "text");
        // Empty text gets no spans, so styleAt on it returns GuiTextStyle.DEFAULT.
        return new GuiRichText(text, text.isEmpty() ? List.of() : List.of(new Span(0, text.length(), style)));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static GuiRichText fromComponent(Component component, GuiTextStyle baseStyle) {
        Objects.requireNonNull(component, "component");
        Objects.requireNonNull(baseStyle, "baseStyle");
        Builder builder = builder();
        // Returning Optional.empty keeps the visit going through every piece, and starting from
        // Style.EMPTY means each callback receives the piece's fully merged style.
        component.visit((style, content) -> {
            builder.append(content, adaptMinecraftStyle(baseStyle, style));
            return Optional.empty();
        }, Style.EMPTY);
        return builder.build();
    }

    public String text() {
        return this.text;
    }

    public List<Span> spans() {
        return this.spans;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof GuiRichText rich && this.text.equals(rich.text) && this.spans.equals(rich.spans);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.text, this.spans);
    }

    /**
     * The offset is clamped into [0, length - 1]: with length 5, offset 9 becomes 4 and offset -3
     * becomes 0. Spans are scanned linearly, and the last span's style is used if none covers the
     * clamped offset.
     */
    public GuiTextStyle styleAt(int utf16Offset) {
        if (this.spans.isEmpty()) {
            return GuiTextStyle.DEFAULT;
        }
        int clamped = Math.max(0, Math.min(utf16Offset, Math.max(0, this.text.length() - 1)));
        for (Span span : this.spans) {
            if (clamped >= span.start && clamped < span.end) {
                return span.style;
            }
        }
        return this.spans.getLast().style;
    }

    private static GuiTextStyle adaptMinecraftStyle(GuiTextStyle base, Style style) {
        GuiTextStyle.Builder builder = base.toBuilder();
        if (style.getColor() != null) {
            builder.color(RenderColor.rgb(style.getColor().getValue()));
        }
        if (style.isBold()) {
            builder.weight(Math.max(700.0F, base.weight()));
        }
        if (style.isItalic()) {
            builder.slant(GuiTextStyle.FontSlant.ITALIC);
        }
        GuiTextPaint decorationPaint = style.getColor() == null ? base.paint() : GuiTextPaint.solid(RenderColor.rgb(style.getColor().getValue()));
        if (style.isUnderlined()) {
            builder.decoration(GuiTextDecoration.underline(decorationPaint));
        }
        if (style.isStrikethrough()) {
            builder.decoration(new GuiTextDecoration(Set.of(GuiTextDecoration.Line.LINE_THROUGH), GuiTextDecoration.Style.SOLID, decorationPaint, Float.NaN, 0.0f, false));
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

    public static final class Builder {
        private final StringBuilder text = new StringBuilder();
        private final List<Span> spans = new ArrayList<Span>();

        /**
         * Null content or style is rejected. Empty content appends nothing and records no span.
         */
        public Builder append(String content, GuiTextStyle style) {
            Objects.requireNonNull(content, "content");
            Objects.requireNonNull(style, "style");
            int start = this.text.length();
            this.text.append(content);
            if (!content.isEmpty()) {
                this.spans.add(new Span(start, this.text.length(), style));
            }
            return this;
        }

        public GuiRichText build() {
            return new GuiRichText(this.text.toString(), this.spans);
        }
    }

    /**
     * start is inclusive and end exclusive, matching the check in styleAt. Negative starts and
     * reversed ranges throw, empty ranges are allowed, and bounds are not checked against any text
     * length.
     */
    public record Span(int start, int end, GuiTextStyle style) {
        public Span {
            if (start < 0 || end < start) {
                throw new IllegalArgumentException("Invalid UTF-16 span " + start + ".." + end);
            }
            style = Objects.requireNonNull(style, "style");
        }
    }
}
