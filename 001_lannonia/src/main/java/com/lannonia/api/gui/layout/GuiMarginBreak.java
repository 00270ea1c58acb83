/*
 * Declares the three constants AUTO, KEEP and DISCARD.
 */
package com.lannonia.api.gui.layout;

public enum GuiMarginBreak {
    AUTO,
    KEEP,
    DISCARD
}
