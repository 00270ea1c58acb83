/*
 * Holds an immutable, ordered list of generated-content parts, created through the static
 * factories or the Builder. resolve() walks the parts against an origin component, a counter
 * context and a computed style. It turns each part into text or a component supplier, merges runs
 * of adjacent plain text into one text component, and builds a key that changes whenever the
 * output would. Resolved.materialize() then calls the suppliers to create fresh components. Quote
 * parts call into the counter context as they are met, so parts are resolved strictly in list
 * order.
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

/** Immutable generated content for typed CSS content entries on an owning component. */
public final class GuiGeneratedContent {
    public enum Quote {
        OPEN,
        CLOSE,
        NO_OPEN,
        NO_CLOSE
    }

    /**
     * Sealed, so the switch in resolve covers every permitted type without a default; adding a
     * type forces a new case there.
     */
    public sealed interface Part
            permits Text, RichText, Image, Attribute, Counter, CounterChain, QuotePart, ComponentFactory {
    }

    /**
     * Null is rejected, but an empty string is allowed; it adds no text and creates no component
     * of its own.
     */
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
     * NaN and infinities fail the isFinite check; zero width or height is accepted.
     */
    public record Image(GuiImage value, float width, float height) implements Part {
        public Image {
            Objects.requireNonNull(value, "value");
            if (!Float.isFinite(width) || !Float.isFinite(height) || width < 0F || height < 0F) {
                throw new IllegalArgumentException("Generated image size must be finite and non-negative");
            }
        }
    }

    /**
     * The fallback is the text used when the origin component has no value for the attribute.
     */
    public record Attribute(GuiStyleAttribute<?> attribute, String fallback) implements Part {
        public Attribute {
            Objects.requireNonNull(attribute, "attribute");
            fallback = Objects.requireNonNull(fallback, "fallback");
        }
    }

    /**
     * The name is trimmed, so " item " and "item" refer to the same counter; a blank name throws.
     */
    public record Counter(String name, GuiCounterStyle style) implements Part {
        public Counter {
            name = requireName(name);
            Objects.requireNonNull(style, "style");
        }
    }

    /**
     * The separator may be empty; only null is rejected.
     */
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
     * The supplier runs on every materialize. Lambdas keep Object equality, so two parts are equal
     * in a key only if they hold the same supplier instance.
     */
    public record ComponentFactory(Supplier<? extends GuiComponent<?>> factory) implements Part {
        public ComponentFactory {
            Objects.requireNonNull(factory, "factory");
        }
    }

    /**
     * Shared empty instance that Builder.build returns for an empty builder; of() with no
     * arguments creates a separate empty instance.
     */
    public static final GuiGeneratedContent NONE = new GuiGeneratedContent(List.of());

    private final List<Part> parts;

    /**
     * List.copyOf gives an unmodifiable list and throws on any null element, so passing a null
     * part fails here.
     */
    private GuiGeneratedContent(List<Part> parts) {
        this.parts = List.copyOf(parts);
    }

    public static GuiGeneratedContent of(Part... parts) {
        return new GuiGeneratedContent(Arrays.asList(parts));
    }
    public static GuiGeneratedContent text(String value) { return of(new Text(value)); }
    public static GuiGeneratedContent richText(GuiRichText value) { return of(new RichText(value)); }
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
    public static GuiGeneratedContent quote(Quote quote) { return of(new QuotePart(quote)); }

    public static GuiGeneratedContent component(Supplier<? extends GuiComponent<?>> factory) {
        return of(new ComponentFactory(factory));
    }

    public static Builder builder() { return new Builder(); }

    public List<Part> parts() { return parts; }

