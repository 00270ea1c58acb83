/*
 * Holds the settings for an animated border behind fluent setters that clamp their input and
 * return the same instance. copy builds a mutable duplicate by replaying each value through those
 * setters. immutableCopy freezes that duplicate, so any later setter call on it throws.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/** Animated border configuration. */
public final class GuiAnimatedBorder {
    private RenderColor color = RenderColor.WHITE;
    private float speed = 0.16f;
    private float widthMultiplier = 1f;
    private float glowStrength = 0.65f;
    private float lengthFraction = 0.18f;
    private boolean mutable = true;

    public RenderColor color() {
        return color;
    }

    public GuiAnimatedBorder color(RenderColor color) {
        ensureMutable();
        this.color = Objects.requireNonNull(color, "color");
        return this;
    }

    public float speed() {
        return speed;
    }

    public GuiAnimatedBorder speed(float speed) {
        ensureMutable();
        this.speed = Math.max(0f, speed);
        return this;
    }

    public float widthMultiplier() {
        return widthMultiplier;
    }

    public GuiAnimatedBorder widthMultiplier(float widthMultiplier) {
        ensureMutable();
        // The multiplier never drops below a quarter, so 0.1 becomes 0.25.
        this.widthMultiplier = Math.max(0.25f, widthMultiplier);
        return this;
    }

    public float glowStrength() {
        return glowStrength;
    }

    public GuiAnimatedBorder glowStrength(float glowStrength) {
        ensureMutable();
        this.glowStrength = Math.max(0f, glowStrength);
        return this;
    }

    public float lengthFraction() {
        return lengthFraction;
    }

    public GuiAnimatedBorder lengthFraction(float lengthFraction) {
        ensureMutable();
        // Clamped into the range 0.02 to 1, so 1.5 becomes 1 and 0 becomes 0.02.
        this.lengthFraction = Math.max(0.02f, Math.min(1f, lengthFraction));
        return this;
    }

    /**
     * Goes through the setters, so the copy starts out mutable even when this instance is frozen;
     * values that were already clamped pass through unchanged.
     */
    public GuiAnimatedBorder copy() {
        return new GuiAnimatedBorder()
            .color(color)
            .speed(speed)
            .widthMultiplier(widthMultiplier)
            .glowStrength(glowStrength)
            .lengthFraction(lengthFraction);
    }

    public GuiAnimatedBorder immutableCopy() {
        GuiAnimatedBorder copy = copy();
        // The flag is set only after copy() returns, because copy() calls setters that would throw
        // on a frozen instance.
        copy.mutable = false;
        return copy;
    }

    private void ensureMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException("Computed animated-border snapshots are immutable");
        }
    }
}
