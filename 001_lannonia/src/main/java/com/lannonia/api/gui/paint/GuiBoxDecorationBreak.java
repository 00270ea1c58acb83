/*
 * Two modes, SLICE or CLONE; GuiFragment requires one for every fragment.
 */
package com.lannonia.api.gui.paint;

public enum GuiBoxDecorationBreak { SLICE, CLONE }
