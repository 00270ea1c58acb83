/*
 * Defines one typed, immutable style property. The constructor trims the name, requires the type,
 * interpolation, validator and copier, and checks the initial value against the validator. Values
 * then pass through two paths: validate runs a type check and then the validator, and copy hands
 * the value to the copier. Both initialValue and copyForAnimation go through the copier, so
 * callers get whatever it returns instead of the stored field. The invalidation set always holds
 * COMPUTED_STYLE and fixes which categories a change marks dirty.
 */
package com.lannonia.api.gui.style;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Typed style property definition that validates values, copies containers, and says which invalidation
 * categories should be marked dirty when the value changes.
 */
public final class GuiStyleProperty<T> {
    private final String name;
    private final Class<T> valueType;
    private final T initialValue;
    private final boolean inheritable;
    private final GuiStyleInterpolation interpolation;
    private final Set<GuiDirtyCategory> invalidation;
    private final Predicate<T> validator;
    private final Function<T, T> copier;

    GuiStyleProperty(String name, Class<T> valueType, T initialValue, boolean inheritable,
                     GuiStyleInterpolation interpolation, Predicate<T> validator, Function<T, T> copier,
                     GuiDirtyCategory... invalidation) {
        this.name = requireName(name);
        this.valueType = Objects.requireNonNull(valueType, "valueType");
        this.initialValue = initialValue;
        this.inheritable = inheritable;
        this.interpolation = Objects.requireNonNull(interpolation, "interpolation");
        this.validator = Objects.requireNonNull(validator, "validator");
        this.copier = Objects.requireNonNull(copier, "copier");
        // Seeding with COMPUTED_STYLE keeps the set non-empty even when no categories are passed;
        // a null array and null entries are skipped.
        EnumSet<GuiDirtyCategory> categories = EnumSet.of(GuiDirtyCategory.COMPUTED_STYLE);
        if (invalidation != null) {
            for (GuiDirtyCategory category : invalidation) {
                if (category != null) {
                    categories.add(category);
                }
            }
        }
        // Set.copyOf yields an unmodifiable set, so invalidation() can hand out this field
        // directly.
        this.invalidation = Set.copyOf(categories);
        // Only the validator is applied here, not the valueType check that validate uses, and it
        // may receive a null initial value.
        if (!validator.test(initialValue)) {
            throw new IllegalArgumentException("Invalid initial value for " + name);
        }
    }

    public String name() {
        return name;
    }

    public Class<T> valueType() {
        return valueType;
    }

    public T initialValue() {
        // Callers receive the copier's result, not the stored default.
        return copy(initialValue);
    }

    public boolean inheritable() {
        return inheritable;
    }

    public GuiStyleInterpolation interpolation() {
        return interpolation;
    }

    public Set<GuiDirtyCategory> invalidation() {
        return invalidation;
    }

    /**
     * A null value skips the type check and goes straight to the validator, so the validator alone
     * decides whether null is allowed.
     */
    void validate(T value) {
        if (value != null && !valueType.isInstance(value)) {
            throw new IllegalArgumentException("Property " + name + " requires " + valueType.getName()
                    + ", got " + value.getClass().getName());
        }
        if (!validator.test(value)) {
            throw new IllegalArgumentException("Invalid value for property " + name + ": " + value);
        }
    }

    T copy(T value) {
        return copier.apply(value);
    }

    /**
     * Public route to the package-private copy.
     */
    public T copyForAnimation(T value) {
        return copy(value);
    }

    private static String requireName(String name) {
        Objects.requireNonNull(name, "name");
        String normalized = name.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Style property name must not be blank");
        }
        return normalized;
    }

    @Override
    public String toString() {
        return name;
    }
}
