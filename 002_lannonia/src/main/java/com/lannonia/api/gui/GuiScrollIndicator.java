/*
 * Holds a mutable, chainable scrollbar style: whether it is enabled, track and thumb colors,
 * thickness, margin, corner radius and the edge it sits on. Each setter returns this so calls
 * chain, and the numeric setters clamp bad input instead of rejecting it. copy() builds a separate
 * instance by replaying every field through those same setters; the color objects themselves are
 * shared by reference.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/**
 * Layout and style policy for GUI scrollbars.
 */
public final class GuiScrollIndicator {

    public enum Edge {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    private boolean enabled = true;
    private RenderColor trackColor = RenderColor.argb(0x4423344A);
    private RenderColor thumbColor = RenderColor.argb(0xFF7DD3FC);
    private float thickness = 8.0F;
    private float margin = 4.0F;
    private float cornerRadius = 999.0F;
    private Edge edge = Edge.RIGHT;

    public boolean enabled() {
        return enabled;
    }

    public GuiScrollIndicator enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public RenderColor trackColor() {
        return trackColor;
    }

    public GuiScrollIndicator trackColor(RenderColor trackColor) {
        // requireNonNull throws NullPointerException naming the parameter, so trackColor() never
        // returns null.
        this.trackColor = Objects.requireNonNull(trackColor, "trackColor");
        return this;
    }

    public RenderColor thumbColor() {
        return thumbColor;
    }

    public GuiScrollIndicator thumbColor(RenderColor thumbColor) {
        this.thumbColor = Objects.requireNonNull(thumbColor, "thumbColor");
        return this;
    }

    public float thickness() {
        return thickness;
    }

    public GuiScrollIndicator thickness(float thickness) {
        // Clamps to a floor of 2, so thickness(0.5F) or a negative value stores 2.0F.
        this.thickness = Math.max(2.0F, thickness);
        return this;
    }

    public float margin() {
        return margin;
    }

    public GuiScrollIndicator margin(float margin) {
        // Negative margins become 0; positive values are stored unchanged.
        this.margin = Math.max(0.0F, margin);
        return this;
    }

    public float cornerRadius() {
        return cornerRadius;
    }

    public GuiScrollIndicator cornerRadius(float cornerRadius) {
        // Same zero floor as margin; large values are kept as given.
        this.cornerRadius = Math.max(0.0F, cornerRadius);
        return this;
    }

    public Edge edge() {
        return edge;
    }

    public GuiScrollIndicator edge(Edge edge) {
        // A null edge falls back to RIGHT, the default, so edge() never returns null.
        this.edge = edge == null ? Edge.RIGHT : edge;
        return this;
    }

    public GuiScrollIndicator copy() {
        // Because stored values already meet each setter's clamp, replaying them through the
        // setters reproduces every field exactly.
        return new GuiScrollIndicator()
                .enabled(enabled)
                .trackColor(trackColor)
                .thumbColor(thumbColor)
                .thickness(thickness)
                .margin(margin)
                .cornerRadius(cornerRadius)
                .edge(edge);
    }
}
