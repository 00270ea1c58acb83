// Stand-in for Minecraft's server-side player connection (the host's part, not render-lib's): the stand-in world
// is shared, so a sent packet is only recorded.
package net.minecraft.server.network;

import net.minecraft.client.main.FrameLog;
import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    public void send(Packet<?> packet) {
        FrameLog.record("packet", String.valueOf(packet));
    }
}
