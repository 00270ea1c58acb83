/*
 * Mutable glow settings whose fluent setters return this so calls can be chained. Defaults are a
 * translucent white, blur 16 and spread 2. The blur and spread setters clamp negative input to
 * zero, and copy() builds an independent GuiGlow with the same three values.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/** Mutable configuration for a glow paint. */
public final class GuiGlow {

    private RenderColor color = RenderColor.argb(0x66ffffff);
    private float blur = 16F;
    private float spread = 2F;

    public RenderColor color() { return color; }
    public GuiGlow color(RenderColor color) {
        this.color = Objects.requireNonNull(color, "color");
        return this;
    }

    /** @deprecated Use {@link #color(RenderColor)}. */
    @Deprecated(forRemoval = false)
    public GuiGlow color(int argb) { return color(RenderColor.argb(argb)); }

    public float blur() { return blur; }
    public GuiGlow blur(float blur) {
        // Negative input becomes zero, e.g. -3 → 0; the same rule holds for spread.
        this.blur = Math.max(0F, blur);
        return this;
    }

    public float spread() { return spread; }
    public GuiGlow spread(float spread) {
        this.spread = Math.max(0F, spread);
        return this;
    }

    public GuiGlow copy() {
        return new GuiGlow().color(color).blur(blur).spread(spread);
    }
}
