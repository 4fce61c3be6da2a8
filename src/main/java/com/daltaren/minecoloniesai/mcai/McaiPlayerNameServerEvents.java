/*
 * On each login of a server-side player, asks the stored name preferences whether this player
 * still needs the first-login prompt and, if so, sends that client the packet that opens the name
 * setup screen.
 */
package com.daltaren.minecoloniesai.mcai;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.player.PlayerNamePreferenceStore;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "minecoloniesai")
public final class McaiPlayerNameServerEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiPlayerNameServerEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        try {
            if (PlayerNamePreferenceStore.get(player.serverLevel()).needsFirstLoginPrompt(player.getUUID())) {
                PacketDistributor.sendToPlayer(player, new OpenMcaiPlayerNameSetupPayload());
            }
        } catch (RuntimeException e) {
            LOGGER.warn("[mcai] could not check preferred-name setup for {}: {}",
                    player.getGameProfile().getName(), e.toString());
        }
    }
}
