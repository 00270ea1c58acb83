// Stand-in for Minecraft's server player (the host's part, not render-lib's): the integrated server's copy of the
// local player; teleports and game-mode changes reach the client player at once, as the sync packets would.
package net.minecraft.server.level;

import java.util.Set;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final Player client;

    public ServerPlayer(ServerLevel level, Player client) {
        super(level);
        this.client = client;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public boolean setGameMode(GameType gameMode) {
        client.setGameMode(gameMode);
        return super.setGameMode(gameMode);
    }

    @Override
    public void onUpdateAbilities() {
        client.getAbilities().flying = getAbilities().flying;
        client.getAbilities().mayfly = getAbilities().mayfly;
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot,
            boolean resetCamera) {
        setLevel(level);
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        client.setPos(x, y, z);
        client.setYRot(yRot);
        client.setXRot(xRot);
        return true;
    }
}
