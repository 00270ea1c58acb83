/*
 * A stroke's width and paint. The constructor rejects a negative or non-finite width and a null
 * paint.
 */
package com.lannonia.api.gui;

import java.util.Objects;

/** Text stroke with a width and paint. */
public record GuiTextStroke(float width, GuiTextPaint paint) {
    public GuiTextStroke {
        if (!Float.isFinite(width) || width < 0.0F) {
            throw new IllegalArgumentException("Stroke width must be finite and non-negative");
        }
        paint = Objects.requireNonNull(paint, "paint");
    }
}
