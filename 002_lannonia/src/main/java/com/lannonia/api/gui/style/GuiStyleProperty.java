/*
 * Defines one typed style property: its name, value type, initial value, inheritance flag,
 * interpolation, validation and copy rules, and the dirty categories a change marks. Each instance
 * takes a slot from a static counter when it is constructed, and GuiComputedStyle uses that slot
 * as its array index. GuiComputedStyle applies validate and then copy before it stores any value.
 */
package com.lannonia.api.gui.style;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Typed style storage slot with an explicit invalidation contract.
 */
public final class GuiStyleProperty<T> {
    /**
     * Holds the next slot to hand out. Each instance increments it, so slots follow construction
     * order starting at 0.
     */
    private static int nextSlot;

    /**
     * Each instance gets its own slot, and slots are not reused.
     */
    private final int slot = nextSlot++;
    private final String name;
    private final Class<T> valueType;
    private final T initialValue;
    private final boolean inheritable;
    private final GuiStyleInterpolation interpolation;
    private final Set<GuiDirtyCategory> invalidation;
    private final Predicate<T> validator;
    private final Function<T, T> copier;

    GuiStyleProperty(
            String name,
            Class<T> valueType,
            T initialValue,
            boolean inheritable,
            GuiStyleInterpolation interpolation,
            Predicate<T> validator,
            Function<T, T> copier,
            GuiDirtyCategory... invalidation
    ) {
        this.name = requireName(name);
        this.valueType = Objects.requireNonNull(valueType, "valueType");
        this.initialValue = initialValue;
        this.inheritable = inheritable;
        this.interpolation = Objects.requireNonNull(interpolation, "interpolation");
        this.validator = Objects.requireNonNull(validator, "validator");
        this.copier = Objects.requireNonNull(copier, "copier");
        // COMPUTED_STYLE is always included. A null varargs array and null entries are ignored,
        // and Set.copyOf makes the result unmodifiable.
        EnumSet<GuiDirtyCategory> categories = EnumSet.of(GuiDirtyCategory.COMPUTED_STYLE);
        if (invalidation != null) {
            for (GuiDirtyCategory category : invalidation) {
                if (category != null) {
                    categories.add(category);
                }
            }
        }
        this.invalidation = Set.copyOf(categories);
        // The initial value goes only through the validator, not through the value-type check in
        // validate. This check runs after every field has been set.
        if (!validator.test(initialValue)) {
            throw new IllegalArgumentException("Invalid initial value for " + name);
        }
    }

    int slot() {
        return this.slot;
    }

    public String name() {
        return this.name;
    }

    public Class<T> valueType() {
        return this.valueType;
    }

    public T initialValue() {
        // Every call passes the stored initial value through the copier, the same way stored
        // values are copied.
        return copy(this.initialValue);
    }

    public boolean inheritable() {
        return this.inheritable;
    }

    public GuiStyleInterpolation interpolation() {
        return this.interpolation;
    }

    public Set<GuiDirtyCategory> invalidation() {
        return this.invalidation;
    }

    void validate(T value) {
        // null skips the type check and is left for the validator to accept or reject.
        if (value != null && !this.valueType.isInstance(value)) {
            throw new IllegalArgumentException(
                    "Property " + this.name + " requires " + this.valueType.getName()
                            + ", got " + value.getClass().getName()
            );
        }
        if (!this.validator.test(value)) {
            throw new IllegalArgumentException("Invalid value for property " + this.name + ": " + value);
        }
    }

    T copy(T value) {
        return this.copier.apply(value);
    }

    /**
     * Copies a value for animation evaluation.
     */
    public T copyForAnimation(T value) {
        return copy(value);
    }

    private static String requireName(String name) {
        // The name is trimmed, and a null or blank name throws.
        Objects.requireNonNull(name, "name");
        String normalized = name.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Style property name must not be blank");
        }
        return normalized;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
