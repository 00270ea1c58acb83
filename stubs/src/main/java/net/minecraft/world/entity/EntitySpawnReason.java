// Stand-in for Minecraft's entity spawn reason (the host's part, not render-lib's).
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    COMMAND
}
