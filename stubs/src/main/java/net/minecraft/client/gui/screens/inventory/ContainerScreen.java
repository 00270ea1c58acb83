// Stand-in for Minecraft's chest screen (the host's part, not render-lib's): the container screen the start opens over a chest menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Component title) {
        super(menu, title);
        // The chest rows sit above the 36 slots of the player's inventory.
        imageHeight = 114 + (menu.slots.size() - 36) / 9 * 18;
    }
}
