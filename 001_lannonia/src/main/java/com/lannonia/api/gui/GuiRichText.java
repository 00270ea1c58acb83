/*
 * Stores plain text plus style spans measured in UTF-16 code units. Builder appends strings and
 * adds a span for each non-empty piece, so the spans are contiguous and in append order.
 * fromComponent walks a Minecraft Component through the builder, layering each segment's Minecraft
 * Style on a base GuiTextStyle. styleAt finds the style at an offset.
 */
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

/** Raw rich text paired with a UTF-16 code-unit style map. */
public final class GuiRichText {
    private final String text;
    private final List<Span> spans;

    private GuiRichText(String text, List<Span> spans) {
        this.text = text;
        this.spans = List.copyOf(spans);
    }

    public static GuiRichText of(String text, GuiTextStyle style) {
        Objects.requireNonNull(text, "text");
        // Empty text gets no span, so styleAt then returns GuiTextStyle.DEFAULT, not the given
        // style.
        return new GuiRichText(text, text.isEmpty() ? List.of() : List.of(new Span(0, text.length(), style)));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Adapts Minecraft's component model into explicit style spans. */
    public static GuiRichText fromComponent(Component component, GuiTextStyle baseStyle) {
        Objects.requireNonNull(component, "component");
        Objects.requireNonNull(baseStyle, "baseStyle");
        Builder builder = builder();
        // visit calls back once for each content piece with its merged style, and returning an
        // empty Optional lets the walk continue to the end.
        component.visit((style, content) -> {
            builder.append(content, adaptMinecraftStyle(baseStyle, style));
            return Optional.empty();
        }, Style.EMPTY);
        return builder.build();
    }

    public String text() {
        return text;
    }

    public List<Span> spans() {
        return spans;
    }

    public GuiTextStyle styleAt(int utf16Offset) {
        if (spans.isEmpty()) return GuiTextStyle.DEFAULT;
        // The offset is clamped into the text: with "ab" then "cd" appended, offset 10 becomes 3
        // and resolves to the second span, and -4 becomes 0.
        int clamped = Math.max(0, Math.min(utf16Offset, Math.max(0, text.length() - 1)));
        for (Span span : spans) {
            if (clamped >= span.start && clamped < span.end) return span.style;
        }
        // Reached only when no span covers the clamped offset.
        return spans.getLast().style;
    }

    private static GuiTextStyle adaptMinecraftStyle(GuiTextStyle base, Style style) {
        GuiTextStyle.Builder builder = base.toBuilder();
        if (style.getColor() != null) builder.color(RenderColor.rgb(style.getColor().getValue()));
        // Bold never lowers the weight: a base of 900 stays 900, while a base of 400 becomes 700.
        if (style.isBold()) builder.weight(Math.max(700f, base.weight()));
        if (style.isItalic()) builder.slant(GuiTextStyle.FontSlant.ITALIC);
        // Underline and strikethrough use the segment's own color when it has one, otherwise the
        // base paint.
        GuiTextPaint decorationPaint = style.getColor() == null
                ? base.paint()
                : GuiTextPaint.solid(RenderColor.rgb(style.getColor().getValue()));
        if (style.isUnderlined()) builder.decoration(GuiTextDecoration.underline(decorationPaint));
        if (style.isStrikethrough()) builder.decoration(new GuiTextDecoration(
                Set.of(GuiTextDecoration.Line.LINE_THROUGH), GuiTextDecoration.Style.SOLID,
                decorationPaint, Float.NaN, 0f, false));
        // Any font other than the default switches to the Minecraft-only family.
        if (!FontDescription.DEFAULT.equals(style.getFont())) builder.family(GuiFontFamily.minecraftOnly());
        if (style.isObfuscated()) {
            builder.feature("rand", 1); // Obfuscated text maps to the "rand" font feature.
            builder.family(GuiFontFamily.minecraftOnly());
        }
        return builder.build();
    }

    /** Half-open UTF-16 range with one complete immutable style. */
    public record Span(int start, int end, GuiTextStyle style) {
        public Span {
            // end equal to start is allowed as an empty span, though Builder never creates one.
            if (start < 0 || end < start) throw new IllegalArgumentException("Invalid UTF-16 span " + start + ".." + end);
            style = Objects.requireNonNull(style, "style");
        }
    }

    public static final class Builder {
        private final StringBuilder text = new StringBuilder();
        private final List<Span> spans = new ArrayList<>();

        public Builder append(String content, GuiTextStyle style) {
            Objects.requireNonNull(content, "content");
            Objects.requireNonNull(style, "style");
            int start = text.length();
            text.append(content);
            // Empty content changes neither the text nor the spans.
            if (!content.isEmpty()) spans.add(new Span(start, text.length(), style));
            return this;
        }

        public GuiRichText build() {
            return new GuiRichText(text.toString(), spans);
        }
    }
}
