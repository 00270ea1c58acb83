// Stand-in for Minecraft's game mode (the host's part, not render-lib's).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
