/*
 * Declares the two constants BALANCE and AUTO.
 */
package com.lannonia.api.gui.layout;

public enum GuiColumnFill {
    BALANCE,
    AUTO
}
