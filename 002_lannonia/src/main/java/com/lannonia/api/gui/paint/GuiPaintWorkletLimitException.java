package com.lannonia.api.gui.paint;

/** Thrown when a paint worklet hits an execution limit. */
public final class GuiPaintWorkletLimitException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can leave worklet code without being declared.
     */
    public GuiPaintWorkletLimitException(String message) {
        super(message);
    }
}
