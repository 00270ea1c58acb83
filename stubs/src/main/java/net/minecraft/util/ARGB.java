// Stand-in for Minecraft's colour helpers (the host's part, not render-lib's): packed colour conversions.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    /** Swaps red and blue: 0xAARRGGBB becomes 0xAABBGGRR. */
    public static int toABGR(int argb) {
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }
}
