package com.lannonia.api.gui;

/**
 * CSS {@code scroll-snap-stop} value for a snap target.
 */
public enum GuiScrollSnapStop { NORMAL, ALWAYS }
