/*
 * Immutable grid definition assembled through its mutable Builder. It holds the explicit column
 * and row tracks, named column and row lines mapped to one-based indices, and named areas. It also
 * holds the tracks used for implicitly created columns and rows, and subgrid flags. build copies
 * the builder's collections, so a template never changes afterwards, and the builder can keep
 * being edited and built again.
 */
package com.lannonia.api.gui.layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable grid definition with explicit and implicit tracks and optional line/area identities.
 */
public final class GuiGridTemplate {
    /**
     * A template with no explicit tracks, names or subgrid flags, and auto implicit tracks.
     */
    public static final GuiGridTemplate EMPTY = builder().build();

    private final List<GuiGridTrack> columns;
    private final List<GuiGridTrack> rows;
    private final Map<String, Integer> columnLines;
    private final Map<String, Integer> rowLines;
    private final Map<String, GuiGridArea> areas;
    private final GuiGridTrack implicitColumn;
    private final GuiGridTrack implicitRow;
    private final boolean subgridColumns;
    private final boolean subgridRows;

    /**
     * Copies every collection into an unmodifiable one, so later builder edits never reach this
     * template. Map.copyOf does not keep the builder's insertion order.
     */
    private GuiGridTemplate(Builder builder) {
        columns = List.copyOf(builder.columns);
        rows = List.copyOf(builder.rows);
        columnLines = Map.copyOf(builder.columnLines);
        rowLines = Map.copyOf(builder.rowLines);
        areas = Map.copyOf(builder.areas);
        implicitColumn = builder.implicitColumn;
        implicitRow = builder.implicitRow;
        subgridColumns = builder.subgridColumns;
        subgridRows = builder.subgridRows;
    }

    public static Builder builder() { return new Builder(); }
    public List<GuiGridTrack> columns() { return columns; }
    public List<GuiGridTrack> rows() { return rows; }
    public Map<String, Integer> columnLines() { return columnLines; }
    public Map<String, Integer> rowLines() { return rowLines; }
    public Map<String, GuiGridArea> areas() { return areas; }
    public GuiGridTrack implicitColumn() { return implicitColumn; }
    public GuiGridTrack implicitRow() { return implicitRow; }
    public boolean subgridColumns() { return subgridColumns; }
    public boolean subgridRows() { return subgridRows; }

    public static final class Builder {
        private final List<GuiGridTrack> columns = new ArrayList<>();
        private final List<GuiGridTrack> rows = new ArrayList<>();
        private final Map<String, Integer> columnLines = new LinkedHashMap<>();
        private final Map<String, Integer> rowLines = new LinkedHashMap<>();
        private final Map<String, GuiGridArea> areas = new LinkedHashMap<>();
        /**
         * Implicit tracks default to auto and can never be null, because their setters reject
         * null.
         */
        private GuiGridTrack implicitColumn = GuiGridTrack.auto();
        private GuiGridTrack implicitRow = GuiGridTrack.auto();
        private boolean subgridColumns;
        private boolean subgridRows;

        /**
         * Replaces any previously set columns instead of appending. List.of throws on a null
         * track. Calling it with no arguments leaves no explicit columns.
         */
        public Builder columns(GuiGridTrack... tracks) {
            columns.clear();
            columns.addAll(List.of(tracks));
            return this;
        }

        public Builder rows(GuiGridTrack... tracks) {
            rows.clear();
            rows.addAll(List.of(tracks));
            return this;
        }

        /**
         * The name is trimmed before insertion, so a repeated name overwrites the earlier value.
         * For example, columnLine("a", 1) followed by columnLine(" a ", 3) leaves a mapped to 3.
         */
        public Builder columnLine(String name, int line) {
            columnLines.put(requireName(name), requireLine(line));
            return this;
        }

        public Builder rowLine(String name, int line) {
            rowLines.put(requireName(name), requireLine(line));
            return this;
        }

        /**
         * Area names follow the same trim-and-overwrite rule as line names. A null area throws.
         */
        public Builder area(String name, GuiGridArea area) {
            areas.put(requireName(name), Objects.requireNonNull(area, "area"));
            return this;
        }

        public Builder implicitColumn(GuiGridTrack track) {
            implicitColumn = Objects.requireNonNull(track, "track");
            return this;
        }

        public Builder implicitRow(GuiGridTrack track) {
            implicitRow = Objects.requireNonNull(track, "track");
            return this;
        }

        public Builder subgridColumns(boolean value) {
            subgridColumns = value;
            return this;
        }

        public Builder subgridRows(boolean value) {
            subgridRows = value;
            return this;
        }

        /**
         * Each call produces an independent snapshot of the builder's current state.
         */
        public GuiGridTemplate build() { return new GuiGridTemplate(this); }

        /**
         * Returns the trimmed name. Null throws NullPointerException, and blank throws
         * IllegalArgumentException.
         */
        private static String requireName(String name) {
            String value = Objects.requireNonNull(name, "name").trim();
            if (value.isEmpty()) {
                throw new IllegalArgumentException("grid name must not be blank");
            }
            return value;
        }

        /**
         * Line numbers are one-based, so the first grid line is 1. Values of zero or below throw.
         */
        private static int requireLine(int line) {
            if (line < 1) {
                throw new IllegalArgumentException("grid line must be one-based");
            }
            return line;
        }
    }
}
