/*
 * Describes one table row: the row component, the section it belongs to, the cells it holds, and a
 * baseline value that is stored as given.
 */
package com.lannonia.api.gui;

import java.util.List;

final class TableRowInfo {
    final TableRowComponent row;
    final TableSectionComponent section;
    final List<TableCellComponent> cells;
    final float baseline;

    TableRowInfo(TableRowComponent row, TableSectionComponent section, List<TableCellComponent> cells, float baseline) {
        this.row = row;
        this.section = section;
        // The list is kept as given, so changes the caller makes to it later show through here.
        this.cells = cells;
        this.baseline = baseline;
    }

    TableRowComponent row() {
        return row;
    }

    TableSectionComponent section() {
        return section;
    }

    List<TableCellComponent> cells() {
        return cells;
    }

    float baseline() {
        return baseline;
    }
}
