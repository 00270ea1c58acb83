// Stand-in for Minecraft's block tint table (the host's part, not render-lib's): no block is tinted.
package net.minecraft.client.color.block;

public class BlockColors {
}
