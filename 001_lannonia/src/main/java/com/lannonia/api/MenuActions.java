/*
 * Factory methods that turn a slot or button id into a MenuAction whose description reads like the
 * call, such as "leftClick(5)". Slot clicks share one helper that fixes only the button number and
 * ContainerInput type. Each built action checks for a client, player and game mode, then for the
 * slot, and sends the input with the context's sync id. clickButton skips the slot check and sends
 * a menu button press instead.
 */
package com.lannonia.api;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.ContainerInput;

/**
 * Common `net.minecraft.world.inventory.ContainerInput` helpers. Every
 * returned action reports a `MenuActionDispatchResult` rather than
 * throwing when it is dispatched.
 */
public final class MenuActions {
    private MenuActions() {
    }

    public static MenuAction leftClick(final int slotId) {
        // Button 0 with PICKUP; rightClick below differs only by using button 1.
        return click("leftClick(" + slotId + ")", slotId, 0, ContainerInput.PICKUP);
    }

    public static MenuAction rightClick(final int slotId) {
        return click("rightClick(" + slotId + ")", slotId, 1, ContainerInput.PICKUP);
    }

    public static MenuAction shiftClick(final int slotId) {
        return click("shiftClick(" + slotId + ")", slotId, 0, ContainerInput.QUICK_MOVE);
    }

    public static MenuAction swapHotbar(final int slotId, final int hotbarIndex) {
        // Checked when the action is built, not when dispatched, so a bad index throws here. The
        // index itself is passed as the button number.
        if (hotbarIndex < 0 || hotbarIndex > 8) {
            throw new IllegalArgumentException("hotbarIndex must be between 0 and 8");
        }
        return click("swapHotbar(" + slotId + "," + hotbarIndex + ")", slotId, hotbarIndex, ContainerInput.SWAP);
    }

    public static MenuAction throwOne(final int slotId) {
        // THROW with button 0 here and button 1 in throwStack is the only difference between the
        // two.
        return click("throwOne(" + slotId + ")", slotId, 0, ContainerInput.THROW);
    }

    public static MenuAction throwStack(final int slotId) {
        return click("throwStack(" + slotId + ")", slotId, 1, ContainerInput.THROW);
    }

    public static MenuAction pickupAll(final int slotId) {
        return click("pickupAll(" + slotId + ")", slotId, 0, ContainerInput.PICKUP_ALL);
    }

    public static MenuAction clickButton(final int buttonId) {
        return new NamedMenuAction("clickButton(" + buttonId + ")") {
            @Override
            public MenuActionDispatchResult dispatch(final MenuHostContext context) {
                Minecraft client = context.client();
                // Missing client state reports CANCELLED, and the queue then moves on to its next
                // pending action.
                if (client == null || client.player == null || client.gameMode == null) {
                    return MenuActionDispatchResult.CANCELLED;
                }
                client.gameMode.handleInventoryButtonClick(context.syncId(), buttonId);
                return MenuActionDispatchResult.DISPATCHED;
            }
        };
    }

    private static MenuAction click(
        final String description,
        final int slotId,
        final int button,
        final ContainerInput actionType
    ) {
        // Rejected at build time so that a null type never reaches dispatch.
        Objects.requireNonNull(actionType, "actionType");
        return new NamedMenuAction(description) {
            @Override
            public MenuActionDispatchResult dispatch(final MenuHostContext context) {
                Minecraft client = context.client();
                if (client == null || client.player == null || client.gameMode == null) {
                    return MenuActionDispatchResult.CANCELLED;
                }
                // A slot id the current menu does not have reports SKIPPED and sends nothing.
                if (context.slot(slotId) == null) {
                    return MenuActionDispatchResult.SKIPPED;
                }
                client.gameMode.handleContainerInput(context.syncId(), slotId, button, actionType, client.player);
                return MenuActionDispatchResult.DISPATCHED;
            }
        };
    }

    /**
     * Supplies the fixed description to both description and toString.
     */
    private abstract static class NamedMenuAction implements MenuAction {
        private final String description;

        private NamedMenuAction(final String description) {
            this.description = description;
        }

        @Override
        public String description() {
            return this.description;
        }

        @Override
        public String toString() {
            return this.description;
        }
    }
}
