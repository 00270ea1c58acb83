/*
 * Two named transition behaviors: NORMAL and ALLOW_DISCRETE.
 */
package com.lannonia.api.gui;

public enum GuiTransitionBehavior {
    NORMAL,
    ALLOW_DISCRETE
}
