// Stand-in for Minecraft's relative-teleport flags (the host's part, not render-lib's).
package net.minecraft.world.entity;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT
}
