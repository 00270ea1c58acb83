/*
 * Collects a batch of pending property assignments in two insertion-ordered maps, one keyed by
 * GuiProperty and one by GuiStyleProperty, which contains, isEmpty and clear treat together.
 * Setting a property again replaces its value but keeps its first position, and both maps are
 * exposed only through read-only views.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.style.GuiStyleProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class GuiPropertyPatch {
    private final Map<GuiProperty<?>, Object> values = new LinkedHashMap<>();
    /** Computed-style properties, kept apart from the legacy properties under the same rules. */
    private final Map<GuiStyleProperty<?>, Object> styleValues = new LinkedHashMap<>();

    <T> void set(GuiProperty<T> property, T value) {
        // A null value is stored like any other, and contains then reports the property as
        // present.
        values.put(property, value);
    }

    <T> void setStyle(GuiStyleProperty<T> property, T value) {
        styleValues.put(property, value);
    }

    boolean contains(GuiProperty<?> property) {
        return values.containsKey(property);
    }

    Map<GuiProperty<?>, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    boolean containsStyle(GuiStyleProperty<?> property) {
        return styleValues.containsKey(property);
    }

    Map<GuiStyleProperty<?>, Object> styleValues() {
        return Collections.unmodifiableMap(styleValues);
    }

    void clear() {
        values.clear();
        styleValues.clear();
    }

    boolean isEmpty() {
        // True only when both maps are empty; a patch holding only style entries is not empty.
        return values.isEmpty() && styleValues.isEmpty();
    }
}
