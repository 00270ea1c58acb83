/*
 * Supplies animation time in seconds from System.nanoTime. When a system property holds a finite
 * number, all three methods return that constant instead, which freezes every animation at one
 * moment.
 */
package com.lannonia.api.gui;

final class GuiAnimationTime {
    private static final String FIXED_TIME_PROPERTY = "renderlib.ui.fixedAnimationTimeSeconds";

    private GuiAnimationTime() {
    }

    static double elapsedSeconds(long startNanoTime) {
        Double fixed = fixedSeconds();
        return fixed == null ? (System.nanoTime() - startNanoTime) / 1_000_000_000.0 : fixed;
    }
    static double absoluteSeconds() {
        Double fixed = fixedSeconds();
        return fixed == null ? System.nanoTime() / 1_000_000_000.0 : fixed;
    }
    /**
     * Extends an earlier sample by the nanos elapsed since it was taken; for example, a 2.0 s
     * sample taken 0.5 s ago gives 2.5.
     */
    static double sinceSample(double sampledSeconds, long sampledNanoTime) {
        Double fixed = fixedSeconds();
        return fixed == null ? sampledSeconds + (System.nanoTime() - sampledNanoTime) / 1_000_000_000.0 : fixed;
    }

    /**
     * The property is reread on every call. A blank, unparsable, NaN or infinite value yields
     * null, which restores the live clock.
     */
    private static Double fixedSeconds() {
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
