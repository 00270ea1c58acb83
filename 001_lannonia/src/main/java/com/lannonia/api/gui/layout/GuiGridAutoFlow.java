package com.lannonia.api.gui.layout;

/** Grid auto-placement direction and whether dense packing is used. */
public enum GuiGridAutoFlow {
    ROW,
    COLUMN,
    ROW_DENSE,
    COLUMN_DENSE;

    /**
     * ROW and ROW_DENSE are row-major; only the DENSE variants pack densely.
     */
    public boolean columnMajor() { return this == COLUMN || this == COLUMN_DENSE; }
    public boolean dense() { return this == ROW_DENSE || this == COLUMN_DENSE; }
}
