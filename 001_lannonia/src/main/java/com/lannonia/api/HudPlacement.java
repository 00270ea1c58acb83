/*
 * Immutable HUD placement. The compact constructor clamps scale to 0.5..2 and both opacities to
 * 0..1, so every instance, including those from the with-methods, holds in-range values. The x and
 * y position is not clamped.
 */
package com.lannonia.api;

public record HudPlacement(float x, float y, float scale, float textOpacity, float contentOpacity) {
    public static final float MIN_SCALE = 0.5F;
    public static final float MAX_SCALE = 2.0F;
    public static final float MIN_OPACITY = 0.0F;
    public static final float MAX_OPACITY = 1.0F;

    public HudPlacement(float x, float y, float scale) {
        // The three-argument form makes text and content fully opaque.
        this(x, y, scale, 1.0F, 1.0F);
    }

    public HudPlacement {
        scale = clampScale(scale);
        textOpacity = clampOpacity(textOpacity);
        contentOpacity = clampOpacity(contentOpacity);
    }

    public HudPlacement withPosition(float x, float y) {
        return new HudPlacement(x, y, scale, textOpacity, contentOpacity);
    }

    public HudPlacement withScale(float scale) {
        return new HudPlacement(x, y, scale, textOpacity, contentOpacity);
    }

    public HudPlacement withTextOpacity(float textOpacity) {
        return new HudPlacement(x, y, scale, textOpacity, contentOpacity);
    }

    public HudPlacement withContentOpacity(float contentOpacity) {
        return new HudPlacement(x, y, scale, textOpacity, contentOpacity);
    }

    /**
     * For example, 3 becomes 2 and 0.1 becomes 0.5. NaN passes through Math.min and Math.max
     * unchanged.
     */
    public static float clampScale(float scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    public static float clampOpacity(float opacity) {
        return Math.max(MIN_OPACITY, Math.min(MAX_OPACITY, opacity));
    }
}
