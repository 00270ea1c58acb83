/*
 * A validated text decoration: which lines to draw, their style and paint, thickness, offset and
 * whether to skip ink. The lines set is copied into an unmodifiable set, and geometry is checked
 * on construction.
 */
package com.lannonia.api.gui;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public record GuiTextDecoration(
        Set<GuiTextDecoration.Line> lines,
        GuiTextDecoration.Style style,
        GuiTextPaint paint,
        float thickness,
        float offset,
        boolean skipInk) {
    public GuiTextDecoration {
        // An empty set is handled separately because EnumSet.copyOf throws on an empty collection
        // that is not an EnumSet. A null set throws.
        lines = lines.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(lines));
        style = Objects.requireNonNull(style, "style");
        paint = Objects.requireNonNull(paint, "paint");
        // NaN thickness means "automatic"; any other thickness must be finite and non-negative
        if (!Float.isNaN(thickness) && (!Float.isFinite(thickness) || thickness < 0.0F)
                || !Float.isFinite(offset)) {
            throw new IllegalArgumentException("Invalid decoration geometry");
        }
    }

    public static GuiTextDecoration underline(GuiTextPaint paint) {
        return new GuiTextDecoration(
                Set.of(Line.UNDERLINE), Style.SOLID, paint, Float.NaN, 0.0F, true);
    }

    public enum Line { UNDERLINE, OVERLINE, LINE_THROUGH }
    public enum Style { SOLID, DOUBLE, DOTTED, DASHED, WAVY }
}
