package com.daltaren.minecoloniesai.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generation counter that invalidates asynchronous AI jobs after the world or
 * citizen state they were based on has changed.
 */
public final class CitizenAIRequestTracker {
    /**
     * One counter per stream. A job keeps the value returned by begin and is stale once the
     * counter has moved past it.
     */
    private final ConcurrentHashMap<Key, AtomicLong> generations = new ConcurrentHashMap<>();

    public long begin(Key key) {
        if (key == null) {
            throw new IllegalArgumentException("key is required");
        }
        // The first begin for a key returns 1. Each later begin or invalidate returns the next
        // number and makes all earlier generations stale.
        return generations.computeIfAbsent(key, ignored -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Returns whether {@code generation} is still current for this stream.
     * An untracked key is intentionally not current.
     */
    public boolean isCurrent(Key key, long generation) {
        // Key must not be null, because ConcurrentHashMap.get throws NullPointerException on a
        // null key.
        AtomicLong current = generations.get(key);
        return current != null && current.get() == generation;
    }

    /**
     * Marks every outstanding generation for the stream stale and returns the
     * new generation. The first call initialises the stream.
     */
    public long invalidate(Key key) {
        // Unlike begin, a null key is tolerated and reported as 0, a value begin never returns.
        if (key == null) {
            return 0;
        }
        // Bumps the same counter as begin. The returned value is current, so a caller holding it
        // stays valid.
        return generations.computeIfAbsent(key, ignored -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Marks all streams involving a citizen stale and returns the number of
     * streams touched. Streams are matched on the key's citizen identity.
     */
    public int invalidateCitizen(String citizenIdentity) {
        if (citizenIdentity == null || citizenIdentity.isBlank()) {
            return 0;
        }
        int invalidated = 0;
        // Iteration is weakly consistent, so streams added during the loop may or may not be
        // counted. A citizen with no streams yields 0.
        for (Map.Entry<Key, AtomicLong> entry : generations.entrySet()) {
            if (citizenIdentity.equals(entry.getKey().citizenIdentity())) {
                entry.getValue().incrementAndGet();
                invalidated++;
            }
        }
        return invalidated;
    }

    /**
     * After removal, isCurrent is false for every generation until the key is used again.
     */
    public void remove(Key key) {
        if (key != null) {
            generations.remove(key);
        }
    }

    public int size() {
        return generations.size();
    }

    /**
     * One asynchronous-output stream. The stream type keeps different kinds of
     * output tracked independently for the same player and citizen.
     */
    public record Key(String streamType, UUID playerId, String citizenIdentity) {
        /**
         * Rejects incomplete keys up front, so invalidateCitizen can compare citizenIdentity
         * without null checks.
         */
        public Key {
            if (streamType == null || streamType.isBlank()) {
                throw new IllegalArgumentException("streamType is required");
            }
            if (playerId == null) {
                throw new IllegalArgumentException("playerId is required");
            }
            if (citizenIdentity == null || citizenIdentity.isBlank()) {
                throw new IllegalArgumentException("citizenIdentity is required");
            }
        }
    }
}
