/*
 * Server handlers for the three client requests about a player's preferred name: read it, set a
 * custom one, or reset it to the account username. Each handler defers its work with enqueueWork
 * and drops the request unless it came from a living server player. It then reads or writes the
 * per-level preference store and answers with one result payload. The set and reset paths turn a
 * runtime failure into a logged warning plus a failure result, so the client gets an error message
 * rather than no reply.
 */
package com.daltaren.minecoloniesai.mcai;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.player.PlayerNamePreference;
import com.daltaren.minecoloniesai.player.PlayerNamePreferenceStore;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

public final class McaiPlayerNameService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiPlayerNameService() {
    }

    public static void handleRequest(RequestMcaiPlayerNamePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Requests from a player who is dead or is not a server player are ignored with no
            // reply.
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            final PlayerNamePreference preference = PlayerNamePreferenceStore.get(player.serverLevel())
                    .get(player.getUUID());
            sendCurrent(player, preference);
        });
    }

    public static void handleSet(SetMcaiPlayerNamePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            // Only the name returned by validation is stored and echoed back, not the raw
            // requested text, and an invalid request never touches the store.
            final McaiCitizenName.Result validation = McaiCitizenName.validate(payload.requestedName());
            if (!validation.valid()) {
                PacketDistributor.sendToPlayer(player, McaiPlayerNameResultPayload.failure(
                        "Could not change preferred name: " + validation.error()));
                return;
            }
            try {
                final PlayerNamePreferenceStore store = PlayerNamePreferenceStore.get(player.serverLevel());
                store.setCustomName(player.getUUID(), validation.name());
                // The reply reports useUsername false and setupCompleted true without reading the
                // store again.
                PacketDistributor.sendToPlayer(player, McaiPlayerNameResultPayload.success(
                        "Preferred name changed successfully.", validation.name(), false, true));
            } catch (RuntimeException e) {
                LOGGER.warn("[mcai] preferred name change failed for {}",
                        player.getGameProfile().getName(), e);
                PacketDistributor.sendToPlayer(player, McaiPlayerNameResultPayload.failure(
                        "Could not change preferred name: internal error."));
            }
        });
    }

    public static void handleReset(ResetMcaiPlayerNamePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            try {
                final PlayerNamePreferenceStore store = PlayerNamePreferenceStore.get(player.serverLevel());
                store.resetToUsername(player.getUUID());
                // The reply shows the account's profile name to match the reset, with useUsername
                // true.
                PacketDistributor.sendToPlayer(player, McaiPlayerNameResultPayload.success(
                        "Preferred name reset to your username.",
                        player.getGameProfile().getName(), true, true));
            } catch (RuntimeException e) {
                LOGGER.warn("[mcai] preferred name reset failed for {}",
                        player.getGameProfile().getName(), e);
                PacketDistributor.sendToPlayer(player, McaiPlayerNameResultPayload.failure(
                        "Could not reset preferred name: internal error."));
            }
        });
    }

    private static void sendCurrent(ServerPlayer player, PlayerNamePreference preference) {
        // displayName is given the profile name, and its result is sent with the stored flags and
        // an empty message.
        final String display = preference.displayName(player.getGameProfile().getName());
        PacketDistributor.sendToPlayer(player, McaiPlayerNameResultPayload.current(
                display, preference.useUsername(), preference.setupCompleted()));
    }
}
