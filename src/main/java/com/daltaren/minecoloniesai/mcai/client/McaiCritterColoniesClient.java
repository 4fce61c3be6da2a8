package com.daltaren.minecoloniesai.mcai.client;

import net.neoforged.fml.ModList;

/**
 * Detects whether the optional Critter Colonies mod is loaded (client-side).
 */
final class McaiCritterColoniesClient {
    static final String CRITTER_MOD_ID = "crittercolonies";

    private McaiCritterColoniesClient() {
    }

    /**
     * Any throwable while querying the mod list, or a null list, counts as not loaded.
     */
    static boolean isLoaded() {
        try {
            var mods = ModList.get();
            return mods != null && mods.isLoaded(CRITTER_MOD_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
