/*
 * Holds a shadow style with chainable setters: a non-null color, blur and spread clamped to zero
 * or more, and an unclamped x/y offset. Every setter first calls ensureMutable. immutableCopy()
 * freezes a copy, after which its setters throw UnsupportedOperationException while its getters
 * still work.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/**
 * Component shadow style.
 *
 * <p>Computed style snapshots are immutable; their setters throw.</p>
 */
public final class GuiShadow {

    private RenderColor color = RenderColor.argb(0x66000000);
    private float blur = 18.0F;
    private float spread = 0.0F;
    private float offsetX = 0.0F;
    private float offsetY = 8.0F;
    /**
     * Starts true; only immutableCopy clears it, and nothing sets it back.
     */
    private boolean mutable = true;

    public RenderColor color() {
        return color;
    }

    public GuiShadow color(RenderColor color) {
        ensureMutable();
        this.color = Objects.requireNonNull(color, "color");
        return this;
    }

    public float blur() {
        return blur;
    }

    public GuiShadow blur(float blur) {
        ensureMutable();
        this.blur = Math.max(0.0F, blur);
        return this;
    }

    public float spread() {
        return spread;
    }

    public GuiShadow spread(float spread) {
        ensureMutable();
        this.spread = Math.max(0.0F, spread);
        return this;
    }

    public float offsetX() {
        return offsetX;
    }

    public float offsetY() {
        return offsetY;
    }

    public GuiShadow offset(float offsetX, float offsetY) {
        ensureMutable();
        // Unlike blur and spread, offsets accept negative values unchanged.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        return this;
    }

    /**
     * Always yields a mutable shadow, even from a frozen one, because the new instance starts with
     * mutable true.
     */
    public GuiShadow copy() {
        return new GuiShadow()
                .color(color)
                .blur(blur)
                .spread(spread)
                .offset(offsetX, offsetY);
    }

    public GuiShadow immutableCopy() {
        // The flag is cleared only after copy() has run its setters, which would otherwise throw.
        GuiShadow copy = copy();
        copy.mutable = false;
        return copy;
    }

    private void ensureMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException("Computed shadow snapshots are immutable");
        }
    }
}
