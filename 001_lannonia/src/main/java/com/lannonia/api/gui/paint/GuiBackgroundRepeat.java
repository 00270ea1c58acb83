/*
 * Four repeat modes, each mapped to a pair of flags that say whether the image repeats
 * horizontally and vertically. REPEAT sets both flags and NO_REPEAT sets neither.
 */
package com.lannonia.api.gui.paint;

public enum GuiBackgroundRepeat {
    NO_REPEAT(false, false),
    REPEAT_X(true, false),
    REPEAT_Y(false, true),
    REPEAT(true, true);

    private final boolean x;
    private final boolean y;

    GuiBackgroundRepeat(boolean x, boolean y) {
        this.x = x;
        this.y = y;
    }

    public boolean repeatsX() {
        return x;
    }

    public boolean repeatsY() {
        return y;
    }
}
