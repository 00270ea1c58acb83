package com.lannonia.api.gui.effects;

/** Whether a mask image layer contributes via alpha or luminance. */
public enum GuiMaskMode {
    /**
     * A layer whose mode is null uses ALPHA.
     */
    ALPHA, LUMINANCE
}
