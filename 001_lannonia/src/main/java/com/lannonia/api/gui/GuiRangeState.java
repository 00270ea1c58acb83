package com.lannonia.api.gui;

/** Range state of a range input. */
public enum GuiRangeState {
    /**
     * NONE means neither the in-range nor the out-of-range state applies.
     */
    NONE,
    IN_RANGE,
    OUT_OF_RANGE
}
