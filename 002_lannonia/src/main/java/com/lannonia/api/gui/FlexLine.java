/*
 * Collects the flex items on one line and measures it: main size from either the base sizes or the
 * resolved target sizes, plus margins and gaps, and a baseline for horizontal lines. crossSize is
 * left for the caller to fill.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.List;

final class FlexLine {

    final List<FlexItem> items = new ArrayList<>();
    float crossSize;

    void add(FlexItem item) {
        this.items.add(item);
    }

    float wrappedMainSize(boolean horizontal, float gap) {
        // Counts one gap between each pair of items, and none for an empty line: 3 items with base
        // 50, 4 margin on each side and a gap of 10 give 20 + 3 × 58 = 194.
        float result = Math.max(0, this.items.size() - 1) * gap;
        for (FlexItem item : this.items) {
            result += item.baseMain + (horizontal ? item.margin.horizontal() : item.margin.vertical());
        }
        return result;
    }

    /**
     * Same sum as wrappedMainSize but over targetMain, and it takes its arguments in the other
     * order (gap first).
     */
    float resolvedMainSize(float gap, boolean horizontal) {
        float result = Math.max(0, this.items.size() - 1) * gap;
        for (FlexItem item : this.items) {
            result += item.targetMain + (horizontal ? item.margin.horizontal() : item.margin.vertical());
        }
        return result;
    }

    /**
     * Vertical lines report 0. For horizontal lines, each item's baseline is capped at its cross
     * size and offset by its top margin, and the largest value wins.
     */
    float baseline(boolean horizontal) {
        if (!horizontal) {
            return 0.0F;
        }
        float result = 0.0F;
        for (FlexItem item : this.items) {
            result = Math.max(result, item.margin.top + Math.min(item.cross, item.intrinsic.baseline()));
        }
        return result;
    }
}
