/*
 * One border edge with a width, style and color, normalized so that an invisible side always
 * reports width 0.
 */
package com.lannonia.api.gui.paint;

import com.lannonia.api.RenderColor;

import java.util.Objects;

public record GuiBorderSide(float width, GuiBorderStyle style, RenderColor color) {
    public static final GuiBorderSide NONE =
            new GuiBorderSide(0F, GuiBorderStyle.NONE, RenderColor.TRANSPARENT);

    public GuiBorderSide {
        width = Math.max(0F, width);
        style = style == null ? GuiBorderStyle.NONE : style;
        color = Objects.requireNonNull(color, "color");
        // NONE and HIDDEN force width 0 even when a positive width is given; for example, width 3
        // with HIDDEN stores 0. A null style becomes NONE first, so it also ends at width 0. A
        // null color throws.
        if (width <= 0F || style == GuiBorderStyle.NONE || style == GuiBorderStyle.HIDDEN) {
            width = 0F;
        }
    }

    public static GuiBorderSide solid(float width, RenderColor color) {
        return new GuiBorderSide(width, GuiBorderStyle.SOLID, color);
    }
}
