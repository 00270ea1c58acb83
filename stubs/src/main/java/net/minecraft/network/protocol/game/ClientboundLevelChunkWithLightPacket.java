// Stand-in for Minecraft's chunk-with-light packet (the host's part, not render-lib's): names the chunk it carries.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public record ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChangedLightSectionFilter,
        BitSet blockChangedLightSectionFilter) implements Packet<Object> {
    @Override
    public String toString() {
        return "ClientboundLevelChunkWithLightPacket[" + chunk + "]";
    }
}
