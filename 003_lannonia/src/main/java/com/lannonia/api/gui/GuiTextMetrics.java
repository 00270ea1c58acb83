/*
 * Measured extents of a laid-out text block, with one Line per laid-out line giving its source
 * range and placement. The line list is copied so the record stays immutable, and the shorter
 * constructor reuses the ink bounds as effect bounds.
 */
package com.lannonia.api.gui;

import java.util.List;

/** Measured text extents. */
public record GuiTextMetrics(
        float width,
        float height,
        float ascent,
        float descent,
        float leading,
        GuiRect inkBounds,
        List<Line> lines,
        boolean truncated,
        /** Painted bounds including effects; defaults to the ink bounds. */
        GuiRect effectBounds) {
    public GuiTextMetrics(
            float width,
            float height,
            float ascent,
            float descent,
            float leading,
            GuiRect inkBounds,
            List<Line> lines,
            boolean truncated) {
        // Effect bounds default to the ink bounds.
        this(width, height, ascent, descent, leading, inkBounds, lines, truncated, inkBounds);
    }

    public GuiTextMetrics {
        // List.copyOf freezes the lines and throws NullPointerException for a null list or
        // element.
        lines = List.copyOf(lines);
    }

    public int lineCount() {
        return lines.size();
    }

    public GuiRect logicalBounds() {
        // Anchored at the origin with the measured width and height, independent of the ink
        // bounds.
        return new GuiRect(0, 0, width, height);
    }

    public record Line(
            int sourceStart,
            int sourceEnd,
            float x,
            float y,
            float width,
            float baseline,
            float height) {
    }
}
