/*
 * Chooses whether a stroke width is measured in world units or in screen pixels.
 */
package com.lannonia.api.world;

public enum WorldWidthMode {
    WORLD,
    PIXELS
}
