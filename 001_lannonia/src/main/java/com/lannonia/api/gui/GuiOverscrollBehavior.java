package com.lannonia.api.gui;

/** Controls overscroll chaining from a nested scrollable container. */
public enum GuiOverscrollBehavior {
    AUTO,
    CONTAIN,
    NONE
}
