/*
 * Text antialiasing modes: automatic, grayscale, or LCD subpixel in RGB or BGR order.
 */
package com.lannonia.api.gui;

public enum GuiTextAntialiasing {
    AUTO,
    GRAYSCALE,
    LCD_RGB,
    LCD_BGR
}
