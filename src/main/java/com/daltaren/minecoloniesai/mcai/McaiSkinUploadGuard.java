package com.daltaren.minecoloniesai.mcai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Per-player upload serializer: while an upload for a player is in flight,
 * another attempt is refused instead of queueing a second concurrent write.
 * Callers claim with {@link #tryBegin} and release with {@link #end}.
 *
 * <p>A small cooldown runs after every completed attempt so repeated clicks
 * cannot immediately re-run the upload.
 */
public final class McaiSkinUploadGuard {

    /** Default cooldown between completed uploads of the same player. */
    public static final long DEFAULT_COOLDOWN_MS = 3_000L;

    private final long cooldownMillis;
    private final LongSupplier clock;
    /**
     * Plain HashSet/HashMap; every access goes through a synchronized method on this instance.
     */
    private final Set<UUID> inFlight = new HashSet<>();
    private final Map<UUID, Long> lastCompletedAtMillis = new HashMap<>();

    public McaiSkinUploadGuard() {
        this(DEFAULT_COOLDOWN_MS, System::currentTimeMillis);
    }

    McaiSkinUploadGuard(long cooldownMillis, LongSupplier clock) {
        this.cooldownMillis = cooldownMillis;
        this.clock = clock;
    }

    /**
     * Atomically claims the slot for {@code player}. False while an upload for
     * it is running, or inside the post-completion cooldown.
     */
    public synchronized boolean tryBegin(UUID player) {
        if (inFlight.contains(player)) {
            return false;
        }
        Long last = lastCompletedAtMillis.get(player);
        // Measured from end(). With the default 3000 ms and end at t=10_000, tryBegin is refused
        // at 12_999 and allowed at 13_000.
        if (last != null && clock.getAsLong() - last < cooldownMillis) {
            return false;
        }
        inFlight.add(player);
        return true;
    }

    /** Releases the claim unconditionally and stamps the cooldown clock. */
    public synchronized void end(UUID player) {
        inFlight.remove(player);
        // Stamps even without a prior claim, and after failed attempts too, so a failure also
        // starts the cooldown.
        lastCompletedAtMillis.put(player, clock.getAsLong());
    }

    /** True while {@code player} has an upload in flight. */
    public synchronized boolean isInFlight(UUID player) {
        return inFlight.contains(player);
    }

    /** Drops all state for {@code player}. */
    public synchronized void forget(UUID player) {
        inFlight.remove(player);
        // The in-flight mark is cleared too, so a tryBegin right after this succeeds even if an
        // earlier upload is still running.
        lastCompletedAtMillis.remove(player);
    }
}
