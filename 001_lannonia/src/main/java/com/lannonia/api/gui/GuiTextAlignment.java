/*
 * Horizontal placement of text: left-aligned, centered or right-aligned.
 */
package com.lannonia.api.gui;

public enum GuiTextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
