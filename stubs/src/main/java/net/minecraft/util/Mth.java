// Stand-in for Minecraft's math helpers (the host's part, not render-lib's).
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The fractional part, always in [0, 1). */
    public static float frac(float value) {
        return value - (float) Math.floor(value);
    }

    public static float invSqrt(float value) {
        return (float) (1.0 / Math.sqrt(value));
    }
}
