/*
 * Where SliderComponent draws its value label; OFF hides the label.
 */
package com.lannonia.api.gui;

public enum SliderValueLabelPosition {
    TOP,
    RIGHT,
    BOTTOM,
    LEFT,
    OFF
}
