/*
 * Records where one component sits in a grid: its starting row and column and how many rows and
 * columns it covers. The fields are readable directly within the package or through same-named
 * accessors, and none of the values is validated.
 */
package com.lannonia.api.gui;

/** Internal row/column placement metadata. */
final class GridItem {
    final GuiComponent<?> component;
    final int row;
    final int column;
    final int rowSpan;
    final int columnSpan;

    GridItem(GuiComponent<?> component, int row, int column, int rowSpan, int columnSpan) {
        this.component = component;
        this.row = row;
        this.column = column;
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
    }

    GuiComponent<?> component() {
        return component;
    }

    int row() {
        return row;
    }

    int column() {
        return column;
    }

    int rowSpan() {
        return rowSpan;
    }

    int columnSpan() {
        return columnSpan;
    }
}
