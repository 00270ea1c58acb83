package com.lannonia.api.gui.effects;

/**
 * Point a transform turns and scales about. x and y are fractions of the reference box (0.5, 0.5
 * is its centre); z is a depth offset in pixels.
 */
public record GuiTransformOrigin(float x, float y, float z) {
    public static final GuiTransformOrigin CENTER = new GuiTransformOrigin(0.5F, 0.5F, 0F);
}
