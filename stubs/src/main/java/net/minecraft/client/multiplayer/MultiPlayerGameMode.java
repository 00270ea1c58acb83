// Stand-in for Minecraft's client game mode (the host's part, not render-lib's): records each container click the
// mod sends and applies it to the open menu, as the game does before the server answers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.main.FrameLog;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        FrameLog.record("container", "click container=" + containerId + " slot=" + slotId + " button=" + button + " input=" + input);
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId) {
            menu.clicked(slotId, button, input, player);
        }
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        FrameLog.record("container", "button container=" + containerId + " button=" + buttonId);
    }
}
