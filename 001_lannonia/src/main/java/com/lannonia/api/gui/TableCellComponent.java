/*
 * A table cell container that stores row and column spans and a header flag. The header flag
 * toggles a style state, and a package-level paint switch can suppress the cell's own painting.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiDisplay;

/** Table cell component with optional row/column spans. */
public class TableCellComponent extends ContainerComponent {
    /**
     * Both spans start at 1, meaning the cell covers a single grid slot.
     */
    private int rowSpan = 1;
    private int columnSpan = 1;
    private boolean header;
    private boolean tablePaintVisible = true;

    public TableCellComponent() {
        defaultDisplay(GuiDisplay.TABLE_CELL);
    }

    public TableCellComponent span(int rows, int columns) {
        // Both spans are checked together before either is stored, so a rejected call leaves the
        // old spans in place. The valid range is 1 to 256 inclusive.
        if (rows < 1 || columns < 1 || rows > 256 || columns > 256) {
            throw new IllegalArgumentException("Cell spans must be between 1 and 256");
        }
        this.rowSpan = rows;
        this.columnSpan = columns;
        return this;
    }

    public TableCellComponent rowSpan(int rows) {
        // Changes only the rows and keeps the current column span, which is validated again along
        // with them.
        return span(rows, columnSpan);
    }

    public TableCellComponent columnSpan(int columns) {
        return span(rowSpan, columns);
    }

    public int rowSpan() {
        return rowSpan;
    }

    public int columnSpan() {
        return columnSpan;
    }

    public TableCellComponent header(boolean header) {
        this.header = header;
        // Toggles the "table-header" style state so that styles can target header cells.
        styleState("table-header", header);
        return this;
    }

    public boolean header() {
        return header;
    }

    /**
     * Package-private; when false, renderSelf skips super.renderSelf, the container's own
     * painting.
     */
    void tablePaintVisible(boolean visible) {
        this.tablePaintVisible = visible;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        if (tablePaintVisible) {
            super.renderSelf(context);
        }
    }
}
