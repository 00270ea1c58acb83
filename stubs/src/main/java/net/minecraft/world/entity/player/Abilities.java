// Stand-in for Minecraft's player abilities (the host's part, not render-lib's).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
}
