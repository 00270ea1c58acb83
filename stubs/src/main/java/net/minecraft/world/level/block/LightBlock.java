// Stand-in for Minecraft's light block (the host's part, not render-lib's): its light level property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public final class LightBlock {
    public static final Property<Integer> LEVEL = new Property<>("level");

    private LightBlock() {
    }
}
