package com.lannonia.api.gui.style;

/** Inline base direction of a component's content. */
public enum GuiDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
