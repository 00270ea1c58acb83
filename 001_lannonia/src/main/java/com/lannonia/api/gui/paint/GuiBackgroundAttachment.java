/*
 * Three background attachment modes; GuiBackgroundLayer falls back to SCROLL when none is given.
 */
package com.lannonia.api.gui.paint;

public enum GuiBackgroundAttachment {
    SCROLL,
    LOCAL,
    FIXED
}
