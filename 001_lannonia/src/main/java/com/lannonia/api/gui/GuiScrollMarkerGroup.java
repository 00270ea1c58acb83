/*
 * Fluent, mutable settings for a snap-scroll marker group: an enabled flag, the placement side,
 * marker size, gap, offset and whether buttons are shown. Numeric setters throw on negative or
 * non-finite values instead of clamping them. A null placement falls back to BOTTOM. copy() builds
 * a separate instance by routing each stored value back through the same setters.
 */
package com.lannonia.api.gui;

/**
 * Marker group placed outside a snap-scroll viewport.
 */
public final class GuiScrollMarkerGroup {
    /** Values for placement. */
    public enum Placement { TOP, RIGHT, BOTTOM, LEFT }

    private boolean enabled = true;
    private Placement placement = Placement.BOTTOM;
    private float markerSize = 8f;
    private float gap = 6f;
    private float offset = 8f;
    private boolean buttons = true;

    public boolean enabled() { return enabled; }
    public GuiScrollMarkerGroup enabled(boolean value) { enabled = value; return this; }
    public Placement placement() { return placement; }
    public GuiScrollMarkerGroup placement(Placement value) { placement = value == null ? Placement.BOTTOM : value; return this; }
    public float markerSize() { return markerSize; }
    public GuiScrollMarkerGroup markerSize(float value) { markerSize = finiteNonNegative(value, "markerSize"); return this; }
    public float gap() { return gap; }
    public GuiScrollMarkerGroup gap(float value) { gap = finiteNonNegative(value, "gap"); return this; }
    public float offset() { return offset; }
    public GuiScrollMarkerGroup offset(float value) { offset = finiteNonNegative(value, "offset"); return this; }
    public boolean buttons() { return buttons; }
    public GuiScrollMarkerGroup buttons(boolean value) { buttons = value; return this; }

    /**
     * Re-validation here cannot throw, because every stored number already passed
     * finiteNonNegative when it was set.
     */
    public GuiScrollMarkerGroup copy() {
        return new GuiScrollMarkerGroup()
                .enabled(enabled)
                .placement(placement)
                .markerSize(markerSize)
                .gap(gap)
                .offset(offset)
                .buttons(buttons);
    }

    /**
     * NaN and infinities fail isFinite, and values below zero fail the second test, so gap(-1f)
     * throws "gap must be finite and non-negative".
     */
    private static float finiteNonNegative(float value, String name) {
        if (!Float.isFinite(value) || value < 0f) throw new IllegalArgumentException(name + " must be finite and non-negative");
        return value;
    }
}
