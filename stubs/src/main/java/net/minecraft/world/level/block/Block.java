// Stand-in for Minecraft's block kind (the host's part, not render-lib's): an id, its item and a default state.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final int UPDATE_ALL = 3;

    private final Identifier id;
    private final BlockState defaultState;

    public Block(Identifier id) {
        this.id = id;
        this.defaultState = new BlockState(this, Map.of());
    }

    public Identifier id() {
        return id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public Item asItem() {
        return Items.AIR;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
