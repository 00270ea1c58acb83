/*
 * Immutable four-sided padding whose sides are clamped to zero or above, with uniform and
 * symmetric as shorthand factories. Non-finite input throws instead of being clamped.
 */
package com.lannonia.api.gui;

/**
 * Logical scroll-container padding.
 */
public record GuiScrollInsets(float top, float right, float bottom, float left) {

    public static final GuiScrollInsets ZERO = uniform(0.0f);

    /**
     * The compact constructor clamps direct construction too, so new GuiScrollInsets(-3, 2, 0, 5)
     * stores 0, 2, 0, 5.
     */
    public GuiScrollInsets {
        top = nonNegative(top);
        right = nonNegative(right);
        bottom = nonNegative(bottom);
        left = nonNegative(left);
    }

    public static GuiScrollInsets uniform(float value) {
        float inset = nonNegative(value);
        return new GuiScrollInsets(inset, inset, inset, inset);
    }

    public static GuiScrollInsets symmetric(float vertical, float horizontal) {
        float y = nonNegative(vertical);
        float x = nonNegative(horizontal);
        return new GuiScrollInsets(y, x, y, x);
    }

    /**
     * The finite check is needed because Math.max(0.0f, NaN) returns NaN and would let it through.
     */
    private static float nonNegative(float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Scroll insets must be finite");
        }
        return Math.max(0.0f, value);
    }
}
