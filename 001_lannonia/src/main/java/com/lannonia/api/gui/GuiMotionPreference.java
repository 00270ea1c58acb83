package com.lannonia.api.gui;

/** Motion preference; SYSTEM follows the renderlib.reduceMotion system property. */
public enum GuiMotionPreference {
    SYSTEM,
    NO_PREFERENCE,
    REDUCE;

    boolean reduced() {
        // && binds before ||, so the property is read on each call and only for SYSTEM.
        return this == REDUCE || this == SYSTEM && Boolean.getBoolean("renderlib.reduceMotion");
    }
}
