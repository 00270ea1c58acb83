package com.lannonia.api.gui.layout;

/** Flexbox main axis and whether the item sequence is reversed. */
public enum GuiFlexDirection {
    ROW,
    ROW_REVERSE,
    COLUMN,
    COLUMN_REVERSE;

    /**
     * Only the ROW variants are horizontal; both COLUMN variants use the vertical axis.
     */
    public boolean horizontal() { return this == ROW || this == ROW_REVERSE; }
    public boolean reversed() { return this == ROW_REVERSE || this == COLUMN_REVERSE; }
}
