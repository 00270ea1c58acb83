// Stand-in for Minecraft's local player (the host's part, not render-lib's): the player of the stand-in client;
// system messages go to the chat log.
package net.minecraft.client.player;

import net.minecraft.client.main.FrameLog;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public float portalEffectIntensity;
    public float oPortalEffectIntensity;

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    public void sendSystemMessage(Component message) {
        FrameLog.record("chat", message.getString());
    }
}
