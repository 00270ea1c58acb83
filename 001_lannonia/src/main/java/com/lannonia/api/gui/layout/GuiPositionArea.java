/*
 * Nine placement areas: the eight compass directions around an edge, plus the center.
 */
package com.lannonia.api.gui.layout;

public enum GuiPositionArea {
    TOP,
    TOP_RIGHT,
    RIGHT,
    BOTTOM_RIGHT,
    BOTTOM,
    BOTTOM_LEFT,
    LEFT,
    TOP_LEFT,
    CENTER
}
