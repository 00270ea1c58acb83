// Stand-in for Minecraft's server level (the host's part, not render-lib's): the integrated server's view of the
// stand-in world.
package net.minecraft.server.level;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(Map<BlockPos, BlockState> blocks, DimensionType dimensionType) {
        super(blocks, dimensionType);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return chunkSource.getLightEngine();
    }
}
