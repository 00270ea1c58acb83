/*
 * Describes generated content as an immutable list of parts: literal text, rich text, images,
 * attribute lookups, counters, quotes and component factories. resolve walks the parts against a
 * component, a counter context and a computed style. It merges runs of plain-text-producing parts
 * into one text component and gives each rich text, image or factory part a component of its own.
 * It also builds a key from the relevant style values and resolved strings, which callers can
 * compare to tell whether the output changed. Resolved.materialize then runs the factories. Quote
 * parts update the counter context, so resolving has side effects.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiImage;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiStyleAttribute;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

public final class GuiGeneratedContent {
    public enum Quote {
        OPEN,
        CLOSE,
        NO_OPEN,
        NO_CLOSE
    }

    /**
     * Sealed so the pattern switch in resolve covers every part type without a default branch.
     */
    public sealed interface Part permits
            Text, RichText, Image, Attribute, Counter, CounterChain, QuotePart, ComponentFactory {
    }

    public record Text(String value) implements Part {
        public Text {
            value = Objects.requireNonNull(value, "value");
        }
    }

    public record RichText(GuiRichText value) implements Part {
        public RichText {
            Objects.requireNonNull(value, "value");
        }
    }

    /**
     * Zero sizes are accepted, while NaN, infinite and negative sizes are rejected at
     * construction.
     */
    public record Image(GuiImage value, float width, float height) implements Part {
        public Image {
            Objects.requireNonNull(value, "value");
            if (!Float.isFinite(width) || !Float.isFinite(height) || width < 0.0f || height < 0.0f) {
                throw new IllegalArgumentException("Generated image size must be finite and non-negative");
            }
        }
    }

    /**
     * The fallback text is used when the component has no value for the attribute.
     */
    public record Attribute(GuiStyleAttribute<?> attribute, String fallback) implements Part {
        public Attribute {
            Objects.requireNonNull(attribute, "attribute");
            fallback = Objects.requireNonNull(fallback, "fallback");
        }
    }

    /**
     * The name is trimmed, so " item " is stored as "item"; a blank name is rejected.
     */
    public record Counter(String name, GuiCounterStyle style) implements Part {
        public Counter {
            name = requireName(name);
            Objects.requireNonNull(style, "style");
        }
    }

    public record CounterChain(String name, String separator, GuiCounterStyle style) implements Part {
        public CounterChain {
            name = requireName(name);
            separator = Objects.requireNonNull(separator, "separator");
            Objects.requireNonNull(style, "style");
        }
    }

    public record QuotePart(Quote quote) implements Part {
        public QuotePart {
            Objects.requireNonNull(quote, "quote");
        }
    }

    /**
     * The supplier is called again on every materialize and must not return null.
     */
    public record ComponentFactory(Supplier<? extends GuiComponent<?>> factory) implements Part {
        public ComponentFactory {
            Objects.requireNonNull(factory, "factory");
        }
    }

    /**
     * Shared empty instance; Builder.build returns it when no parts were added.
     */
    public static final GuiGeneratedContent NONE = new GuiGeneratedContent(List.of());

    private final List<Part> parts;

    private GuiGeneratedContent(List<Part> parts) {
        // List.copyOf rejects null parts and detaches the list from the caller's array or builder
        // list.
        this.parts = List.copyOf(parts);
    }

    public static GuiGeneratedContent of(Part... parts) {
        return new GuiGeneratedContent(Arrays.asList(parts));
    }

    public static GuiGeneratedContent text(String value) {
        return of(new Text(value));
    }

    public static GuiGeneratedContent richText(GuiRichText value) {
        return of(new RichText(value));
    }

    public static GuiGeneratedContent image(GuiImage image, float width, float height) {
        return of(new Image(image, width, height));
    }

    public static GuiGeneratedContent attribute(GuiStyleAttribute<?> attribute, String fallback) {
        return of(new Attribute(attribute, fallback));
    }

    public static GuiGeneratedContent counter(String name, GuiCounterStyle style) {
        return of(new Counter(name, style));
    }

    public static GuiGeneratedContent counters(String name, String separator, GuiCounterStyle style) {
        return of(new CounterChain(name, separator, style));
    }

    public static GuiGeneratedContent quote(Quote quote) {
        return of(new QuotePart(quote));
    }

    public static GuiGeneratedContent component(Supplier<? extends GuiComponent<?>> factory) {
        return of(new ComponentFactory(factory));
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Part> parts() {
        return parts;
    }

    /**
     * The key starts with five style values, so a change to any of them changes the key. Literal
     * and factory parts add themselves, while context-dependent parts add a pair of the part and
     * its resolved string. For example, Text "A", an attribute resolving to "B", an Image and then
     * Text "C" give three factories: text "AB", the image asset, and text "C".
     */
    Resolved resolve(GuiComponent<?> origin, GuiCounterContext counters, GuiComputedStyle style) {
        ArrayList<Object> key = new ArrayList<>();
        key.add(Arrays.asList(
                style.get(GuiStyleProperties.COLOR),
                style.get(GuiStyleProperties.TEXT_SCALE_PIXELS),
                style.get(GuiStyleProperties.LETTER_SPACING),
                style.get(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER),
                style.get(GuiStyleProperties.TEXT_PAINT)));
        ArrayList<Supplier<? extends GuiComponent<?>>> factories = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (Part part : parts) {
            switch (part) {
                case Text literal -> {
                    key.add(literal);
                    text.append(literal.value());
                }
                case RichText rich -> {
                    flushText(text, factories, style);
                    key.add(rich);
                    // Creation is deferred until materialize. Rich text gets only color and scale,
                    // not letter spacing, line height or paint.
                    factories.add(() -> textComponent(rich.value(), style));
                }
                case Image image -> {
                    flushText(text, factories, style);
                    key.add(image);
                    factories.add(() -> new AssetComponent().image(image.value()).size(image.width(), image.height()));
                }
                case Attribute attribute -> {
                    String resolved = resolveAttribute(origin, attribute);
                    key.add(List.of(attribute.attribute(), resolved));
                    text.append(resolved);
                }
                case Counter counter -> {
                    String resolved = counter.style().format(counters.value(counter.name()));
                    key.add(List.of(counter, resolved));
                    text.append(resolved);
                }
                case CounterChain chain -> {
                    String resolved = counters.chain(chain.name(), chain.separator(), chain.style());
                    key.add(List.of(chain, resolved));
                    text.append(resolved);
                }
                case QuotePart quote -> {
                    // Open and close quotes take their strings from the QUOTES style via the
                    // counter context. NO_OPEN and NO_CLOSE add no text but still notify the
                    // counter context.
                    GuiQuotePairs quotes = style.get(GuiStyleProperties.QUOTES);
                    String resolved = switch (quote.quote()) {
                        case OPEN -> counters.openQuote(quotes);
                        case CLOSE -> counters.closeQuote(quotes);
                        case NO_OPEN -> {
                            counters.noOpenQuote();
                            yield "";
                        }
                        case NO_CLOSE -> {
                            counters.noCloseQuote();
                            yield "";
                        }
                    };
                    key.add(List.of(quote, resolved));
                    text.append(resolved);
                }
                case ComponentFactory factory -> {
                    flushText(text, factories, style);
                    key.add(factory);
                    factories.add(factory.factory());
                }
            }
        }
        // Emits any text that trails after the last non-text part.
        flushText(text, factories, style);
        return new Resolved(List.copyOf(key), List.copyOf(factories));
    }

    /**
     * An absent or null value falls back; anything else is converted with String.valueOf, so 42
     * becomes "42".
     */
    private static String resolveAttribute(GuiComponent<?> origin, Attribute attribute) {
        Object value = origin.styleAttribute(attribute.attribute()).orElse(null);
        return value == null ? attribute.fallback() : String.valueOf(value);
    }

    private static void flushText(
            StringBuilder text,
            List<Supplier<? extends GuiComponent<?>>> output,
            GuiComputedStyle style) {
        // An empty buffer adds nothing, so adjacent non-text parts do not produce empty text
        // components.
        if (text.isEmpty()) {
            return;
        }
        // The string is captured before the buffer is reset, because the lambda runs later, during
        // materialize.
        String value = text.toString();
        output.add(() -> textComponent(value, style));
        text.setLength(0);
    }

    /**
     * Shadow is always off. A text paint is applied only when the style provides a non-null one.
     */
    private static TextComponent textComponent(String value, GuiComputedStyle style) {
        TextComponent component = new TextComponent()
                .text(value)
                .color(style.get(GuiStyleProperties.COLOR))
                .textScalePixels(style.get(GuiStyleProperties.TEXT_SCALE_PIXELS).floatValue())
                .letterSpacing(style.get(GuiStyleProperties.LETTER_SPACING).floatValue())
                .lineHeight(style.get(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER).floatValue())
                .shadow(false);
        GuiTextPaint paint = style.get(GuiStyleProperties.TEXT_PAINT);
        return paint == null ? component : component.textPaint(paint);
    }

    private static TextComponent textComponent(GuiRichText value, GuiComputedStyle style) {
        return new TextComponent()
                .text(value)
                .color(style.get(GuiStyleProperties.COLOR))
                .textScalePixels(style.get(GuiStyleProperties.TEXT_SCALE_PIXELS).floatValue())
                .shadow(false);
    }

    private static String requireName(String name) {
        String normalized = Objects.requireNonNull(name, "name").trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Counter name must not be blank");
        }
        return normalized;
    }

    /**
     * materialize calls the factories in order and fails with IllegalStateException on a null
     * result. The returned list cannot be modified.
     */
    record Resolved(List<Object> key, List<Supplier<? extends GuiComponent<?>>> factories) {
        List<GuiComponent<?>> materialize() {
            ArrayList<GuiComponent<?>> result = new ArrayList<>(factories.size());
            for (Supplier<? extends GuiComponent<?>> factory : factories) {
                GuiComponent<?> component = factory.get();
                if (component == null) {
                    throw new IllegalStateException("Generated component factory returned null");
                }
                result.add(component);
            }
            return List.copyOf(result);
        }
    }

    public static final class Builder {
        private final List<Part> parts = new ArrayList<>();

        public Builder text(String value) {
            parts.add(new Text(value));
            return this;
        }

        public Builder richText(GuiRichText value) {
            parts.add(new RichText(value));
            return this;
        }

        public Builder image(GuiImage value, float width, float height) {
            parts.add(new Image(value, width, height));
            return this;
        }

        public Builder attribute(GuiStyleAttribute<?> attribute, String fallback) {
            parts.add(new Attribute(attribute, fallback));
            return this;
        }

        public Builder counter(String name, GuiCounterStyle style) {
            parts.add(new Counter(name, style));
            return this;
        }

        public Builder counters(String name, String separator, GuiCounterStyle style) {
            parts.add(new CounterChain(name, separator, style));
            return this;
        }

        public Builder quote(Quote value) {
            parts.add(new QuotePart(value));
            return this;
        }

        public Builder component(Supplier<? extends GuiComponent<?>> factory) {
            parts.add(new ComponentFactory(factory));
            return this;
        }

        /**
         * The constructor copies the list, so later calls on this builder do not change content
         * that was already built.
         */
        public GuiGeneratedContent build() {
            return parts.isEmpty() ? NONE : new GuiGeneratedContent(parts);
        }
    }
}
