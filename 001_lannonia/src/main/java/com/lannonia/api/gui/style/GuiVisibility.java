package com.lannonia.api.gui.style;

/** Controls whether a node can be painted, hit-tested, or used for layout. */
public enum GuiVisibility {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal() and compareTo.
     */
    VISIBLE,
    HIDDEN,
    COLLAPSE
}
