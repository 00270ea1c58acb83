// Stand-in for Minecraft's player inventory (the host's part, not render-lib's): 36 stacks, hotbar first.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {
    public Inventory() {
        super(36);
    }
}
