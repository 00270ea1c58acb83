// Stand-in for Minecraft's item registry constants (the host's part, not render-lib's): the items named here.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = item("air");
    public static final Item DIAMOND = item("diamond");
    public static final Item PLAYER_HEAD = item("player_head");

    private Items() {
    }

    private static Item item(String path) {
        return new Item(Identifier.withDefaultNamespace(path));
    }
}
