/*
 * Keeps filters in the order supplied, as an immutable copy; NONE is a shared chain with no
 * filters.
 */
package com.lannonia.api.gui.effects;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Ordered, immutable list of CSS filters. */
public record GuiFilterChain(List<GuiFilter> filters) {
    public static final GuiFilterChain NONE = new GuiFilterChain(List.of());

    public GuiFilterChain {
        // List.copyOf throws on a null entry, so a chain never holds null filters.
        filters = List.copyOf(Objects.requireNonNull(filters, "filters"));
    }

    public static GuiFilterChain of(GuiFilter... filters) { return new GuiFilterChain(Arrays.asList(filters)); }
    public boolean isEmpty() { return filters.isEmpty(); }
}
