package com.daltaren.minecoloniesai.mcai;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

/** Server-event glue for the {@code /mcai} Critter Colonies GUI. */
@EventBusSubscriber(modid = "minecoloniesai")
public final class McaiCritterColonyServerEvents {

    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiCritterColonyServerEvents() {
    }

    /** Replay the enabled critter-colony set to a (re)joining player so the GUI reflects reality. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The login event only needs handling for server-side players. The catch keeps a sync
        // failure from escaping the login handler; only the exception text is logged, without a
        // stack trace.
        if (event.getEntity() instanceof ServerPlayer player) {
            try {
                McaiCritterColonySync.sendAllTo(player);
            } catch (RuntimeException e) {
                LOGGER.warn("[mcai] could not sync Critter Colonies state to {}: {}", player.getGameProfile().getName(), e.toString());
            }
        }
    }
}
