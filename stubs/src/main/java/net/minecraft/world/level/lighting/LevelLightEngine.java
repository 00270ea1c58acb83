// Stand-in for Minecraft's light engine (the host's part, not render-lib's): light is read from the level itself.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
