package com.lannonia.api.gui.layout;

/**
 * Element-owned content measurements.
 * Use finite non-negative values; unknown axes should be 0 when the element has
 * no meaningful intrinsic size on that axis.
 */
public record GuiIntrinsicSize(float minWidth, float maxWidth, float minHeight,
        float maxHeight, float baseline, float lastBaseline) {
    public GuiIntrinsicSize(float minWidth, float maxWidth, float minHeight,
            float maxHeight, float baseline) {
        // The last baseline defaults to the first baseline.
        this(minWidth, maxWidth, minHeight, maxHeight, baseline, baseline);
    }

    /** Clamps sizes to finite non-negative values; a non-finite baseline falls back to the maximum height. */
    public GuiIntrinsicSize {
        minWidth = finiteNonNegative(minWidth);
        // Max never falls below min; min 10 with max 4 gives max 10.
        maxWidth = Math.max(minWidth, finiteNonNegative(maxWidth));
        minHeight = finiteNonNegative(minHeight);
        maxHeight = Math.max(minHeight, finiteNonNegative(maxHeight));
        // A non-finite baseline falls back to maxHeight, and a negative one becomes 0.
        baseline = Math.max(0F, Float.isFinite(baseline) ? baseline : maxHeight);
        // The last baseline is never above the first; NaN falls back to baseline.
        lastBaseline = Math.max(baseline, Float.isFinite(lastBaseline) ? lastBaseline : baseline);
    }

    private static float finiteNonNegative(float value) {
        return Float.isFinite(value) ? Math.max(0F, value) : 0F;
    }
}
