/*
 * Kinds of fragment: a plain box, a column or page piece, or repeated header and footer content.
 */
package com.lannonia.api.gui.pagination;

public enum GuiFragmentKind {
    BOX,
    COLUMN,
    PAGE,
    REPEATED_HEADER,
    REPEATED_FOOTER
}
