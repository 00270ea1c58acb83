/*
 * Immutable record of how an item is placed in a grid. It can use explicit line starts with spans,
 * a named area, or a pair of named lines. The static factories fill in the unused parts with
 * automatic values, and the constructor normalizes names so that missing names compare equal to
 * blank ones.
 */
package com.lannonia.api.gui.layout;

import java.util.Objects;

/**
 * Complete grid-placement carrier supporting lines, spans, named areas, and named-line pairs.
 *
 * <p>Start coordinates are one-based; zero means automatic placement. Null names are normalized to
 * empty strings.</p>
 */
public record GuiGridPlacement(int rowStart, int columnStart, int rowSpan, int columnSpan,
                               String area, String rowLine, String columnLine) {
    /**
     * Start 0 means auto-placed. It spans one cell and has no names.
     */
    public static final GuiGridPlacement AUTO = new GuiGridPlacement(0, 0, 1, 1, "", "", "");

    public GuiGridPlacement {
        // Zero starts are allowed because they mean automatic. Spans must be at least one.
        if (rowStart < 0 || columnStart < 0 || rowSpan < 1 || columnSpan < 1) {
            throw new IllegalArgumentException("grid starts must be non-negative and spans positive");
        }
        // Names are trimmed, and null becomes "". As a result, null, "" and "  " all store as "".
        area = normalize(area);
        rowLine = normalize(rowLine);
        columnLine = normalize(columnLine);
    }

    public static GuiGridPlacement cell(int row, int column) {
        return new GuiGridPlacement(row, column, 1, 1, "", "", "");
    }

    public static GuiGridPlacement span(int row, int column, int rowSpan, int columnSpan) {
        return new GuiGridPlacement(row, column, rowSpan, columnSpan, "", "", "");
    }

    public static GuiGridPlacement area(String name) {
        // The null check comes before normalization, so a null name throws here. A blank name is
        // trimmed to "" and is indistinguishable from no area.
        return new GuiGridPlacement(0, 0, 1, 1, Objects.requireNonNull(name, "name"), "", "");
    }

    public static GuiGridPlacement namedLines(String rowLine, String columnLine) {
        // Unlike area, this factory accepts null line names, which are stored as "".
        return new GuiGridPlacement(0, 0, 1, 1, "", rowLine, columnLine);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
