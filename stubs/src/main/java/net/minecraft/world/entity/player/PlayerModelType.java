// Stand-in for Minecraft's player model type (the host's part, not render-lib's).
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE, SLIM
}
