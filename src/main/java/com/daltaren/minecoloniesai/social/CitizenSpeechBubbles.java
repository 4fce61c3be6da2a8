package com.daltaren.minecoloniesai.social;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Server-side broadcaster of the citizen conversation speech bubble: a text card above the
 * speaking citizen, sent to the players tracking that citizen.
 *
 * <p>Two entry points share one payload:</p>
 *
 * <ul>
 *   <li>{@link #show(UUID, AbstractEntityCitizen, String)} uses a caller-supplied session id,
 *       later torn down by a matching {@link #clear clear}.</li>
 *   <li>{@link #show(AbstractEntityCitizen, String)} mints the session itself and returns it,
 *       so the caller (for example {@link CitizenSpeechBubbleLinger}) can clear it later.</li>
 * </ul>
 *
 * <p>Guarded: a null citizen, null or blank text, or a citizen not in a server level is skipped,
 * and an exception from the broadcast is logged and swallowed so a presentation problem never
 * affects the conversation.</p>
 */
public final class CitizenSpeechBubbles {
    private static final Logger LOGGER = LogUtils.getLogger();

    private CitizenSpeechBubbles() {
    }

    /**
     * Shows {@code text} as a speech bubble above {@code citizen}'s head, minting a fresh
     * session id the caller must hold to clear it. Returns the minted {@code UUID}, or
     * {@code null} when the bubble could not be broadcast.
     */
    public static UUID show(final AbstractEntityCitizen citizen, final String text) {
        if (!canBroadcast(citizen, text)) {
            return null;
        }

        // Each start gets its own random id and an end names only that id, so a newer bubble over
        // the same citizen is not torn down by an older one's clear.
        final UUID sessionId = UUID.randomUUID();
        broadcast(SocialSpeechBubblePayload.start(sessionId, citizen.getUUID(), text), citizen, "start");
        return sessionId;
    }

    /**
     * Shows {@code text} as a speech bubble above {@code citizen}'s head under a caller-
     * supplied {@code sessionId}, so a later {@link #clear clear} with that same id tears it down.
     *
     * <p>A null {@code sessionId} is replaced by a freshly minted one.</p>
     */
    public static void show(final UUID sessionId, final AbstractEntityCitizen citizen, final String text) {
        if (!canBroadcast(citizen, text)) {
            return;
        }

        // A substituted id is never returned, so only this call knows it.
        final UUID session = sessionId != null ? sessionId : UUID.randomUUID();
        broadcast(SocialSpeechBubblePayload.start(session, citizen.getUUID(), text), citizen, "start");
    }

    /**
     * Clears the bubble {@code sessionId} over {@code citizen}'s head. A null citizen is a no-op.
     */
    public static void clear(final UUID sessionId, final AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return;
        }

        // Unlike show, clear does not re-check the text or the level type. A null sessionId is
        // passed through into the end payload as given.
        broadcast(SocialSpeechBubblePayload.end(sessionId, citizen.getUUID()), citizen, "end");
    }

    private static boolean canBroadcast(final AbstractEntityCitizen citizen, final String text) {
        // Only a citizen in a ServerLevel is sent for; a client-side entity instance is skipped.
        // Blank text such as "  " is rejected, so no empty card is shown.
        return citizen != null && text != null && !text.isBlank() && citizen.level() instanceof ServerLevel;
    }

    private static void broadcast(final SocialSpeechBubblePayload payload, final AbstractEntityCitizen citizen,
            final String kind) {
        try {
            // Recipients are the players tracking this citizen, plus the entity itself if it were
            // a player.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(citizen, payload);
        } catch (final RuntimeException exception) {
            LOGGER.debug("[SPEECH BUBBLE] failed to broadcast citizen speech-bubble {}; presentation only",
                    kind, exception);
        }
    }
}
