package com.lannonia.api.gui;

/** Contract for components shown in the overlay layer. */
interface GuiOverlaySurface {
    /** Region used to distinguish owner interaction from unrelated outside clicks. */
    default GuiComponent<?> dismissalRegion() { return (GuiComponent<?>) this; }
    /**
     * By default a surface closes on outside click and escape and does not block anything beneath
     * it.
     */
    default boolean dismissOnOutsideClick() { return true; }
    default boolean dismissOnEscape() { return true; }
    default boolean modal() { return false; }
    /**
     * Called by the overlay controller after the surface is removed.
     */
    default void onDismiss() {}
}
