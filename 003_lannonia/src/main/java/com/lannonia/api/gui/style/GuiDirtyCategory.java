package com.lannonia.api.gui.style;

/** Kinds of work a change invalidates, in pipeline order: selector matching down to compositing. */
public enum GuiDirtyCategory {
    SELECTOR,
    COMPUTED_STYLE,
    INTRINSIC_SIZE,
    LAYOUT,
    PAINT,
    COMPOSITE
}
