/*
 * Declares nine alignment keywords, including AUTO and three SPACE_* distribution modes.
 */
package com.lannonia.api.gui.layout;

public enum GuiAlignment {
    AUTO,
    START,
    END,
    CENTER,
    STRETCH,
    BASELINE,
    SPACE_BETWEEN,
    SPACE_AROUND,
    SPACE_EVENLY
}
