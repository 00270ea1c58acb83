package com.lannonia.api.gui;

/** CSS {@code scrollbar-gutter} equivalent for stable scroll-container insets. */
public enum GuiScrollbarGutter {
    /** Only reserve scrollbar space when a scrollbar is present. */
    AUTO,
    /** Reserve inline-end scrollbar space even before a scrollbar is present. */
    STABLE,
    /** Reserve inline-start and inline-end scrollbar space. */
    STABLE_BOTH_EDGES
}
