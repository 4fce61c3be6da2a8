package com.daltaren.minecoloniesai.mcai;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Tears down MCAI server caches and the upload worker at NeoForge
 * {@link ServerStoppingEvent} to prevent leaks across save/world transitions.
 */
@EventBusSubscriber
public final class McaiSkinUploadLifecycle {

    private McaiSkinUploadLifecycle() {}

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // This waits up to about 2 s for the worker before the cache is cleared. The next
        // submission after a restart builds a fresh worker.
        McaiSkinUploadExecutor.shutdown();
        McaiCitizenSkinBytesService.clearServerCache();
    }
}
