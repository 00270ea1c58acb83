/*
 * Declares the two constants SEPARATE and COLLAPSE.
 */
package com.lannonia.api.gui.layout;

public enum GuiBorderCollapse {
    SEPARATE,
    COLLAPSE
}
