package com.lannonia.api.gui.layout;

/** Flexbox line-wrapping mode. */
public enum GuiFlexWrap {
    /**
     * Three modes; only WRAP and WRAP_REVERSE allow more than one line.
     */
    NOWRAP,
    WRAP,
    WRAP_REVERSE
}
