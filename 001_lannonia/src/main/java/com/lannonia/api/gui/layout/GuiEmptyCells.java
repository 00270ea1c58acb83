/*
 * Declares the two constants SHOW and HIDE.
 */
package com.lannonia.api.gui.layout;

public enum GuiEmptyCells {
    SHOW,
    HIDE
}
