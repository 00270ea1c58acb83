/*
 * Four page margins, each required to be finite and clamped to zero or more, with a sum for each
 * axis.
 */
package com.lannonia.api.gui.pagination;

public record GuiPageMargins(float top, float right, float bottom, float left) {
    public static final GuiPageMargins ZERO = new GuiPageMargins(0, 0, 0, 0);

    public GuiPageMargins {
        // Negative sides become 0 rather than failing; for example, top -5 is stored as 0. NaN or
        // an infinite value throws.
        top = nonNegative(top);
        right = nonNegative(right);
        bottom = nonNegative(bottom);
        left = nonNegative(left);
    }

    public static GuiPageMargins uniform(float value) {
        float resolved = nonNegative(value);
        return new GuiPageMargins(resolved, resolved, resolved, resolved);
    }

    /**
     * Total horizontal inset; for example, left 10 and right 20 give 30.
     */
    public float horizontal() {
        return left + right;
    }

    public float vertical() {
        return top + bottom;
    }

    private static float nonNegative(float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Page margins must be finite");
        }
        return Math.max(0F, value);
    }
}
