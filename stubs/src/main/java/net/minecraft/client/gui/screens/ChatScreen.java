// Stand-in for Minecraft's chat screen (the host's part, not render-lib's): the chat input line, shown over the game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen(Minecraft minecraft) {
        super(minecraft, minecraft.font, Component.literal("Chat"));
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
