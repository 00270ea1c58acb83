/*
 * Ten border styles; GuiBorderSide treats NONE and HIDDEN as zero width.
 */
package com.lannonia.api.gui.paint;

public enum GuiBorderStyle {
    NONE,
    HIDDEN,
    SOLID,
    DOTTED,
    DASHED,
    DOUBLE,
    GROOVE,
    RIDGE,
    INSET,
    OUTSET
}
