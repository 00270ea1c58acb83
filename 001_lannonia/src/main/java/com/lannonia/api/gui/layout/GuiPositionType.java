/*
 * Names five positioning schemes; the enum carries no behavior of its own.
 */
package com.lannonia.api.gui.layout;

public enum GuiPositionType {
    STATIC,
    RELATIVE,
    ABSOLUTE,
    FIXED,
    STICKY
}
