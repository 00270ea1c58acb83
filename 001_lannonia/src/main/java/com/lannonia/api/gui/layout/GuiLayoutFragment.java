/*
 * Layout result for one component. It holds the border and content rectangles, a baseline, and the
 * line, row and column indices the component was placed in.
 */
package com.lannonia.api.gui.layout;

import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiRect;

import java.util.Objects;

/** Border-box and content-box fragment plus its baseline and line/row/column indices. */
public record GuiLayoutFragment(GuiComponent<?> source, GuiRect borderBox, GuiRect contentBox,
                                float baseline, int lineIndex, int rowIndex, int columnIndex) {
    public GuiLayoutFragment {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(borderBox, "borderBox");
        Objects.requireNonNull(contentBox, "contentBox");
        // Only the baseline is range-checked; any finite value, including a negative one, is
        // accepted.
        if (!Float.isFinite(baseline)) {
            throw new IllegalArgumentException("baseline must be finite");
        }
    }
}
