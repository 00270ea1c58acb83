/*
 * Immutable measured size, font metrics, ink bounds and per-line geometry of laid-out text.
 */
package com.lannonia.api.gui;

import java.util.List;

/**
 * Measured geometry for a text layout.
 */
public record GuiTextMetrics(
        float width,
        float height,
        float ascent,
        float descent,
        float leading,
        GuiRect inkBounds,
        List<Line> lines,
        boolean truncated
) {
    public GuiTextMetrics {
        // Copies lines so that the record stays unmodifiable. A null list or null element throws
        // here.
        lines = List.copyOf(lines);
    }

    public int lineCount() {
        return lines.size();
    }

    public record Line(
            int sourceStart,
            int sourceEnd,
            float x,
            float y,
            float width,
            float baseline,
            float height
    ) {}
}
