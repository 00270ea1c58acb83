/*
 * Holds resolved style values for one style generation, indexed by each property's slot. A Builder
 * collects values with put and matched rules with matchedRule, and build freezes them into a flat
 * instance. withAnimatedOverrides layers sampled animation values over an existing instance
 * without copying it. value resolves a property by checking the overlay first and falling back to
 * the base. Every stored value passes the property's validation, its copier and immutableCopy
 * before it is kept, and an overlay reports the same matched rules and generation as its base.
 */
package com.lannonia.api.gui.style;

import com.lannonia.api.gui.GuiAnimatedBorder;
import com.lannonia.api.gui.GuiGlow;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiShadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable slot-indexed computed values for one style generation.
 */
public final class GuiComputedStyle {
    /**
     * Flat form only: the index is the property slot, and a null entry means the property was
     * never put. This field is null in an overlay.
     */
    private final GuiComputedValue<?> [] values;
    private final GuiComputedStyle base;
    /**
     * Overlay form: overrideSlots[i] is the slot whose value is overrideValues[i], and both arrays
     * have the same length. Both are null in the flat form, which is how value tells the two forms
     * apart.
     */
    private final int [] overrideSlots;
    private final GuiComputedValue<?> [] overrideValues;
    private final List<GuiMatchedRule> matchedRules;
    private final long generation;

    private GuiComputedStyle(GuiComputedValue<?> [] values, List<GuiMatchedRule> matchedRules, long generation) {
        // The clone lets a Builder keep being used after build without changing this instance.
        this.values = values.clone();
        this.base = null;
        this.overrideSlots = null;
        this.overrideValues = null;
        this.matchedRules = List.copyOf(matchedRules);
        this.generation = generation;
    }

    private GuiComputedStyle(
            GuiComputedStyle base,
            int [] overrideSlots,
            GuiComputedValue<?> [] overrideValues
    ) {
        this.values = null;
        this.base = base;
        this.overrideSlots = overrideSlots;
        this.overrideValues = overrideValues;
        // An overlay shares its base's rule list and generation, so animation sampling does not
        // change which rules report as matched.
        this.matchedRules = base.matchedRules;
        this.generation = base.generation;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GuiStyleProperty<T> property) {
        return value(property).value();
    }

    @SuppressWarnings("unchecked")
    public <T> GuiComputedValue<T> value(GuiStyleProperty<T> property) {
        Objects.requireNonNull(property, "property");
        // Overlay lookup is a linear scan. With overrideSlots {3, 7}, slot 7 returns
        // overrideValues[1] and slot 5 falls through to base. The base may itself be an overlay,
        // so the most recently added overlay wins.
        if (overrideSlots != null) {
            int slot = property.slot();
            for (int index = 0; index < overrideSlots.length; index++) {
                if (overrideSlots[index] == slot) {
                    return (GuiComputedValue<T>) overrideValues[index];
                }
            }
            return base.value(property);
        }
        // A slot past the array end and a slot that was never put both end in the exception below.
        GuiComputedValue<?> value = property.slot() < this.values.length ? this.values[property.slot()] : null;
        if (value == null) {
            throw new IllegalArgumentException("Property was not computed: " + property.name());
        }
        return (GuiComputedValue<T>) value;
    }

    public List<GuiMatchedRule> matchedRules() {
        return this.matchedRules;
    }

    public long generation() {
        return this.generation;
    }

    /**
     * Creates a copy-on-write overlay containing current animation-sampled values.
     * Untouched slots continue to share their parent's immutable computed values.
     */
    public GuiComputedStyle withAnimatedOverrides(Map<GuiStyleProperty<?>, ?> overrides) {
        // Returning this avoids adding an empty overlay layer.
        if (overrides == null || overrides.isEmpty()) {
            return this;
        }
        // The map keys are distinct property instances, each with its own slot. The parallel
        // arrays therefore hold one entry per property, in the map's iteration order.
        int [] slots = new int[overrides.size()];
        GuiComputedValue<?> [] values = new GuiComputedValue<?>[overrides.size()];
        int cursor = 0;
        for (Map.Entry<GuiStyleProperty<?>, ?> entry : overrides.entrySet()) {
            GuiStyleProperty<?> property = Objects.requireNonNull(entry.getKey(), "override property");
            slots[cursor] = property.slot();
            values[cursor++] = animatedValue(property, entry.getValue());
        }
        return new GuiComputedStyle(this, slots, values);
    }

    @SuppressWarnings("unchecked")
    private static <T> GuiComputedValue<T> animatedValue(GuiStyleProperty<?> rawProperty, Object sampledValue) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        // A sample of the wrong type fails here with ClassCastException before validation. null is
        // passed on for the property's validator to accept or reject.
        T value = sampledValue == null ? null : property.valueType().cast(sampledValue);
        property.validate(value);
        // Animated values record ANIMATION as their source and carry no matched rule or
        // inherited-from name.
        return new GuiComputedValue<>(
                immutableCopy(property.copy(value)),
                GuiPropertySource.ANIMATION,
                null,
                null
        );
    }

    public static Builder builder(long generation) {
        return new Builder(generation);
    }

    public static final class Builder {
        /**
         * The array is sized from GuiStyleProperties.values(). A put whose property slot is not
         * below that size fails with ArrayIndexOutOfBoundsException.
         */
        private final GuiComputedValue<?> [] values = new GuiComputedValue<?>[
                GuiStyleProperties.values().size()
        ];
        private final ArrayList<GuiMatchedRule> matchedRules = new ArrayList<>();
        private final long generation;

        private Builder(long generation) {
            this.generation = generation;
        }

        @SuppressWarnings("unchecked")
        public <T> Builder put(
                GuiStyleProperty<T> property,
                T value,
                GuiPropertySource source,
                GuiMatchedRule matchedRule,
                String inheritedFrom
        ) {
            // Validation runs before anything is stored, so a rejected value leaves the builder
            // unchanged. A second put for the same property replaces the first.
            Objects.requireNonNull(property, "property").validate(value);
            this.values[property.slot()] = new GuiComputedValue<>(
                    immutableCopy(property.copy(value)),
                    Objects.requireNonNull(source, "source"),
                    matchedRule,
                    inheritedFrom
            );
            return this;
        }

        public Builder matchedRule(GuiMatchedRule matchedRule) {
            this.matchedRules.add(Objects.requireNonNull(matchedRule, "rule"));
            return this;
        }

        public GuiComputedStyle build() {
            return new GuiComputedStyle(this.values, this.matchedRules, this.generation);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T immutableCopy(T value) {
        // Gradients, shadows, glows and animated borders are replaced by their immutable copies;
        // null and every other value are stored as given.
        return (T) switch (value) {
            case GuiGradient gradient -> gradient.immutableCopy();
            case GuiShadow shadow -> shadow.immutableCopy();
            case GuiGlow glow -> glow.immutableCopy();
            case GuiAnimatedBorder border -> border.immutableCopy();
            case null, default -> value;
        };
    }
}
