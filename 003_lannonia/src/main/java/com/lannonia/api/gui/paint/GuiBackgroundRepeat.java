/*
 * Names each CSS-style repetition mode and records which tile axes it repeats on. SPACE and ROUND
 * variants also report their axes as repeating, so repeatsX and repeatsY alone cannot tell plain
 * tiling from spacing or rounding.
 */
package com.lannonia.api.gui.paint;

/** CSS background repetition behaviour on one or both tile axes. */
public enum GuiBackgroundRepeat {
    NO_REPEAT(false, false),
    REPEAT_X(true, false),
    REPEAT_Y(false, true),
    REPEAT(true, true),
    SPACE(true, true),
    SPACE_X(true, false),
    SPACE_Y(false, true),
    ROUND(true, true),
    ROUND_X(true, false),
    ROUND_Y(false, true);

    private final boolean x;
    private final boolean y;

    GuiBackgroundRepeat(boolean repeatsX, boolean repeatsY) {
        x = repeatsX;
        y = repeatsY;
    }

    public boolean repeatsX() {
        return x;
    }

    public boolean repeatsY() {
        return y;
    }
}
