/*
 * Declares the two constants TOP and BOTTOM.
 */
package com.lannonia.api.gui.layout;

public enum GuiCaptionSide {
    TOP,
    BOTTOM
}
