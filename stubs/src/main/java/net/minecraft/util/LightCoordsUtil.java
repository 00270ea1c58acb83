// Stand-in for Minecraft's light coordinate helpers (the host's part, not render-lib's): unpacks block and sky light.
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    /** Block light 0..15 from packed light (bits 4..7). */
    public static int block(int packedLight) {
        return (packedLight >> 4) & 0xF;
    }

    /** Sky light 0..15 from packed light (bits 20..23). */
    public static int sky(int packedLight) {
        return (packedLight >> 20) & 0xF;
    }
}
