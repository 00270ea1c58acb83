package com.lannonia.api.gui;

/** CSS {@code scroll-snap-align} value. */
public enum GuiScrollSnapAlign { NONE, START, CENTER, END }
