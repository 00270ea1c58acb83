package com.lannonia.api.gui.paint;

/** How a background layer blends with what lies below it. */
public enum GuiBlendMode {
    NORMAL
}
