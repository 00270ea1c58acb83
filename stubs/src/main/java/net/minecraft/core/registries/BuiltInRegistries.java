// Stand-in for Minecraft's built-in registries (the host's part, not render-lib's): the block registry's id lookup.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = Block::id;

    private BuiltInRegistries() {
    }
}
