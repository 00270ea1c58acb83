/*
 * Holds the state of an open container screen, captured by the caller, and offers queries over its
 * slot list. The slot list is copied at construction, but item stacks are read live from each slot
 * on every query. Index lookups map an out-of-range id to null or to the empty stack instead of
 * throwing. Slots are split into player-inventory and other-container groups by comparing each
 * slot's container with the local player's inventory by reference.
 */
package com.lannonia.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class HandledScreenContext {
    private final Minecraft client;
    private final AbstractContainerScreen<?> screen;
    private final AbstractContainerMenu handler;
    private final MenuType<?> handlerType;
    private final int syncId;
    private final int revision;
    private final Component title;
    private final String plainTitle;
    private final ScreenBounds hostBounds;
    private final ScreenBounds handledBounds;
    private final Slot focusedSlot;
    private final ItemStack cursorStack;
    private final List<Slot> slots;

    public HandledScreenContext(@org.jetbrains.annotations.Nullable Minecraft client, @org.jetbrains.annotations.Nullable AbstractContainerScreen<?> screen, @org.jetbrains.annotations.Nullable AbstractContainerMenu handler, @org.jetbrains.annotations.Nullable MenuType<?> handlerType, int syncId, int revision, @org.jetbrains.annotations.Nullable Component title, @org.jetbrains.annotations.Nullable String plainTitle, @org.jetbrains.annotations.Nullable ScreenBounds hostBounds, @org.jetbrains.annotations.Nullable ScreenBounds handledBounds, @org.jetbrains.annotations.Nullable Slot focusedSlot, @org.jetbrains.annotations.Nullable ItemStack cursorStack, List<Slot> slots) {
        this.client = client;
        this.screen = screen;
        this.handler = handler;
        this.handlerType = handlerType;
        this.syncId = syncId;
        this.revision = revision;
        this.title = title;
        this.plainTitle = plainTitle;
        this.hostBounds = hostBounds;
        this.handledBounds = handledBounds;
        this.focusedSlot = focusedSlot;
        this.cursorStack = cursorStack;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list are not
        // seen. It throws on a null list or a null element.
        this.slots = List.copyOf(slots);
    }

    public Minecraft client() {
        return client;
    }

    public AbstractContainerScreen<?> screen() {
        return screen;
    }

    public AbstractContainerMenu handler() {
        return handler;
    }

    public MenuType<?> handlerType() {
        return handlerType;
    }

    public int syncId() {
        return syncId;
    }

    public int revision() {
        return revision;
    }

    public Component title() {
        return title;
    }

    public String plainTitle() {
        return plainTitle;
    }

    public ScreenBounds hostBounds() {
        return hostBounds;
    }

    public ScreenBounds handledBounds() {
        return handledBounds;
    }

    /**
     * These four accessors read handledBounds without a null check, so they require a context
     * built with container bounds.
     */
    public int x() {
        return handledBounds.x();
    }

    public int y() {
        return handledBounds.y();
    }

    public int backgroundWidth() {
        return handledBounds.width();
    }

    public int backgroundHeight() {
        return handledBounds.height();
    }

    public Slot focusedSlot() {
        return focusedSlot;
    }

    public ItemStack cursorStack() {
        return cursorStack;
    }

    public List<Slot> slots() {
        return slots;
    }

    @org.jetbrains.annotations.Nullable
    public Slot slot(int slotId) {
        // The id is a position in the slot list; anything outside 0..size-1 gives null.
        return slotId >= 0 && slotId < slots.size() ? slots.get(slotId) : null;
    }

    @org.jetbrains.annotations.Nullable
    public ScreenBounds slotBounds(int slotId) {
        Slot slot = slot(slotId);
        if (slot == null) {
            return null;
        }
        // Adds the slot offset to the container origin with a fixed 16x16 size. For example,
        // origin (100, 50) and slot (8, 18) give a box at (108, 68). Requires non-null
        // handledBounds.
        return new ScreenBounds(handledBounds.x() + slot.x, handledBounds.y() + slot.y, 16, 16);
    }

    public ItemStack stack(int slotId) {
        Slot slot = slot(slotId);
        // An unknown id maps to ItemStack.EMPTY, so stackCount gives 0 and hasItem gives false.
        return slot == null ? ItemStack.EMPTY : slot.getItem();
    }

    public int stackCount(int slotId) {
        return stack(slotId).getCount();
    }

    public boolean hasItem(int slotId) {
        return !stack(slotId).isEmpty();
    }

    /**
     * Returns a new mutable list in slot order; empty stacks are passed to the predicate too.
     */
    public List<Slot> findSlots(Predicate<ItemStack> predicate) {
        List<Slot> matches = new ArrayList<>();
        for (Slot slot : slots) {
            if (predicate.test(slot.getItem())) {
                matches.add(slot);
            }
        }
        return matches;
    }

    /**
     * Performs the same scan as findSlots but stops at the first match in slot order, returning
     * null when nothing matches.
     */
    @org.jetbrains.annotations.Nullable
    public Slot findFirstSlot(Predicate<ItemStack> predicate) {
        for (Slot slot : slots) {
            if (predicate.test(slot.getItem())) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Keeps slots whose container is a different object from the player's inventory. With no
     * player, the result is an immutable empty list rather than every slot.
     */
    public List<Slot> visibleChestSlots() {
        Inventory playerInventory = playerInventory();
        if (playerInventory == null) {
            return List.of();
        }
        List<Slot> matches = new ArrayList<>();
        for (Slot slot : slots) {
            if (slot.container != playerInventory) {
                matches.add(slot);
            }
        }
        return matches;
    }

    /**
     * Keeps only the slots backed by the player's inventory object. With no player, the result is
     * an immutable empty list.
     */
    public List<Slot> playerInventorySlots() {
        Inventory playerInventory = playerInventory();
        if (playerInventory == null) {
            return List.of();
        }
        List<Slot> matches = new ArrayList<>();
        for (Slot slot : slots) {
            if (slot.container == playerInventory) {
                matches.add(slot);
            }
        }
        return matches;
    }

    /**
     * Null when the context has no client or no local player. Being protected, it can be
     * overridden, which changes both slot groupings.
     */
    @org.jetbrains.annotations.Nullable
    protected Inventory playerInventory() {
        return client != null && client.player != null ? client.player.getInventory() : null;
    }
}
