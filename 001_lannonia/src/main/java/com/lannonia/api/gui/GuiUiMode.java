package com.lannonia.api.gui;

/**
 * Selects how a native RenderLib UI view is dispatched to the renderer.
 */
public enum GuiUiMode {
    /**
     * Each view's mode picks which renderer dispatch path it uses.
     */
    LEGACY,
    MODERN
}
