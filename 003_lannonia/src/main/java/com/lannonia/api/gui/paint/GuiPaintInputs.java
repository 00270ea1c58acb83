/*
 * Bundles named property values and style-state queries for a paint worklet. The compact
 * constructor checks the size limits, non-null entries and name lengths, then stores unmodifiable
 * copies. withProperty and withState build an edited copy and pass it back through that
 * constructor, so every derived instance gets the same checks.
 */
package com.lannonia.api.gui.paint;

import com.lannonia.api.gui.style.GuiStyleState;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Immutable host properties and style-state queries available to a paint worklet. */
public record GuiPaintInputs(Map<String, Object> properties,
        Set<GuiStyleState> stateQueries) {
    public static final GuiPaintInputs EMPTY = new GuiPaintInputs(Map.of(), Set.of());

    public GuiPaintInputs {
        Objects.requireNonNull(properties, "properties");
        Objects.requireNonNull(stateQueries, "stateQueries");
        // Count limits are checked before any entry, so 129 properties or 65 queries throw at
        // once.
        if (properties.size() > 128 || stateQueries.size() > 64) {
            throw new IllegalArgumentException(
                    "Paint inputs exceed the 128-property/64-query limit");
        }
        properties.forEach((name, value) -> {
            Objects.requireNonNull(name, "input name");
            Objects.requireNonNull(value, "input value");
            // A blank name such as two spaces is rejected; 256 characters are accepted and 257 are
            // not.
            if (name.isBlank() || name.length() > 256) {
                throw new IllegalArgumentException(
                        "Paint input names must contain 1–256 characters");
            }
        });
        // Map.copyOf and Set.copyOf keep no insertion order. Set.copyOf also rejects null state
        // elements.
        properties = Map.copyOf(properties);
        stateQueries = Set.copyOf(stateQueries);
    }

    public GuiPaintInputs withProperty(String name, Object value) {
        var next = new LinkedHashMap<>(properties);
        // An existing name is replaced, while a null name or value, or a 129th property, makes the
        // constructor throw.
        next.put(name, value);
        return new GuiPaintInputs(next, stateQueries);
    }

    public GuiPaintInputs withState(GuiStyleState state) {
        var next = new LinkedHashSet<>(stateQueries);
        // Adding a state already present leaves the set unchanged.
        next.add(Objects.requireNonNull(state, "state"));
        return new GuiPaintInputs(properties, next);
    }
}
