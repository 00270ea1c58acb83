/*
 * A table column container that carries a preferred track width and a span count for table layout
 * to read.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiLength;

import java.util.Objects;

/** Table column component. The width is a preferred column width. */
public class TableColumnComponent extends ContainerComponent {
    /**
     * Auto by default; null is rejected rather than reset to auto.
     */
    private GuiLength trackWidth = GuiLength.auto();
    private int span = 1;

    public TableColumnComponent() {
        defaultDisplay(GuiDisplay.TABLE_COLUMN);
    }

    public TableColumnComponent trackWidth(GuiLength width) {
        this.trackWidth = Objects.requireNonNull(width, "width");
        return this;
    }

    public GuiLength trackWidth() {
        return trackWidth;
    }

    public TableColumnComponent span(int span) {
        // Accepts 1 to 256 inclusive and throws otherwise, leaving the old span unchanged.
        if (span < 1 || span > 256) {
            throw new IllegalArgumentException("Column span must be between 1 and 256");
        }
        this.span = span;
        return this;
    }

    public int span() {
        return span;
    }
}
