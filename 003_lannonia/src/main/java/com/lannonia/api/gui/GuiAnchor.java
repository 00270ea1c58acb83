package com.lannonia.api.gui;

/** Corner or centre of a parent box that a child is placed against. */
public enum GuiAnchor {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    CENTER
}
