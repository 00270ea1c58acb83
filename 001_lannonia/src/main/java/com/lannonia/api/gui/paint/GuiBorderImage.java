/*
 * An image used for a border, with four slice insets clamped to the range 0 to 1, a flag for
 * filling the center, and a repeat mode that defaults to NO_REPEAT.
 */
package com.lannonia.api.gui.paint;

import java.util.Objects;

public record GuiBorderImage(
        GuiImage image,
        float sliceTop,
        float sliceRight,
        float sliceBottom,
        float sliceLeft,
        boolean fillCenter,
        GuiBackgroundRepeat repeat
) {
    public GuiBorderImage {
        Objects.requireNonNull(image, "image");
        // Slices are clamped rather than rejected; for example, 1.4 becomes 1 and -0.3 becomes 0.
        sliceTop = unit(sliceTop);
        sliceRight = unit(sliceRight);
        sliceBottom = unit(sliceBottom);
        sliceLeft = unit(sliceLeft);
        repeat = repeat == null ? GuiBackgroundRepeat.NO_REPEAT : repeat;
    }

    public static GuiBorderImage uniform(GuiImage image, float slice) {
        // Applies the same slice to every side and leaves the center unfilled.
        return new GuiBorderImage(image, slice, slice, slice, slice, false, GuiBackgroundRepeat.NO_REPEAT);
    }

    private static float unit(float value) {
        return Math.max(0F, Math.min(1F, value));
    }
}
