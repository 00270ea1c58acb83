/*
 * Grid region given by one-based row and column starts and spans. Any start or span below one is
 * rejected.
 */
package com.lannonia.api.gui.layout;

public record GuiGridArea(int rowStart, int columnStart, int rowSpan, int columnSpan) {
    public GuiGridArea {
        if (rowStart < 1 || columnStart < 1 || rowSpan < 1 || columnSpan < 1) {
            throw new IllegalArgumentException("grid areas use positive one-based starts and spans");
        }
    }
}
