package com.daltaren.minecoloniesai.mcai;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Broadcasts an invalidation for one citizen to every connected player.
 */
public final class McaiCitizenSkinRenderSync {
    private McaiCitizenSkinRenderSync() {
    }

    /**
     * Sends the invalidation to all players. Silent no-op when the level has no
     * server.
     */
    public static void onSourceChanged(final ServerLevel level, final CitizenIdentity identity) {
        final MinecraftServer server = level.getServer();
        if (server == null) {
            return;
        }
        final McaiCitizenSkinInvalidatePayload payload = new McaiCitizenSkinInvalidatePayload(
                identity.colonyId(), identity.citizenId()
        );
        // The invalidation goes to every online player, not only those in this level or near the
        // citizen.
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
