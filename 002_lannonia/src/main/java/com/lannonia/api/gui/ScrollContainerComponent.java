package com.lannonia.api.gui;

/** Container that clips its children and scrolls its content. */
public final class ScrollContainerComponent extends ScrollContainerApi {
    {
        // Scroll containers provide their own viewport and therefore must clip by default.
        clipChildren(true);
    }
}
