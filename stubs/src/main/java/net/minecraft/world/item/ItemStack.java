// Stand-in for Minecraft's item stack (the host's part, not render-lib's): item, count and set components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, count);
        ItemStack part = copy();
        part.count = taken;
        count -= taken;
        return part;
    }

    /**
     * Returns nothing, unlike Minecraft's set, which returns the value it replaced.
     */
    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    /**
     * Holds only components set on this stack, not the item's defaults, unlike Minecraft's.
     */
    public Map<DataComponentType<?>, Object> getComponents() {
        return components;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.getCount() == second.getCount() && first.getItem() == second.getItem()
                && Objects.equals(first.components, second.components);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
