/*
 * Gathers the pieces of a table into one unchangeable bundle: its columns, sections, row
 * descriptions, cell placements, an optional caption component and a column count.
 */
package com.lannonia.api.gui;

import java.util.List;

final class TableModel {
    final List<TableColumnComponent> columns;
    final List<TableSectionComponent> sections;
    final List<TableRowInfo> rows;
    final List<TableCellPlacement> cells;
    final GuiComponent<?> caption;
    /**
     * Stored separately rather than derived from the columns list, so callers must keep it
     * consistent with the cell placements they pass in.
     */
    final int columnCount;

    TableModel(
        List<TableColumnComponent> columns,
        List<TableSectionComponent> sections,
        List<TableRowInfo> rows,
        List<TableCellPlacement> cells,
        GuiComponent<?> caption,
        int columnCount
    ) {
        // The lists are stored as given, without copies, so changes to them by the caller show
        // through this model.
        this.columns = columns;
        this.sections = sections;
        this.rows = rows;
        this.cells = cells;
        this.caption = caption;
        this.columnCount = columnCount;
    }

    List<TableColumnComponent> columns() {
        return columns;
    }

    List<TableSectionComponent> sections() {
        return sections;
    }

    List<TableRowInfo> rows() {
        return rows;
    }

    List<TableCellPlacement> cells() {
        return cells;
    }

    GuiComponent<?> caption() {
        return caption;
    }

    int columnCount() {
        return columnCount;
    }
}
