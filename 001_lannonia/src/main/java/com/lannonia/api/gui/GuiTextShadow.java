/*
 * One shadow layer. The constructor requires finite offsets, finite non-negative blur and spread,
 * and a paint, so invalid values fail at creation.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/** One text shadow layer with offset, blur, spread and paint. */
public record GuiTextShadow(
        float offsetX,
        float offsetY,
        float blur,
        float spread,
        GuiTextPaint paint
) {
    public GuiTextShadow {
        if (!Float.isFinite(offsetX) || !Float.isFinite(offsetY)) {
            throw new IllegalArgumentException("Shadow offsets must be finite");
        }
        blur = finiteNonNegative(blur, "blur");
        spread = finiteNonNegative(spread, "spread");
        paint = Objects.requireNonNull(paint, "paint");
    }

    /**
     * A drop shadow in a solid colour with no spread.
     */
    public static GuiTextShadow of(float offsetX, float offsetY, float blur, RenderColor color) {
        return new GuiTextShadow(offsetX, offsetY, blur, 0.0F, GuiTextPaint.solid(color));
    }

    /**
     * With zero offset the shadow sits centred under the glyphs, spreading and blurring outward as
     * a glow.
     */
    public static GuiTextShadow glow(float blur, float spread, RenderColor color) {
        return new GuiTextShadow(0.0F, 0.0F, blur, spread, GuiTextPaint.solid(color));
    }

    private static float finiteNonNegative(float value, String name) {
        if (!Float.isFinite(value) || value < 0.0F) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
        return value;
    }
}
