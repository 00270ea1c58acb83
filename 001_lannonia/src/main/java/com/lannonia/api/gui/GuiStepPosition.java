package com.lannonia.api.gui;

/**
 * Phase alignment of a stepped transition.
 */
public enum GuiStepPosition {

    /**
     * Names match the jump-start, jump-end, jump-none and jump-both keywords of CSS steps().
     */
    JUMP_START,
    JUMP_END,
    JUMP_NONE,
    JUMP_BOTH
}
