// Stand-in for Minecraft's block registry constants (the host's part, not render-lib's): the blocks named here.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = block("air");
    public static final Block BLACK_CONCRETE = block("black_concrete");
    public static final Block RED_CONCRETE = block("red_concrete");
    public static final Block GREEN_CONCRETE = block("green_concrete");
    public static final Block BLUE_CONCRETE = block("blue_concrete");
    public static final Block GRAY_CONCRETE = block("gray_concrete");
    public static final Block CYAN_CONCRETE = block("cyan_concrete");
    public static final Block AZALEA_LEAVES = block("azalea_leaves");
    /**
     * Default state lacks LEVEL here, so getValue gives null; Minecraft's defaults it to 15.
     */
    public static final Block LIGHT = block("light");

    private Blocks() {
    }

    private static Block block(String path) {
        return new Block(Identifier.withDefaultNamespace(path));
    }
}
