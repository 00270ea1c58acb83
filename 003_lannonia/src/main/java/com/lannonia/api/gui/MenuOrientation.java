package com.lannonia.api.gui;

/** Where a menu bar stands: across the top of the view or down its side. */
public enum MenuOrientation {
    TOP,
    SIDE
}
