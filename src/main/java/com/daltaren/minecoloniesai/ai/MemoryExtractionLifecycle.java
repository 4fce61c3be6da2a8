package com.daltaren.minecoloniesai.ai;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Tears the async memory-extraction executor down when the server stops so its daemon thread does
 * not keep the JVM alive across world reloads. The service recreates the executor lazily on the
 * next submission, so a stop followed by a start is harmless.
 */
@EventBusSubscriber
public final class MemoryExtractionLifecycle {

    private MemoryExtractionLifecycle() {
    }

    /**
     * This runs on every server stop. shutdown() returns at once when no executor exists, so
     * repeated stops are harmless.
     */
    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        MemoryExtractionService.shutdown();
    }
}
