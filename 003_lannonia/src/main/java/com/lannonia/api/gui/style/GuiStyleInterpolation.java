package com.lannonia.api.gui.style;

/** How a style property animates: it flips at once, blends numerically, or uses its type's own blend. */
public enum GuiStyleInterpolation {
    DISCRETE,
    CONTINUOUS,
    CUSTOM
}
