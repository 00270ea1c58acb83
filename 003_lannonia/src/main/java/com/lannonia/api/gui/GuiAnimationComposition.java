package com.lannonia.api.gui;

/** How an animated value combines with the underlying value: replace it, add to it once, or add once per iteration. */
public enum GuiAnimationComposition {
    REPLACE,
    ADD,
    ACCUMULATE
}
