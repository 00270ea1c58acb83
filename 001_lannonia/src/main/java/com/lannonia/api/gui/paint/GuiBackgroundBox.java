/*
 * Selects one of three boxes; GuiBackgroundLayer defaults to PADDING_BOX as origin and BORDER_BOX
 * as clip.
 */
package com.lannonia.api.gui.paint;

public enum GuiBackgroundBox {
    BORDER_BOX,
    PADDING_BOX,
    CONTENT_BOX
}
