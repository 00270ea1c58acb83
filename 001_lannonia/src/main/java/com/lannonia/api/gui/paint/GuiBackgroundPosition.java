/*
 * A background anchor given as x and y fractions; the constants mark 0, 0.5 and 1 on both axes.
 * Values are stored as given, without clamping.
 */
package com.lannonia.api.gui.paint;

public record GuiBackgroundPosition(float x, float y) {
    public static final GuiBackgroundPosition TOP_LEFT = new GuiBackgroundPosition(0F, 0F);
    public static final GuiBackgroundPosition CENTER = new GuiBackgroundPosition(0.5F, 0.5F);
    public static final GuiBackgroundPosition BOTTOM_RIGHT = new GuiBackgroundPosition(1F, 1F);
}
