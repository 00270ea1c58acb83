package com.lannonia.api.gui.style;

/** Whether a component always forms its own compositing group. */
public enum GuiIsolation {
    AUTO,
    ISOLATE
}
