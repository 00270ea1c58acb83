/*
 * Captures a host menu's sync id, revision, plain title, cursor stack and, for each slot, its
 * index and a copy of its item. Copies keep the snapshot fixed if live stacks change later.
 * matches reports whether a context still has the same values in every field; MenuActionQueue
 * treats a mismatch as the menu having moved on.
 */
package com.lannonia.api;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MenuStateSnapshot {

    private final int syncId;
    private final int revision;
    private final String title;
    private final ItemStack cursor;
    /**
     * Parallel arrays: position i holds the i-th slot of the context's list, not the slot's own
     * index.
     */
    private final int[] indices;
    private final ItemStack[] stacks;

    private MenuStateSnapshot(MenuHostContext context) {
        this.syncId = context.syncId();
        this.revision = context.revision();
        this.title = context.plainTitle();
        this.cursor = copy(context.cursorStack());
        List<Slot> slots = context.slots();
        this.indices = new int[slots.size()];
        this.stacks = new ItemStack[slots.size()];
        for (int index = 0; index < slots.size(); index++) {
            Slot slot = slots.get(index);
            indices[index] = slot.index;
            stacks[index] = copy(slot.getItem());
        }
    }


    public static MenuStateSnapshot capture(MenuHostContext context) {
        return new MenuStateSnapshot(Objects.requireNonNull(context, "context"));
    }


    public boolean matches(MenuHostContext context) {
        // Null cursor and slot items count as empty on both sides, and ItemStack.matches compares
        // item, count and components. A changed slot count fails early, before any slot is read.
        if (context == null
                || this.syncId != context.syncId()
                || this.revision != context.revision()
                || !Objects.equals(this.title, context.plainTitle())
                || stacks.length != context.slots().size()
                || !ItemStack.matches(cursor, emptyIfNull(context.cursorStack()))) {
            return false;
        }
        for (int index = 0; index < stacks.length; index++) {
            Slot slot = context.slots().get(index);
            // Slots are compared position by position, including their index, so reordered slots
            // count as a change even when the items are the same.
            if (indices[index] != slot.index
                    || !ItemStack.matches(stacks[index], emptyIfNull(slot.getItem()))) {
                return false;
            }
        }
        return true;
    }

    private static ItemStack copy(ItemStack stack) {
        // A null stack is stored as a copy of the empty stack, so the arrays never hold null.
        return emptyIfNull(stack).copy();
    }

    private static ItemStack emptyIfNull(ItemStack stack) {
        return stack == null ? ItemStack.EMPTY : stack;
    }
}
