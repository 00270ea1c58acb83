package com.lannonia.api.gui;

/**
 * Defines how a component size is interpreted.
 */
enum GuiSizeMode {

    /**
     * Package-private, so only code in this package can name these modes.
     */
    PREFERRED,

    FIXED,

    AUTO
}
