package com.lannonia.api.gui.style;

/** Where a computed value came from in the cascade. */
public enum GuiPropertySource {
    INITIAL,
    INHERITED,
    STYLESHEET,
    INLINE,
    ANIMATION
}
