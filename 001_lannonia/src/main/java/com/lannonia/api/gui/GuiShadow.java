package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/**
 * Offset drop shadow that can be attached to a component style.
 */
public final class GuiShadow {

    /**
     * Defaults are a blur of 18, no spread, an x offset of 0 and a y offset of 8.
     */
    private RenderColor color = RenderColor.argb(0x66000000);
    private float blur = 18.0f;
    private float spread = 0.0f;
    private float offsetX = 0.0f;
    private float offsetY = 8.0f;

    /** Returns the resolved color. */
    public RenderColor color() {
        return color;
    }

    /** Sets the color value and returns this shadow style. */
    public GuiShadow color(RenderColor color) {
        this.color = Objects.requireNonNull(color, "color");
        return this;
    }

    /**
     * Wraps the ARGB int and delegates, so null handling and storage match the RenderColor setter.
     */
    @SuppressWarnings("removal")
    @Deprecated(forRemoval = false)
    public GuiShadow color(int argb) {
        return color(RenderColor.argb(argb));
    }

    /** Returns the blur. */
    public float blur() {
        return blur;
    }

    /** Sets the blur value and returns this shadow style. */
    public GuiShadow blur(float blur) {
        // Negative blur becomes 0, e.g. -4 becomes 0.
        this.blur = Math.max(0.0f, blur);
        return this;
    }

    /** Returns the spread. */
    public float spread() {
        return spread;
    }

    /** Sets the spread value and returns this shadow style. */
    public GuiShadow spread(float spread) {
        // Negative spread becomes 0, so spread is never below zero.
        this.spread = Math.max(0.0f, spread);
        return this;
    }

    /** Returns the shadow X offset. */
    public float offsetX() {
        return offsetX;
    }

    /** Returns the shadow Y offset. */
    public float offsetY() {
        return offsetY;
    }

    /** Sets the shadow x and y offsets. */
    public GuiShadow offset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
        return this;
    }

    /** Returns a copied value with the same configured values. */
    public GuiShadow copy() {
        // Goes through the setters, so blur and spread are clamped again with no change to stored
        // values; the color reference is shared.
        return new GuiShadow().color(color).blur(blur).spread(spread).offset(offsetX, offsetY);
    }
}
