package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.IColony;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Resolves a RequestMcaiCitizenListPayload: gates on the admin permission level
 * plus the colony manage policy, snapshots the citizens of the colony containing
 * the player, and replies with a McaiCitizenListPayload. A player without
 * permission gets no reply; if no colony is found, the reply is an empty list.
 */
public final class McaiCitizenListService {
    private McaiCitizenListService() {
    }

    public static void handle(RequestMcaiCitizenListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            // The colony is the one at the player's block position, not one named by the request.
            Optional<IColony> colony = CitizenIntegration.colonyAt(player.serverLevel(), player.blockPosition());
            boolean permitted = McaiPermissions.canManageColony(player.hasPermissions(2),
                    colony.map(value -> CitizenIntegration.canManageColony(value, player)).orElse(false));
            // A refused request gets no reply, unlike the gender service, which answers with a
            // failure message.
            if (!permitted) {
                return;
            }
            // A caller permitted without a colony at their position gets an empty list.
            List<McaiCitizenEntry> citizens = colony.map(McaiCitizenListService::entriesOf).orElseGet(List::of);
            PacketDistributor.sendToPlayer(player, new McaiCitizenListPayload(citizens));
        });
    }

    private static List<McaiCitizenEntry> entriesOf(IColony colony) {
        // Limiting before mapping means at most MAX_ENTRIES entries are built. The payload
        // constructor would cut to the same size.
        return CitizenIntegration.citizensIn(colony).stream()
                .limit(McaiCitizenListPayload.MAX_ENTRIES)
                .map(citizen -> new McaiCitizenEntry(
                        colony.getID(),
                        citizen.getId(),
                        citizen.getName(),
                        citizen.getEntity().map(entity -> entity.getUUID()).orElse(null)))
                .toList();
    }
}
