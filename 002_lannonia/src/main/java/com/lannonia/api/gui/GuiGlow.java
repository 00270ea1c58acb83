/*
 * Holds mutable glow settings (color, blur and spread) with chainable setters. immutableCopy
 * produces a snapshot whose setters throw.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

public final class GuiGlow {
    private RenderColor color = RenderColor.argb(0x66FFFFFF);
    private float blur = 16.0f;
    private float spread = 2.0f;
    private boolean mutable = true;

    public RenderColor color() {
        return color;
    }

    public GuiGlow color(RenderColor color) {
        ensureMutable();
        this.color = Objects.requireNonNull(color, "color");
        return this;
    }

    public float blur() {
        return blur;
    }

    public GuiGlow blur(float blur) {
        ensureMutable();
        // Negative values are clamped to 0, both here and for spread.
        this.blur = Math.max(0.0f, blur);
        return this;
    }

    public float spread() {
        return spread;
    }

    public GuiGlow spread(float spread) {
        ensureMutable();
        this.spread = Math.max(0.0f, spread);
        return this;
    }

    /**
     * The copy always starts mutable, even when this instance is an immutable snapshot.
     */
    public GuiGlow copy() {
        return new GuiGlow().color(color).blur(blur).spread(spread);
    }

    public GuiGlow immutableCopy() {
        GuiGlow copy = copy();
        copy.mutable = false;
        return copy;
    }

    private void ensureMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException("Computed glow snapshots are immutable");
        }
    }
}
