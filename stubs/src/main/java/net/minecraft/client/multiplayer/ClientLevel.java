// Stand-in for Minecraft's client level (the host's part, not render-lib's): the client's view of the stand-in
// world and its game time.
package net.minecraft.client.multiplayer;

import java.util.Map;
import net.minecraft.client.main.FrameLog;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final WorldBorder worldBorder = new WorldBorder();
    private long gameTime;

    public ClientLevel(Map<BlockPos, BlockState> blocks, DimensionType dimensionType) {
        super(blocks, dimensionType);
    }

    public long getGameTime() {
        return gameTime;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** Asks the level renderer to rebuild a section and its neighbours; nothing is built here, so it is recorded. */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        FrameLog.record("world", "section dirty " + sectionX + "," + sectionY + "," + sectionZ);
    }

    public void tick() {
        gameTime++;
    }
}
