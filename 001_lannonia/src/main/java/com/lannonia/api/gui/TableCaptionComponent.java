/*
 * A container whose only difference is that it defaults its display to the table caption role.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiDisplay;

/** Table caption component. */
public class TableCaptionComponent extends ContainerComponent {
    public TableCaptionComponent() {
        defaultDisplay(GuiDisplay.TABLE_CAPTION);
    }
}
