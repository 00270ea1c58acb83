package com.lannonia.api.gui.effects;

/** Controls whether a component's reverse face is rendered while it is back-facing. */
public enum GuiBackfaceVisibility {
    /**
     * VISIBLE also draws the reverse face; HIDDEN skips it.
     */
    VISIBLE,
    HIDDEN
}
