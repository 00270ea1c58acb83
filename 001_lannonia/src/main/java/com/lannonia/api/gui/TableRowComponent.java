/*
 * A container that defaults its display to the table row role.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiDisplay;

/** Table row component. */
public class TableRowComponent extends ContainerComponent {
    public TableRowComponent() {
        defaultDisplay(GuiDisplay.TABLE_ROW);
    }
}