    /**
     * The key starts with the five style values that textComponent reads, so a style change
     * changes the key. Each part then adds itself, or for dynamic parts its resolved string. For
     * example, Text("Item ") followed by a Counter whose style formats the value as "3" yields one
     * text component "Item 3" and the key [styles, Text("Item "), [counter, "3"]].
     */
    Resolved resolve(GuiComponent<?> origin, GuiCounterContext counters, GuiComputedStyle style) {
        ArrayList<Object> key = new ArrayList<>();
        // Arrays.asList is used because it accepts nulls, and TEXT_PAINT may be null
        // (textComponent checks for it), which List.of would reject.
        key.add(Arrays.asList(style.get(GuiStyleProperties.COLOR),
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
                    // Any pending plain text is flushed first, so it keeps its place ahead of this
                    // component.
                    flushText(text, factories, style);
                    key.add(rich);
                    // The lambda captures the style, so the rich text component is built only when
                    // materialize runs.
                    factories.add(() -> textComponent(rich.value(), style));
                }
                case Image image -> {
                    flushText(text, factories, style);
                    key.add(image);
                    factories.add(() -> new AssetComponent().image(image.value()).size(image.width(), image.height()));
                }
                case Attribute attribute -> {
                    String resolved = resolveAttribute(origin, attribute);
                    // The key stores the resolved string, so a changed attribute value on the
                    // origin changes the key even though the part itself is unchanged.
                    key.add(List.of(attribute.attribute(), resolved));
                    text.append(resolved);
                }
                case Counter counter -> {
                    // The counter's current value is read from the context and formatted by the
                    // part's own style.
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
                    // The quote strings come from the computed style and are passed to the
                    // context, which chooses the string to return.
                    GuiQuotePairs quotes = style.get(GuiStyleProperties.QUOTES);
                    String resolved = switch (quote.quote()) {
                        case OPEN -> counters.openQuote(quotes);
                        case CLOSE -> counters.closeQuote(quotes);
                        // NO_OPEN and NO_CLOSE add no text; they are called only for their effect
                        // on the counter context.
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
        // Flushes trailing text that no later non-text part has already pushed out.
        flushText(text, factories, style);
        // Every entry added to the key is non-null, so List.copyOf succeeds here.
        return new Resolved(List.copyOf(key), List.copyOf(factories));
    }

    /**
     * An empty Optional becomes null and selects the fallback; any other value is turned into a
     * string with String.valueOf.
     */
    private static String resolveAttribute(GuiComponent<?> origin, Attribute attribute) {
        Object value = origin.styleAttribute(attribute.attribute()).orElse(null);
        return value == null ? attribute.fallback() : String.valueOf(value);
    }

    /**
     * Does nothing when the buffer is empty, so no empty text component is created. The string is
     * copied out before the buffer is cleared, so the supplier keeps this run's text.
     */
    private static void flushText(StringBuilder text, List<Supplier<? extends GuiComponent<?>>> output,
            GuiComputedStyle style) {
        if (text.isEmpty()) return;
        String value = text.toString();
        output.add(() -> textComponent(value, style));
        text.setLength(0);
    }

    /**
     * Applies colour, scale, letter spacing, line height and text paint from the style, and turns
     * shadow off. Paint is applied only when the style has one.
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

    /**
     * Applies only colour and scale from the style, with shadow off.
     */
    private static TextComponent textComponent(GuiRichText value, GuiComputedStyle style) {
        return new TextComponent()
                .text(value)
                .color(style.get(GuiStyleProperties.COLOR))
                .textScalePixels(style.get(GuiStyleProperties.TEXT_SCALE_PIXELS).floatValue())
                .shadow(false);
    }

    private static String requireName(String name) {
        String normalized = Objects.requireNonNull(name, "name").trim();
        if (normalized.isEmpty()) throw new IllegalArgumentException("Counter name must not be blank");
        return normalized;
    }

    /**
     * The key identifies the output for comparison; the factories produce the components in part
     * order.
     */
    record Resolved(List<Object> key, List<Supplier<? extends GuiComponent<?>>> factories) {
        /**
         * Calls every supplier again on each call, so each result holds new components. A null
         * from any supplier throws instead of leaving a gap in the list.
         */
        List<GuiComponent<?>> materialize() {
            ArrayList<GuiComponent<?>> result = new ArrayList<>(factories.size());
            for (var factory : factories) {
                GuiComponent<?> component = factory.get();
                if (component == null) throw new IllegalStateException("Generated component factory returned null");
                result.add(component);
            }
            return List.copyOf(result);
        }
    }

    /**
     * Appends parts in call order. Each part is checked when it is added, so invalid input fails
     * at that call, not at build.
     */
    public static final class Builder {
        private final List<Part> parts = new ArrayList<>();
        public Builder text(String value) { parts.add(new Text(value)); return this; }
        public Builder richText(GuiRichText value) { parts.add(new RichText(value)); return this; }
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
        public Builder quote(Quote value) { parts.add(new QuotePart(value)); return this; }
        public Builder component(Supplier<? extends GuiComponent<?>> factory) {
            parts.add(new ComponentFactory(factory));
            return this;
        }
        public GuiGeneratedContent build() {
            // The constructor copies the list, so adding to the builder later does not change
            // content already built.
            return parts.isEmpty() ? NONE : new GuiGeneratedContent(parts);
        }
    }
}
