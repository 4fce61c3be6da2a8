package com.daltaren.minecoloniesai.social.client;

import com.daltaren.minecoloniesai.social.SocialSpeechBubblePayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side holder for the concurrently visible speech bubbles over conversing
 * citizens, keyed by citizen entity UUID.
 */
public final class SocialSpeechBubbleClientState {

    /** Reveal speed of the typing effect. */
    private static final long MILLIS_PER_CHARACTER = 75L;

    /**
     * Hard lifetime cap: a bubble is dropped this long after it was created, whatever
     * reveal progress it has made.
     */
    public static final long MAX_AGE_MILLIS = 45_000L;

    /** One citizen's current bubble: the session id pins ownership. */
    public record Bubble(UUID sessionId, String text, long createdAtMillis) {

        /** The text revealed so far by the typing effect at {@code nowMillis}. */
        public String visibleText(final long nowMillis) {
            if (text == null || text.isEmpty()) {
                return "";
            }
            // A negative elapsed time becomes 0. One character shows at once, then one more every
            // 75 ms. Example: 150 ms shows 3 characters, always capped at the text length.
            final long elapsed = Math.max(0L, nowMillis - createdAtMillis);
            final int shownCharacters = (int) Math.min(text.length(), Math.max(1L,
                    elapsed / MILLIS_PER_CHARACTER + 1L));
            return text.substring(0, shownCharacters);
        }
    }

    /**
     * The map is concurrent because work queued from the handler writes it, the renderer reads it,
     * and pruneStale removes from it.
     */
    private static final Map<UUID, Bubble> BUBBLES = new ConcurrentHashMap<>();

    private SocialSpeechBubbleClientState() {
    }

    /** Queues an arriving payload to be applied on the main thread. */
    public static void handle(final SocialSpeechBubblePayload payload, final IPayloadContext context) {
        // The clock is read when the queued work runs, not when the packet arrives, and the typing
        // effect starts from that moment.
        context.enqueueWork(() -> apply(payload, System.currentTimeMillis()));
    }

    /** Applies a payload at a caller-chosen clock; session-guarded so a stale STOP can't clear a newer bubble. */
    static void apply(final SocialSpeechBubblePayload payload, final long nowMillis) {
        if (payload.citizenEntityId() == null) {
            return; // the payload ctor guarantees this for visible; defend the clear path too
        }
        if (payload.visible()) {
            // A start replaces any bubble for the entity whatever its session, and restarts the
            // typing clock.
            BUBBLES.put(payload.citizenEntityId(),
                    new Bubble(payload.sessionId(), payload.text(), nowMillis));
        } else {
            // An end payload with a null session clears whatever bubble the entity has.
            BUBBLES.computeIfPresent(payload.citizenEntityId(), (entity, existing) ->
                    payload.sessionId() == null || payload.sessionId().equals(existing.sessionId())
                            ? null
                            : existing);
        }
    }

    /** The bubble currently shown over {@code citizenEntityId}, or {@code null}. */
    public static Bubble bubbleFor(final UUID citizenEntityId) {
        return citizenEntityId == null ? null : BUBBLES.get(citizenEntityId);
    }

    public static boolean isEmpty() {
        return BUBBLES.isEmpty();
    }

    public static int size() {
        return BUBBLES.size();
    }

    /**
     * Drops bubbles whose citizen entity is no longer present or whose
     * {@link #MAX_AGE_MILLIS} has elapsed.
     */
    public static void pruneStale(final Predicate<UUID> entityPresent, final long nowMillis) {
        // Age counts from creation, not from full reveal. A 256-character text takes about 19 200
        // ms to type, which fits within the 45 000 ms cap.
        BUBBLES.entrySet().removeIf(entry ->
                !entityPresent.test(entry.getKey())
                        || nowMillis - entry.getValue().createdAtMillis() > MAX_AGE_MILLIS);
    }

    public static void clear() {
        BUBBLES.clear();
    }
}
