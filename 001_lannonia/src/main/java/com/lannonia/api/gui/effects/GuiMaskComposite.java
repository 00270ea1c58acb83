package com.lannonia.api.gui.effects;

/** Mask-layer composition operator. */
public enum GuiMaskComposite {
    /**
     * A layer with no operator given uses ADD.
     */
    ADD, SUBTRACT, INTERSECT, EXCLUDE
}
