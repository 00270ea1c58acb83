/*
 * Holds a resolved outline's width, border style, color and offset, turning a negative width into
 * zero and a null style into NONE.
 */
package com.lannonia.api.gui.paint;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/// Resolved outline.
public record GuiOutline(
        float width,
        GuiBorderStyle style,
        RenderColor color,
        float offset
) {
    public GuiOutline {
        width = Math.max(0f, width);
        style = style == null ? GuiBorderStyle.NONE : style;
        color = Objects.requireNonNull(color, "color");
    }
}
