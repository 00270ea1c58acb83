// Stand-in for Minecraft's level (the host's part, not render-lib's): a sparse block map (air elsewhere) with
// simple unoccluded light, shared by the client and server views of the one stand-in world.
package net.minecraft.world.level;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level {
    private final Map<BlockPos, BlockState> blocks;
    private final DimensionType dimensionType;

    protected Level(Map<BlockPos, BlockState> blocks, DimensionType dimensionType) {
        this.blocks = blocks;
        this.dimensionType = dimensionType;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public int getMaxY() {
        return 319;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return new LevelChunk(this, chunkX, chunkZ);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.getBlock() == Blocks.AIR) {
            return blocks.remove(pos) != null;
        }
        return !state.equals(blocks.put(pos, state));
    }

    /** Sky light is 15 under open sky and 0 below any block; block light falls by one per block from light blocks. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        int light = layer == LightLayer.SKY ? 15 : 0;
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos at = entry.getKey();
            if (layer == LightLayer.SKY) {
                if (at.getX() == pos.getX() && at.getZ() == pos.getZ() && at.getY() > pos.getY()) {
                    return 0;
                }
            } else if (entry.getValue().getBlock() == Blocks.LIGHT) {
                int distance = Math.abs(at.getX() - pos.getX()) + Math.abs(at.getY() - pos.getY()) + Math.abs(at.getZ() - pos.getZ());
                light = Math.max(light, entry.getValue().getValue(LightBlock.LEVEL) - distance);
            }
        }
        return light;
    }
}
