/*
 * Scroll modes; only SMOOTH reports smooth scrolling.
 */
package com.lannonia.api.gui;

public enum GuiScrollBehavior {
    AUTO,

    INSTANT,

    SMOOTH;

    boolean smooth() {
        return this == SMOOTH;
    }
}
