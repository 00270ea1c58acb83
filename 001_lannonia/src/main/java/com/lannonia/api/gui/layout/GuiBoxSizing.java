/*
 * Declares the two constants CONTENT_BOX and BORDER_BOX.
 */
package com.lannonia.api.gui.layout;

public enum GuiBoxSizing {
    CONTENT_BOX,
    BORDER_BOX
}
