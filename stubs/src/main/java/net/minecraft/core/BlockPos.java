// Stand-in for Minecraft's block position (the host's part, not render-lib's): integer x, y, z.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/**
 * Integer block position with value equality; unlike Minecraft's BlockPos it does not extend
 * Vec3i.
 */
public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(Vec3 position) {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public BlockPos immutable() {
        return this;
    }

    public BlockPos north() {
        return new BlockPos(x, y, z - 1);
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && x == pos.x && y == pos.y && z == pos.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
