package com.lannonia.api.gui;

/** Whether a keyframe animation applies its first frame before it starts and its last frame after it ends. */
public enum GuiAnimationFillMode {
    NONE,
    FORWARDS,
    BACKWARDS,
    BOTH
}
