package com.daltaren.minecoloniesai.mcai;

import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side broadcast of the per-colony Critter Colonies setting. */
public final class McaiCritterColonySync {

    private McaiCritterColonySync() {
    }

    /** Send one player the current enabled set. */
    public static void sendAllTo(ServerPlayer player) {
        // The set is read from the repository of the level the player is currently in.
        ServerLevel level = player.serverLevel();
        // Only enabled colonies are sent, each flagged true. Disabled colonies produce no packet
        // at all, and an empty set sends nothing.
        for (int colonyId : CitizenProfileRepository.get(level).enabledCritterColonyIds()) {
            PacketDistributor.sendToPlayer(player, new SyncMcaiColonyCritterPayload(colonyId, true));
        }
    }

    /** Broadcast one colony's change to every player connected to the server of {@code level}. */
    public static void broadcastChange(ServerLevel level, int colonyId, boolean enabled) {
        MinecraftServer server = level.getServer();
        // No server means nobody to notify, so the change is silently not broadcast.
        if (server == null) {
            return;
        }
        // One payload instance is built and sent to every connected player.
        SyncMcaiColonyCritterPayload payload = new SyncMcaiColonyCritterPayload(colonyId, enabled);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
