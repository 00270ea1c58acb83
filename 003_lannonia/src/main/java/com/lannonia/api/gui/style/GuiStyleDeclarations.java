package com.lannonia.api.gui.style;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Immutable property declarations in the order they were set. */
public final class GuiStyleDeclarations {
    private static final GuiStyleDeclarations EMPTY = new GuiStyleDeclarations(Map.of());

    private final Map<GuiStyleProperty<?>, GuiStyleValue<?>> values;

    /** Copies the map, so later changes to the builder's map do not reach it. */
    GuiStyleDeclarations(Map<GuiStyleProperty<?>, GuiStyleValue<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static GuiStyleDeclarations empty() {
        return EMPTY;
    }

    public Map<GuiStyleProperty<?>, GuiStyleValue<?>> asMap() {
        return values;
    }
}
