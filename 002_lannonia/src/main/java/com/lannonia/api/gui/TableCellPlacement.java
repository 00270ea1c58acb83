/*
 * Holds one table cell together with its row, its column and the number of rows and columns it
 * spans, all fixed once built.
 */
package com.lannonia.api.gui;

final class TableCellPlacement {
    /**
     * The fields are package-visible and final, so other code in this package can read them
     * directly or through the accessors below.
     */
    final TableCellComponent cell;
    final int row;
    final int column;
    final int rowSpan;
    final int columnSpan;

    TableCellPlacement(TableCellComponent cell, int row, int column, int rowSpan, int columnSpan) {
        this.cell = cell;
        this.row = row;
        this.column = column;
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
    }

    TableCellComponent cell() {
        return cell;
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
