package com.lannonia.api.gui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class GuiPropertyPatch {
    /**
     * Insertion-ordered; re-setting a property keeps its first position, and a null value still
     * counts as contained.
     */
    private final Map<GuiProperty<?>, Object> values = new LinkedHashMap<>();

    <T> void set(GuiProperty<T> property, T value) {
        values.put(property, value);
    }

    boolean contains(GuiProperty<?> property) {
        return values.containsKey(property);
    }

    Map<GuiProperty<?>, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    boolean isEmpty() {
        return values.isEmpty();
    }
}
