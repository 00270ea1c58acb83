/*
 * Describes one laid-out piece of a component: its bounds and kind, its place in the page and
 * column sequences, whether it is the first or last piece, and how decoration breaks across
 * pieces.
 */
package com.lannonia.api.gui.pagination;

import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.paint.GuiBoxDecorationBreak;

import java.util.Objects;

public record GuiFragment(GuiComponent<?> source, GuiRect bounds, GuiFragmentKind kind, int fragmentIndex,
                          int pageIndex, int columnIndex, boolean first, boolean last,
                          GuiBoxDecorationBreak decorationBreak) {
    public GuiFragment {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(decorationBreak, "decorationBreak");
        // fragmentIndex must be at least 0, while page and column indices also accept -1; for
        // example, pageIndex -1 passes but -2 throws.
        if (fragmentIndex < 0 || pageIndex < -1 || columnIndex < -1) {
            throw new IllegalArgumentException("Fragment indices are outside their valid range");
        }
    }
}
