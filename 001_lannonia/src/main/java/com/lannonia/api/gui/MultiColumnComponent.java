/*
 * Container that defaults to multi-column display and offers fluent setters that forward to the
 * column style setters and return this component. Column-rule center lines are handed in through
 * publishColumnRules. After the normal self render, each line is painted as a box filled with the
 * computed rule's color and as wide as the rule, centered on the line.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiColumnFill;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.paint.GuiBorderSide;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.List;

/** Convenience component for `display: multi-column`. */
public class MultiColumnComponent extends ContainerComponent {

    /**
     * Stays empty until rules are published, so nothing is painted before then; publishing stores
     * an immutable copy.
     */
    private List<GuiRect> columnRules = List.of();

    public MultiColumnComponent() {
        defaultDisplay(GuiDisplay.MULTI_COLUMN);
    }

    public MultiColumnComponent columns(int count) {
        columnCount(count);
        return this;
    }

    public MultiColumnComponent preferredColumnWidth(GuiLength width) {
        columnWidth(width);
        return this;
    }

    public MultiColumnComponent fillColumns(GuiColumnFill fill) {
        columnFill(fill);
        return this;
    }

    public MultiColumnComponent rule(GuiBorderSide rule) {
        columnRule(rule);
        return this;
    }

    void publishColumnRules(List<GuiRect> rules) {
        this.columnRules = List.copyOf(rules);
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        super.renderSelf(context);
        GuiBorderSide rule = computedStyle()
                .map(style -> style.get(GuiStyleProperties.COLUMN_RULE))
                .orElse(GuiBorderSide.NONE);
        // Nothing is painted when there is no computed style, since the rule then defaults to
        // NONE, or when the rule's width is zero or negative.
        if (rule.width() <= 0.0F) {
            return;
        }

        GuiStyle paint = new GuiStyle();
        paint.backgroundColor = rule.color();
        for (GuiRect centerLine : columnRules) {
            // The box starts half the rule width left of the center line. For example, a rule 2
            // wide on a line at x 100 fills x 99 to 101.
            context.renderBox(
                    new GuiBox(
                            centerLine.x() - rule.width() * 0.5F,
                            centerLine.y(),
                            rule.width(),
                            centerLine.height()),
                    paint);
        }
    }
}
