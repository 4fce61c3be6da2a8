package com.daltaren.minecoloniesai.mind;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one {@link CitizenMindState} per governed citizen, keyed by its
 * {@link CitizenIdentity} rather than a bare entity id. Map operations are
 * thread safe through {@link ConcurrentHashMap}, and insertion is bounded by
 * {@link #enforceBound()}.
 *
 * A {@link CitizenMindState} is live process state (phase and cooldown
 * timestamps) and is not persisted here; a fresh registry starts every citizen
 * in {@link CitizenMindPhase#IDLE}.
 */
public final class CitizenMindRegistry {

    /** Default ceiling on tracked states. */
    public static final int DEFAULT_MAX_ENTRIES = 512;

    private final Map<CitizenIdentity, CitizenMindState> states = new ConcurrentHashMap<>();
    private final int maxEntries;

    public CitizenMindRegistry() {
        this(DEFAULT_MAX_ENTRIES);
    }

    public CitizenMindRegistry(int maxEntries) {
        // Clamped so a zero or negative ceiling still allows one entry.
        this.maxEntries = Math.max(1, maxEntries);
    }

    /** The citizen's mind state, created fresh (IDLE) on first lookup. */
    public CitizenMindState get(CitizenIdentity identity) {
        // Atomic per key, so two threads looking up the same citizen get the same state object.
        return states.computeIfAbsent(identity, key -> new CitizenMindState());
    }

    /** The citizen's mind state without creating one. */
    public Optional<CitizenMindState> peek(CitizenIdentity identity) {
        return Optional.ofNullable(states.get(identity));
    }

    /** How many citizen states are tracked. */
    public int size() {
        return states.size();
    }

    /** Drops a citizen's mind state. Safe to call even when none exists. */
    public void forget(CitizenIdentity identity) {
        states.remove(identity);
    }

    /**
     * Keeps only states whose identity is still currently managed, pruning states
     * for citizens that no longer exist.
     */
    public void retainOnly(Set<CitizenIdentity> live) {
        // An empty live set drops every state.
        states.keySet().removeIf(id -> !live.contains(id));
    }

    /**
     * Enforces the registry ceiling: when over the bound, drops the least
     * recently active entries whose citizen is {@link CitizenMindPhase#IDLE}.
     * Citizens with an exchange in flight are never evicted.
     */
    public void enforceBound() {
        if (states.size() <= maxEntries) {
            return;
        }
        // Only IDLE entries are candidates, so if fewer idle states exist than the excess, the
        // registry stays over the ceiling. States that were never used still have lastActivityTick
        // Long.MIN_VALUE and sort first. Example: 515 entries with a ceiling of 512 removes the
        // three oldest idle states. Keys are collected into a list before any removal.
        states.entrySet().stream()
                .filter(e -> e.getValue().phase() == CitizenMindPhase.IDLE)
                .sorted(Comparator.comparingLong(e -> e.getValue().lastActivityTick()))
                .limit(Math.max(0, states.size() - maxEntries))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(states::remove);
    }
}
