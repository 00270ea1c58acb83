// Stand-in for Minecraft's container menu (the host's part, not render-lib's): slots, id, state id and the
// carried stack, with plain pickup / quick-move / swap / throw click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public int getStateId() {
        return stateId;
    }

    /** Applies a click the way the game would before the server answers; bumps the state id on any change. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            // Clicking outside just clears the carried stack, while Minecraft drops it into the
            // world, and only one item for button 1.
            if (slotId == -999 && input == ContainerInput.PICKUP && !carried.isEmpty()) {
                carried = ItemStack.EMPTY;
                stateId++;
            }
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        switch (input) {
            case PICKUP -> {
                if (carried.isEmpty()) {
                    if (inSlot.isEmpty()) {
                        return;
                    }
                    int take = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                    carried = inSlot.split(take);
                    if (inSlot.isEmpty()) {
                        slot.set(ItemStack.EMPTY);
                    }
                } else if (inSlot.isEmpty()) {
                    slot.set(button == 0 ? carried : carried.split(1));
                    if (button == 0 || carried.isEmpty()) {
                        carried = ItemStack.EMPTY;
                    }
                } else if (inSlot.getItem() == carried.getItem()) {
                    // Merging same-item stacks here checks neither components nor stack size,
                    // while Minecraft stops at the stack limit and keeps the rest carried.
                    int move = button == 0 ? carried.getCount() : 1;
                    inSlot.grow(move);
                    carried.shrink(move);
                    if (carried.isEmpty()) {
                        carried = ItemStack.EMPTY;
                    }
                } else {
                    slot.set(carried);
                    carried = inSlot;
                }
            }
            case QUICK_MOVE -> {
                if (inSlot.isEmpty()) {
                    return;
                }
                // Quick-move here puts the whole stack into the first empty slot of another
                // container, while Minecraft leaves quick-move to each menu and merges into
                // partial stacks.
                for (Slot target : slots) {
                    if (target.container != slot.container && !target.hasItem()) {
                        target.set(inSlot);
                        slot.set(ItemStack.EMPTY);
                        break;
                    }
                }
            }
            case SWAP -> {
                Slot hotbar = null;
                for (Slot candidate : slots) {
                    if (candidate.container == player.getInventory() && candidate.getContainerSlot() == button) {
                        hotbar = candidate;
                    }
                }
                if (hotbar == null) {
                    return;
                }
                ItemStack other = hotbar.getItem();
                hotbar.set(inSlot);
                slot.set(other);
            }
            case THROW -> {
                if (inSlot.isEmpty()) {
                    return;
                }
                inSlot.shrink(button == 0 ? 1 : inSlot.getCount());
                if (inSlot.isEmpty()) {
                    slot.set(ItemStack.EMPTY);
                }
            }
            default -> {
                return;
            }
        }
        stateId++;
    }
}
