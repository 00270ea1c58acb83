// Stand-in for Minecraft's level renderer (the host's part, not render-lib's): packs the light at a position; with no chunk
// meshes to build, every section counts as compiled and a full rebuild is only recorded.
package net.minecraft.client.renderer;

import net.minecraft.client.main.FrameLog;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    public static int getLightCoords(Level level, BlockPos pos) {
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public void allChanged() {
        FrameLog.record("world", "rebuild all sections");
    }

    public boolean isSectionCompiledAndVisible(BlockPos pos) {
        return true;
    }
}
