/*
 * A container that defaults to table display and offers table-named wrappers, each of which passes
 * its argument to an inherited setter and returns this typed as TableComponent for chaining.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiBorderCollapse;
import com.lannonia.api.gui.layout.GuiCaptionSide;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiEmptyCells;
import com.lannonia.api.gui.layout.GuiTableLayout;

/** Layout table. It is a normal container with table display metadata. */
public class TableComponent extends ContainerComponent {
    public TableComponent() {
        defaultDisplay(GuiDisplay.TABLE);
    }

    public TableComponent tableLayoutMode(GuiTableLayout value) {
        tableLayout(value);
        return this;
    }

    public TableComponent collapseBorders(boolean collapse) {
        // True maps to COLLAPSE and false to SEPARATE, so there is no way to pass null here.
        borderCollapse(collapse ? GuiBorderCollapse.COLLAPSE : GuiBorderCollapse.SEPARATE);
        return this;
    }

    public TableComponent spacing(float spacing) {
        borderSpacing(spacing);
        return this;
    }

    public TableComponent captionPlacement(GuiCaptionSide side) {
        captionSide(side);
        return this;
    }

    public TableComponent emptyCellPaint(GuiEmptyCells value) {
        emptyCells(value);
        return this;
    }
}
