// Stand-in for Minecraft's server player list (the host's part, not render-lib's): players by UUID.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public void add(UUID id, ServerPlayer player) {
        players.put(id, player);
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }
}
