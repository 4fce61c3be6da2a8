/*
 * Listens for the server-stopping event and calls CitizenActionArbitrator.clearAll before
 * CitizenAIService.shutdownAsyncExecutor; @EventBusSubscriber registers the static handler with
 * the event bus.
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.action.CitizenActionArbitrator;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber
public final class CitizenAILifecycle {
    private CitizenAILifecycle() {
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        CitizenActionArbitrator.clearAll();
        CitizenAIService.shutdownAsyncExecutor();
    }
}
