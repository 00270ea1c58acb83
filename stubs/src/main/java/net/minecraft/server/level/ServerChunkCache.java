// Stand-in for Minecraft's server chunk cache (the host's part, not render-lib's): its light engine.
package net.minecraft.server.level;

public class ServerChunkCache {
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
