package com.lannonia.api.gui;

/** Groups of animatable properties that a transition can name at once. ALL matches every property. */
public enum GuiPropertyGroup {
    ALL,
    LAYOUT,
    STYLE,
    TEXT,
    EFFECTS,
    SCROLL
}
