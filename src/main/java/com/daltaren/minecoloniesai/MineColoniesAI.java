/*
 * Mod entry point that the loader constructs: it registers the server-side configuration spec
 * under its own TOML file name and logs that the mod loaded.
 */
package com.daltaren.minecoloniesai;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(MineColoniesAI.MOD_ID)
public final class MineColoniesAI {
    public static final String MOD_ID = "minecoloniesai";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MineColoniesAI(IEventBus modEventBus) {
        // Registering it as a SERVER config ties these settings to the running server rather than
        // to each client.
        ModLoadingContext.get().getActiveContainer()
                .registerConfig(ModConfig.Type.SERVER, MineColoniesAIServerConfig.SPEC, "minecoloniesai-server.toml");

        LOGGER.info("MineColonies AI loaded; citizen integration is available.");

    }
}
