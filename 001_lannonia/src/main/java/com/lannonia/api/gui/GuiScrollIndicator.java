package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/**
 * Scroll indicator style painted along one edge of a scroll container.
 */
public final class GuiScrollIndicator {

    /**
     * Edge the indicator is drawn on.
     */
    public enum Edge {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    private boolean enabled = true;
    private RenderColor trackColor = RenderColor.argb(0x4423344A);
    private RenderColor thumbColor = RenderColor.argb(0xFF7DD3FC);
    private float thickness = 8.0f;
    private float margin = 4.0f;
    /**
     * Only floored at zero, never capped here; the default of 999 is far larger than the default
     * thickness of 8.
     */
    private float cornerRadius = 999.0f;
    private Edge edge = Edge.RIGHT;

    /** Whether enabled is active. */
    public boolean enabled() {
        return enabled;
    }

    /** Sets the enabled value and returns this indicator style. */
    public GuiScrollIndicator enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Returns the track color. */
    public RenderColor trackColor() {
        return trackColor;
    }

    /** Sets the trackColor value and returns this indicator style. */
    public GuiScrollIndicator trackColor(RenderColor trackColor) {
        // Null is rejected with a NullPointerException naming the parameter, and the previous
        // color stays.
        this.trackColor = Objects.requireNonNull(trackColor, "trackColor");
        return this;
    }

    /**
     * Wraps the ARGB int in a RenderColor and goes through the object setter, so the null check
     * and storage are shared.
     */
    @SuppressWarnings("removal")
    @Deprecated(forRemoval = false)
    public GuiScrollIndicator trackColor(int trackArgb) {
        return trackColor(RenderColor.argb(trackArgb));
    }

    /** Returns the thumb color. */
    public RenderColor thumbColor() {
        return thumbColor;
    }

    /** Sets the thumbColor value and returns this indicator style. */
    public GuiScrollIndicator thumbColor(RenderColor thumbColor) {
        this.thumbColor = Objects.requireNonNull(thumbColor, "thumbColor");
        return this;
    }

    @SuppressWarnings("removal")
    @Deprecated(forRemoval = false)
    public GuiScrollIndicator thumbColor(int thumbArgb) {
        return thumbColor(RenderColor.argb(thumbArgb));
    }

    /** Returns the thickness. */
    public float thickness() {
        return thickness;
    }

    /** Sets the thickness value and returns this indicator style. */
    public GuiScrollIndicator thickness(float thickness) {
        // Values under 2 are raised to 2, e.g. 0.5 becomes 2.
        this.thickness = Math.max(2.0f, thickness);
        return this;
    }

    /** Returns the margin. */
    public float margin() {
        return margin;
    }

    /** Sets the margin value and returns this indicator style. */
    public GuiScrollIndicator margin(float margin) {
        // Negative margins become 0.
        this.margin = Math.max(0.0f, margin);
        return this;
    }

    /** Returns the corner radius. */
    public float cornerRadius() {
        return cornerRadius;
    }

    /** Sets the cornerRadius value and returns this indicator style. */
    public GuiScrollIndicator cornerRadius(float cornerRadius) {
        this.cornerRadius = Math.max(0.0f, cornerRadius);
        return this;
    }

    /** Returns the edge. */
    public Edge edge() {
        return edge;
    }

    /** Sets the edge value and returns this indicator style. */
    public GuiScrollIndicator edge(Edge edge) {
        // Null falls back to RIGHT, the field's default, instead of throwing.
        this.edge = edge == null ? Edge.RIGHT : edge;
        return this;
    }

    /** Returns a copied value with the same configured values. */
    public GuiScrollIndicator copy() {
        // Routes through the setters, so clamping runs again; stored values are already clamped
        // and come out the same. Colors are passed by reference, not duplicated.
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
