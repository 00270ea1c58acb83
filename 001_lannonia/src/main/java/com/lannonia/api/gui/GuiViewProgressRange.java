package com.lannonia.api.gui;

/** Supported scroll timeline ranges used by scroll-driven components. */
public enum GuiViewProgressRange {
    /**
     * Which part of a scroll timeline drives the component's progress.
     */
    COVER,
    CONTAIN,
    ENTRY,
    EXIT
}
