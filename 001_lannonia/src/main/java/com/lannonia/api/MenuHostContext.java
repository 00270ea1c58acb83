/*
 * Adds a string to the handled screen snapshot that changes whenever the sync id, revision, plain
 * title, cursor stack or any listed slot's stack changes. MenuActionQueue compares two such
 * strings to tell whether a dispatched action has had a visible effect.
 */
package com.lannonia.api;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * `HandledScreenContext` snapshot plus a `stateSignature` string used by
 * the queue to detect that a host menu has changed before dispatching the
 * next action.
 */
public final class MenuHostContext extends HandledScreenContext {
    public MenuHostContext(
        final Minecraft client,
        final AbstractContainerScreen<?> screen,
        final AbstractContainerMenu handler,
        final MenuType<?> handlerType,
        final int syncId,
        final int revision,
        final Component title,
        final String plainTitle,
        final ScreenBounds hostBounds,
        final ScreenBounds handledBounds,
        final Slot focusedSlot,
        final ItemStack cursorStack,
        final List<Slot> slots
    ) {
        super(
            client,
            screen,
            handler,
            handlerType,
            syncId,
            revision,
            title,
            plainTitle,
            hostBounds,
            handledBounds,
            focusedSlot,
            cursorStack,
            slots
        );
    }

    public String stateSignature() {
        StringBuilder builder = new StringBuilder();
        // Fields are joined with '|' and each slot adds "index=stack;". For example, sync id 3,
        // revision 7, title "Chest", an empty cursor and one empty slot 0 give
        // "3|7|Chest|empty|0=empty;".
        builder.append(this.syncId()).append('|').append(this.revision()).append('|').append(this.plainTitle()).append('|');
        builder.append(stackSignature(this.cursorStack())).append('|');
        for (Slot slot : this.slots()) {
            builder.append(slot.index).append('=').append(stackSignature(slot.getItem())).append(';');
        }
        return builder.toString();
    }

    private static String stackSignature(final ItemStack stack) {
        // Null and empty stacks both map to "empty", so swapping one for the other leaves the
        // signature unchanged.
        if (stack == null || stack.isEmpty()) {
            return "empty";
        }
        // Includes the count and data components, so a change in stack size alone is enough to end
        // a sync wait.
        return stack.getItem().toString() + ":" + stack.getCount() + ":" + stack.getComponents();
    }
}
