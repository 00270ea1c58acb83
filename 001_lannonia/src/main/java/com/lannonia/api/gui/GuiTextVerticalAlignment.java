/*
 * Three vertical alignment choices: top, center and bottom.
 */
package com.lannonia.api.gui;

public enum GuiTextVerticalAlignment {
    TOP,
    CENTER,
    BOTTOM
}
