package com.daltaren.minecoloniesai.mcai.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-colony Critter Colonies rendering opt-in, kept as the mutable set of enabled
 * colony ids the dispatcher consults every frame (concurrent set, no synchronization).
 */
public final class McaiCritterColonyClientState {
    /**
     * A concurrent key set lets the render thread read while opt-ins change elsewhere, without
     * locking.
     */
    private static final Set<Integer> ENABLED_COLONIES = ConcurrentHashMap.newKeySet();

    private McaiCritterColonyClientState() {
    }

    /** True when Critter Colonies rendering is opted in for the given colony. */
    public static boolean isEnabled(int colonyId) {
        return ENABLED_COLONIES.contains(colonyId);
    }

    /**
     * Adding an id twice or removing an absent id has no effect.
     */
    public static void set(int colonyId, boolean enabled) {
        if (enabled) {
            ENABLED_COLONIES.add(colonyId);
        } else {
            ENABLED_COLONIES.remove(colonyId);
        }
    }

    /**
     * Afterwards every citizen renders with MineColonies until colonies are enabled again.
     */
    public static void clearAll() {
        ENABLED_COLONIES.clear();
    }

    /** Number of enabled colonies. */
    static int enabledCount() {
        return ENABLED_COLONIES.size();
    }
}
