// Stand-in for Minecraft's chunk (the host's part, not render-lib's): a 16x16 column of its level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    @Override
    public String toString() {
        return "LevelChunk[" + chunkX + ", " + chunkZ + "]";
    }
}
