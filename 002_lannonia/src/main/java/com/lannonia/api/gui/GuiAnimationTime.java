/*
 * Provides animation clock readings in seconds from System.nanoTime. If the system property named
 * below holds a finite number, both readings return that fixed value instead. elapsedSeconds
 * measures from a start time the caller supplies.
 */
package com.lannonia.api.gui;

final class GuiAnimationTime {
    private static final String FIXED_TIME_PROPERTY = "renderlib.ui.fixedAnimationTimeSeconds";

    private GuiAnimationTime() {
    }

    static double elapsedSeconds(long startNanoTime) {
        Double fixed = fixedSeconds();
        return fixed == null ? (System.nanoTime() - startNanoTime) / 1_000_000_000.0d : fixed;
    }

    static double absoluteSeconds() {
        Double fixed = fixedSeconds();
        return fixed == null ? System.nanoTime() / 1_000_000_000.0d : fixed;
    }

    private static Double fixedSeconds() {
        // The property is read on every call. A blank, unparsable, NaN or infinite value falls
        // back to the real clock.
        String configured = System.getProperty(FIXED_TIME_PROPERTY);
        if (configured == null || configured.isBlank()) {
            return null;
        }
        try {
            double value = Double.parseDouble(configured);
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
