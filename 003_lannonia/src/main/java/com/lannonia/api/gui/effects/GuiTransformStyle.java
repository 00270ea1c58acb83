package com.lannonia.api.gui.effects;

/** Whether children are flattened into the element's plane or keep their own place in 3D. */
public enum GuiTransformStyle {
    FLAT,
    PRESERVE_3D
}
