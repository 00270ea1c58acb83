// Stand-in for Minecraft's world border (the host's part, not render-lib's): the default square around the origin.
package net.minecraft.world.level.border;

public class WorldBorder {
    private static final double HALF_SIZE = 2.9999984E7;

    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(x + HALF_SIZE, HALF_SIZE - x), Math.min(z + HALF_SIZE, HALF_SIZE - z));
    }
}
