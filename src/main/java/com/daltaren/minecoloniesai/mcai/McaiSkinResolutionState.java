package com.daltaren.minecoloniesai.mcai;

import java.util.Objects;

/**
 * Pure, NeoForge-free bookkeeping for skin profile lookup.
 *
 * <p>Every background profile lookup is guarded by one target object. A
 * rebuild for the SAME target must not start a duplicate lookup, and a target
 * CHANGE resets all accountability for the old request.
 *
 * <p>Failures are retried only after an exponential cooldown (30 s base,
 * doubling per consecutive failure, capped at 5 minutes) so a flaky profile
 * path can never hot-loop a miss. Successes reset the failure streak. The
 * caller passes an opaque {@code Object} target compared with
 * {@link Objects#equals}, which keeps this unit-testable without mocking
 * citizen data.
 */
public final class McaiSkinResolutionState {

    /** Base failure cooldown: first retry eligible 30 s after a failure. */
    public static final long BASE_COOLDOWN_MS = 30_000L;

    /** Ceiling on the failure cooldown (5 minutes). */
    public static final long MAX_COOLDOWN_MS = 300_000L;

    /** Caps the backoff exponent so very long failure streaks stay arithmetic-safe. */
    private static final int MAX_BACKOFF_SHIFT = 4;

    private Object target;
    private boolean profileLookupDone;
    private boolean lookupInFlight;
    private int consecutiveFailures;
    private long retryNotBeforeMillis;

    /**
     * Binds the state to {@code newTarget}. Returns {@code true} when the target
     * changed (by equality), which resets every bit of retry accountability for
     * the previous target so a different citizen is never shadowed by old cooldowns.
     */
    public synchronized boolean retarget(Object newTarget) {
        // Equal targets (including null and null) keep everything, including in-flight and
        // cooldown state.
        if (Objects.equals(newTarget, target)) {
            return false;
        }
        target = newTarget;
        profileLookupDone = false;
        lookupInFlight = false;
        consecutiveFailures = 0;
        retryNotBeforeMillis = 0L;
        return true;
    }

    /**
     * True when a lookup for the CURRENT target may start now: not already done,
     * not already in flight, and not inside a failure cooldown.
     */
    public synchronized boolean shouldStartLookup(long nowMillis) {
        // A null target never starts a lookup.
        return target != null
                && !profileLookupDone
                && !lookupInFlight
                && nowMillis >= retryNotBeforeMillis;
    }

    /** Marks a lookup as in flight for the current target. */
    public synchronized void markStarted() {
        // This does not check shouldStartLookup itself; callers call it after a true result.
        lookupInFlight = true;
    }

    /** Records success: clears the flight flag, ends retrying, resets the streak. */
    public synchronized void markSucceeded() {
        lookupInFlight = false;
        profileLookupDone = true;
        consecutiveFailures = 0;
        retryNotBeforeMillis = 0L;
    }

    /** Records failure at {@code nowMillis}: extends and (re)starts a cooldown. */
    public synchronized void markFailed(long nowMillis) {
        lookupInFlight = false;
        // Saturate the stored streak so it can never overflow; the shift cap
        // already limits the cooldown arithmetic.
        consecutiveFailures =
                Math.min(consecutiveFailures + 1, 1_000_000);
        // Cooldowns for failures 1 to 4 are 30 s, 60 s, 120 s and 240 s. From the 5th failure on,
        // 30 s << 4 = 480 s is capped at 300 s.
        int shift = Math.min(consecutiveFailures - 1, MAX_BACKOFF_SHIFT);
        long cooldown = Math.min(BASE_COOLDOWN_MS << shift, MAX_COOLDOWN_MS);
        // A later failure replaces the deadline rather than adding to it.
        retryNotBeforeMillis = nowMillis + cooldown;
    }

    synchronized Object target() {
        return target;
    }

    synchronized boolean profileLookupDone() {
        return profileLookupDone;
    }

    synchronized boolean lookupInFlight() {
        return lookupInFlight;
    }

    synchronized int consecutiveFailures() {
        return consecutiveFailures;
    }

    synchronized long retryNotBeforeMillis() {
        return retryNotBeforeMillis;
    }
}
