/*
 * Maps each overflow mode to clipping, scrollability and scrollbar rules queried by layout and
 * input code.
 */
package com.lannonia.api.gui;

/** Controls clipping and scrolling of overflowing content. */
public enum GuiOverflowMode {
    VISIBLE,
    HIDDEN,
    CLIP,
    SCROLL,
    AUTO;

    /**
     * HIDDEN can be scrolled from code but never by the user. AUTO allows scrolling only while
     * content actually overflows.
     */
    boolean programmaticallyScrollable(boolean overflowing) {
        return this == HIDDEN || this == SCROLL || (this == AUTO && overflowing);
    }

    boolean userScrollable(boolean overflowing) {
        return this == SCROLL || (this == AUTO && overflowing);
    }

    boolean clips() {
        return this != VISIBLE;
    }

    boolean permanentlyShowsScrollbar() {
        return this == SCROLL;
    }
}
