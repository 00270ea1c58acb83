/*
 * Two table layout modes, automatic or fixed, with no attached logic.
 */
package com.lannonia.api.gui.layout;

public enum GuiTableLayout {
    AUTO,
    FIXED
}
