// Stand-in for Minecraft's PlayerList: the players logged in (see README).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    // Host helper: logs a player in (also puts them in their level).
    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.getServer().getProfileCache().add(player.getGameProfile());
        player.serverLevel().addFreshEntity(player);
    }
}
