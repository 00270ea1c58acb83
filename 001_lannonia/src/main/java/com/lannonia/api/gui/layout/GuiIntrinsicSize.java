/*
 * Minimum and maximum intrinsic widths and heights plus a baseline. The constructor cleans the
 * values, replacing non-finite input with zero and keeping each maximum at or above its minimum.
 */
package com.lannonia.api.gui.layout;

/**
 * Intrinsic size contribution and baseline; all values are clamped to finite non-negative numbers.
 */
public record GuiIntrinsicSize(float minWidth, float maxWidth, float minHeight, float maxHeight, float baseline) {
    public GuiIntrinsicSize {
        minWidth = finiteNonNegative(minWidth);
        // A maximum below its minimum is raised to it. For example, minWidth 20 with maxWidth 10
        // stores 10 as 20.
        maxWidth = Math.max(minWidth, finiteNonNegative(maxWidth));
        minHeight = finiteNonNegative(minHeight);
        maxHeight = Math.max(minHeight, finiteNonNegative(maxHeight));
        // A non-finite baseline falls back to the cleaned maxHeight, and a negative one becomes 0.
        baseline = Math.max(0, Float.isFinite(baseline) ? baseline : maxHeight);
    }

    private static float finiteNonNegative(float value) {
        return Float.isFinite(value) ? Math.max(0, value) : 0;
    }
}
