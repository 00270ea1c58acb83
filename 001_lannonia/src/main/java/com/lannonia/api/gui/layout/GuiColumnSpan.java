/*
 * Declares the two constants NONE and ALL.
 */
package com.lannonia.api.gui.layout;

public enum GuiColumnSpan {
    NONE,
    ALL
}
