// Stand-in for Minecraft's leaves block (the host's part, not render-lib's): its persistent property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public final class LeavesBlock {
    public static final Property<Boolean> PERSISTENT = new Property<>("persistent");

    private LeavesBlock() {
    }
}
