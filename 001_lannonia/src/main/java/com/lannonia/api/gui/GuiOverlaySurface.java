package com.lannonia.api.gui;

/** Capability interface for components shown in the popup/tooltip overlay layer. */
interface GuiOverlaySurface {
    /**
     * By default a surface is a non-modal popup that both dismissal paths close.
     */
    default boolean dismissOnOutsideClick() {
        return true;
    }

    default boolean dismissOnEscape() {
        return true;
    }

    default boolean modal() {
        return false;
    }

    default void onDismiss() {}
}
