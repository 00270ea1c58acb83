// Stand-in for Minecraft's light layer (the host's part, not render-lib's).
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
