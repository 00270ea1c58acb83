package com.lannonia.api.gui.paint;

/// Generates paint commands for a given context.
@FunctionalInterface
public interface GuiPaintWorklet {
    /**
     * When the recorder is a GuiPaintRecorder, its calls throw GuiPaintWorkletLimitException once
     * a cap is reached.
     */
    void paint(GuiPaintWorkletContext context, GuiPaintRecorder recorder);

    /**
     * Returns null unless an implementation overrides it.
     */
    default Object cacheKey(GuiPaintWorkletContext context) {
        return null;
    }
}
