package com.lannonia.api.gui;

/** Direction in which keyframe iterations play. The ALTERNATE forms flip on every odd iteration. */
public enum GuiAnimationDirection {
    NORMAL,
    REVERSE,
    ALTERNATE,
    ALTERNATE_REVERSE
}
