package com.lannonia.api;

/** Determines whether a view is composed above the host or replaces it. */
public enum ScreenExtensionMode {
    ADDITIVE,
    /**
     * Default mode for VirtualMenuSession views.
     */
    REPLACEMENT
}
