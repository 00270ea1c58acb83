package com.lannonia.api.gui;

/// Pointer participation policy of a component, in the manner of CSS
/// `pointer-events`.
public enum GuiPointerEvents {
    AUTO,
    CHILDREN_ONLY,
    NONE
}
