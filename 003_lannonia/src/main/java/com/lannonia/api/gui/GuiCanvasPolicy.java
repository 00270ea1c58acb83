package com.lannonia.api.gui;

/** Whether a canvas lays out in one fixed design space or adapts its design space. */
public enum GuiCanvasPolicy {
    FIXED_DESIGN,
    ADAPTIVE_DESIGN;
}
