// Stand-in for Minecraft's container click kinds (the host's part, not render-lib's).
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    PICKUP_ALL
}
