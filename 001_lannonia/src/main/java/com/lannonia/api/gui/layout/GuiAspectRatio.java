/*
 * Aspect ratio stored as a width and height pair. Zero for both means automatic; otherwise both
 * must be finite and positive.
 */
package com.lannonia.api.gui.layout;

/** Positive finite width/height ratio, or {@link #AUTO} when both dimensions are zero. */
public record GuiAspectRatio(float width, float height) {
    public static final GuiAspectRatio AUTO = new GuiAspectRatio(0f, 0f);

    public GuiAspectRatio {
        boolean automatic = width == 0.0f && height == 0.0f;
        if (!automatic && (!Float.isFinite(width) || !Float.isFinite(height) || width <= 0 || height <= 0)) {
            throw new IllegalArgumentException("aspect ratio dimensions must both be positive, or both zero for auto");
        }
    }

    public static GuiAspectRatio of(float width, float height) { return new GuiAspectRatio(width, height); }
    /**
     * Checking width alone is enough, because the constructor rejects a zero width unless height
     * is also zero.
     */
    public boolean automatic() { return width == 0.0f; }
    /**
     * For example, (16, 9) gives about 1.778. AUTO gives NaN instead of dividing 0 by 0.
     */
    public float value() { return automatic() ? Float.NaN : width / height; }
}
