package com.lannonia.api.gui;

/** Selects which side of a glyph a collapsed caret prefers. */
public enum GuiTextAffinity {
    LEADING,
    /**
     * Given to the last edge of each cluster and to the end caret of an empty line.
     */
    TRAILING
}
