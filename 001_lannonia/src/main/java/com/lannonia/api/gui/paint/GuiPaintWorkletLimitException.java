/*
 * Unchecked error raised when recording would exceed the recorder's command or byte budget.
 */
package com.lannonia.api.gui.paint;

public final class GuiPaintWorkletLimitException extends RuntimeException {
    public GuiPaintWorkletLimitException(String message) {
        super(message);
    }
}
