/*
 * Holds the colours and button corner radius for the HUD placement editor as mutable fields with
 * defaults. No-argument getters read the values, and fluent setters change them and return this so
 * calls can chain. Each colour setter rejects null. Each int overload wraps its ARGB value with
 * RenderColor.argb and routes through the RenderColor setter, so the null rule sits in one place.
 * copy builds a fresh theme through the same setters.
 */
package com.lannonia.api;

import java.util.Objects;

/**
 * Theme applied to the elements shown in the HUD placement editor.
 */
public final class HudPlacementTheme {
    private RenderColor backgroundColor = RenderColor.argb(0xE6000000);
    private RenderColor borderColor = RenderColor.argb(0x66FFFFFF);
    private RenderColor buttonColor = RenderColor.argb(0xF0000000);
    private float buttonRadius = 16.0F;
    private RenderColor elementOutlineColor = RenderColor.argb(0xFFFFFFFF);

    public RenderColor backgroundColor() {
        return this.backgroundColor;
    }

    public HudPlacementTheme backgroundColor(RenderColor value) {
        // Null throws NullPointerException with the field name as its message, and the previous
        // colour stays in place.
        this.backgroundColor = Objects.requireNonNull(value, "backgroundColor");
        return this;
    }

    @Deprecated(forRemoval = false)
    public HudPlacementTheme backgroundColor(int argb) {
        return this.backgroundColor(RenderColor.argb(argb));
    }

    public RenderColor borderColor() {
        return this.borderColor;
    }

    public HudPlacementTheme borderColor(RenderColor value) {
        this.borderColor = Objects.requireNonNull(value, "borderColor");
        return this;
    }

    @Deprecated(forRemoval = false)
    public HudPlacementTheme borderColor(int argb) {
        return this.borderColor(RenderColor.argb(argb));
    }

    public RenderColor buttonColor() {
        return this.buttonColor;
    }

    public HudPlacementTheme buttonColor(RenderColor value) {
        this.buttonColor = Objects.requireNonNull(value, "buttonColor");
        return this;
    }

    @Deprecated(forRemoval = false)
    public HudPlacementTheme buttonColor(int argb) {
        return this.buttonColor(RenderColor.argb(argb));
    }

    public float buttonRadius() {
        return this.buttonRadius;
    }

    public HudPlacementTheme buttonRadius(float value) {
        // Negative radii clamp to zero, so buttonRadius(-4) stores 0 while 16 is kept as is.
        this.buttonRadius = Math.max(0.0F, value);
        return this;
    }

    public RenderColor elementOutlineColor() {
        return this.elementOutlineColor;
    }

    public HudPlacementTheme elementOutlineColor(RenderColor value) {
        this.elementOutlineColor = Objects.requireNonNull(value, "elementOutlineColor");
        return this;
    }

    @Deprecated(forRemoval = false)
    public HudPlacementTheme elementOutlineColor(int argb) {
        return this.elementOutlineColor(RenderColor.argb(argb));
    }

    public HudPlacementTheme copy() {
        // Passes the same RenderColor references to the new theme, so only the theme object itself
        // is new. The radius goes through its clamp again, which leaves an already clamped value
        // unchanged.
        return new HudPlacementTheme()
            .backgroundColor(this.backgroundColor)
            .borderColor(this.borderColor)
            .buttonColor(this.buttonColor)
            .buttonRadius(this.buttonRadius)
            .elementOutlineColor(this.elementOutlineColor);
    }
}
