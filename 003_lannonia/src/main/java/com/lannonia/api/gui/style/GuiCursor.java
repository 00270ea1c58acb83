package com.lannonia.api.gui.style;

/** Pointer shape requested over a component. */
public enum GuiCursor {
    AUTO
}
