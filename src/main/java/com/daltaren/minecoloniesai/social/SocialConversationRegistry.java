package com.daltaren.minecoloniesai.social;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The live set of running conversations and the cross-conversation bookkeeping: which pairs are
 * in cooldown (and when it ends), which citizens are busy, and the global capacity cap.
 *
 * <p>A plain registry with no synchronization; it is meant to be driven from a single thread.
 */
public final class SocialConversationRegistry {

    /**
     * Hard bound on tracked pair cooldowns (access-ordered LRU); the least recently touched
     * cooldown is evicted past it.
     */
    private static final int MAX_TRACKED_PAIRS = 4096;

    private final Map<UUID, SocialConversationSession> sessions = new LinkedHashMap<>();
    private final Map<CitizenIdentity, UUID> busy = new LinkedHashMap<>();
    /** Pair key → tick at which the cooldown ends. Access order so LRU eviction drops the stalest pair. */
    private final Map<String, Long> pairCooldownEndsAt = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_TRACKED_PAIRS;
        }
    };

    /** Order-independent pair key. */
    public static String pairKey(CitizenIdentity first, CitizenIdentity second) {
        String a = first.serialized();
        String b = second.serialized();
        // Sorting the two serialized ids makes the key order-independent, e.g. ("b", "a") and
        // ("a", "b") both give "a|b".
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    public int activeCount() {
        return sessions.size();
    }

    public Collection<SocialConversationSession> activeSessions() {
        // This is a snapshot, so callers may unregister sessions while iterating it.
        return List.copyOf(sessions.values());
    }

    public Optional<SocialConversationSession> session(UUID id) {
        return Optional.ofNullable(sessions.get(id));
    }

    public boolean isBusy(CitizenIdentity identity) {
        return busy.containsKey(identity);
    }

    public boolean atCapacity(int maxConcurrent) {
        // A cap below 1 is treated as 1, so at least one session can always run.
        return sessions.size() >= Math.max(1, maxConcurrent);
    }

    /** True while the pair's post-conversation cooldown has not elapsed at {@code nowTick}. */
    public boolean pairOnCooldown(CitizenIdentity first, CitizenIdentity second, long nowTick) {
        Long endsAt = pairCooldownEndsAt.get(pairKey(first, second));
        // The end tick is exclusive: at nowTick == endsAt the pair is free again.
        return endsAt != null && nowTick < endsAt;
    }

    /**
     * Registers the session when both participants are free, the capacity cap holds, and the
     * pair is not on cooldown.
     *
     * @return {@code false} (nothing registered) when busy, at capacity, or on cooldown
     */
    public boolean tryRegister(SocialConversationSession session, int maxConcurrent, long nowTick) {
        return tryRegister(session, maxConcurrent, nowTick, false);
    }

    /**
     * Registers the session when both participants are free and under the capacity cap.
     *
     * @param ignorePairCooldown true to bypass the pair cooldown check
     * @return {@code false} (nothing registered) when busy, at capacity, or (when not ignoring it)
     *         under the pair's cooldown
     */
    public boolean tryRegister(SocialConversationSession session, int maxConcurrent, long nowTick,
                               boolean ignorePairCooldown) {
        // Every check runs before any write, so a rejection leaves no partial state.
        if (atCapacity(maxConcurrent)
                || isBusy(session.a())
                || isBusy(session.b())
                || (!ignorePairCooldown && pairOnCooldown(session.a(), session.b(), nowTick))) {
            return false;
        }
        sessions.put(session.id(), session);
        busy.put(session.a(), session.id());
        busy.put(session.b(), session.id());
        return true;
    }

    /**
     * Removes the session, frees both participants, and starts the pair cooldown at
     * {@code nowTick} (the conversation END, so the cooldown reads as "before the next
     * conversation between them").
     */
    public void unregister(UUID sessionId, long pairCooldownTicks, long nowTick) {
        SocialConversationSession removed = sessions.remove(sessionId);
        if (removed == null) {
            return;
        }
        // The two-argument remove frees a citizen only while it is still mapped to this session,
        // leaving any newer session's claim intact.
        busy.remove(removed.a(), sessionId);
        busy.remove(removed.b(), sessionId);
        // A negative cooldown counts as 0. Example: ending at tick 1000 with 600 ticks gives an
        // end of 1600.
        pairCooldownEndsAt.put(
                pairKey(removed.a(), removed.b()),
                nowTick + Math.max(0L, pairCooldownTicks));
    }

    /** Sweep for busy entries whose session vanished (defensive; 0 in healthy operation). */
    public int sweepOrphans() {
        int cleared = 0;
        // Removal goes through the iterator so the map is not modified mid-iteration.
        Iterator<Map.Entry<CitizenIdentity, UUID>> iterator = busy.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<CitizenIdentity, UUID> entry = iterator.next();
            if (!sessions.containsKey(entry.getValue())) {
                iterator.remove();
                cleared++;
            }
        }
        return cleared;
    }

    public void clear() {
        sessions.clear();
        busy.clear();
        pairCooldownEndsAt.clear();
    }
}
