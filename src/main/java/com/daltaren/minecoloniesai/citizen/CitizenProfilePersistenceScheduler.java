/*
 * Saves citizen profiles on a timer: each server tick is checked, and every 2,400th tick asks the
 * repository to flush if active, while server stopping hands it to the repository's shutdown.
 */
package com.daltaren.minecoloniesai.citizen;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber
public final class CitizenProfilePersistenceScheduler {
    /** Interval between autosave attempts. */
    private static final int AUTOSAVE_INTERVAL_TICKS = 2_400; // 2 minutes at 20 TPS

    private CitizenProfilePersistenceScheduler() {
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // Ticks whose count is an exact multiple pass, e.g. 2,400 and 4,800; all others return
        // early.
        if (event.getServer().getTickCount() % AUTOSAVE_INTERVAL_TICKS != 0) {
            return;
        }

        CitizenProfileRepository.flushIfActive(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        CitizenProfileRepository.shutdown(event.getServer());
    }
}
