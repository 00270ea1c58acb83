/*
 * Holds the colors and button radius used by the HUD placement screen, each with a default, a
 * getter and a chained setter. Color setters reject null, the radius setter clamps, and copy()
 * rebuilds a theme with the same values.
 */
package com.lannonia.api;

import java.util.Objects;

/** Visual theme for the in-game HUD placement screen. */
public final class HudPlacementTheme {
    private RenderColor backgroundColor = RenderColor.argb(0xE6000000);
    private RenderColor borderColor = RenderColor.argb(0x66FFFFFF);
    private RenderColor buttonColor = RenderColor.argb(0xF0000000);
    private float buttonRadius = 16.0f;
    private RenderColor elementOutlineColor = RenderColor.argb(0xFFFFFFFF);

    public RenderColor backgroundColor() {
        return this.backgroundColor;
    }

    public HudPlacementTheme backgroundColor(RenderColor backgroundColor) {
        this.backgroundColor = Objects.requireNonNull(backgroundColor, "backgroundColor");
        return this;
    }

    public RenderColor borderColor() {
        return this.borderColor;
    }

    public HudPlacementTheme borderColor(RenderColor borderColor) {
        this.borderColor = Objects.requireNonNull(borderColor, "borderColor");
        return this;
    }

    public RenderColor buttonColor() {
        return this.buttonColor;
    }

    public HudPlacementTheme buttonColor(RenderColor buttonColor) {
        this.buttonColor = Objects.requireNonNull(buttonColor, "buttonColor");
        return this;
    }

    public float buttonRadius() {
        return this.buttonRadius;
    }

    public HudPlacementTheme buttonRadius(float buttonRadius) {
        // Negative radii are raised to 0, so -4 stores 0; there is no upper limit.
        this.buttonRadius = Math.max(0.0f, buttonRadius);
        return this;
    }

    public RenderColor elementOutlineColor() {
        return this.elementOutlineColor;
    }

    public HudPlacementTheme elementOutlineColor(RenderColor elementOutlineColor) {
        this.elementOutlineColor = Objects.requireNonNull(elementOutlineColor, "elementOutlineColor");
        return this;
    }

    /**
     * Goes through the setters, so the radius clamp runs again but the stored radius is already
     * clamped and comes through unchanged; the new theme holds the same RenderColor references as
     * this one.
     */
    public HudPlacementTheme copy() {
        return new HudPlacementTheme()
                .backgroundColor(this.backgroundColor)
                .borderColor(this.borderColor)
                .buttonColor(this.buttonColor)
                .buttonRadius(this.buttonRadius)
                .elementOutlineColor(this.elementOutlineColor);
    }
}
