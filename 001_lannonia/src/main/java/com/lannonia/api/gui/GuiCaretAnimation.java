/*
 * Describes a caret blink as a period, the fraction of each period in which the caret shows, and a
 * phase offset. The constructor rejects non-finite or out-of-range values, and visibleAt answers
 * for a given time.
 */
package com.lannonia.api.gui;

/** Text caret blinking model. */
public record GuiCaretAnimation(double periodSeconds, float visibleFraction,
                                double phaseSeconds) {
    public static final GuiCaretAnimation STEADY = new GuiCaretAnimation(0.0D, 1.0F, 0.0D);
    public static final GuiCaretAnimation BLINK = new GuiCaretAnimation(1.0D, 0.5F, 0.0D);

    public GuiCaretAnimation {
        if (!Double.isFinite(periodSeconds) || periodSeconds < 0.0D
                || !Float.isFinite(visibleFraction) || visibleFraction < 0.0F
                || visibleFraction > 1.0F || !Double.isFinite(phaseSeconds)) {
            throw new IllegalArgumentException("Caret animation values are outside their finite ranges");
        }
    }

    /**
     * For BLINK at 1.3 seconds, the phase is 0.3 and 0.3 is below 0.5, so the caret is visible; at
     * 1.7 seconds it is hidden. A period of 0 or a fraction of 1 means always visible, and a
     * fraction of 0 means never.
     */
    public boolean visibleAt(double timeSeconds) {
        if (visibleFraction <= 0.0F) return false;
        if (periodSeconds == 0.0D || visibleFraction >= 1.0F) return true;
        double phase = (timeSeconds + phaseSeconds) % periodSeconds;
        // The remainder keeps the sign of the dividend, so negative times are shifted into [0,
        // period).
        if (phase < 0.0D) phase += periodSeconds;
        return phase / periodSeconds < visibleFraction;
    }
}
