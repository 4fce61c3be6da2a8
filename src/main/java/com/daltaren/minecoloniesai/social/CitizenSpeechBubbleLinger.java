package com.daltaren.minecoloniesai.social;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.logging.LogUtils;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Keeps a conversation speech bubble on screen for a moment AFTER its line
 * finishes.
 *
 * <p>The bubble is an explicit start/end pair: it is shown when the line starts,
 * and once the line's playback future settles this schedules a
 * {@link #LINGER_MILLIS}-long tail and then clears the bubble. The clear itself
 * is marshalled onto the server thread. A failure to schedule the clear is
 * logged and never thrown into the conversation.
 */
public final class CitizenSpeechBubbleLinger {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How long the bubble stays up after the line finishes (ms). */
    public static final long LINGER_MILLIS = 5000L;

    /** One scheduler for all pending lingers; daemon so it never blocks shutdown. */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "MineColoniesAI-SpeechBubbleLinger");
        thread.setDaemon(true);
        return thread;
    });

    private CitizenSpeechBubbleLinger() {
    }

    /**
     * Shows the speech bubble for {@code text} over {@code citizen}'s head, then
     * clears it once {@code playback} settles plus the linger window.
     *
     * <p>Fire-and-forget: the clear is scheduled whether playback succeeds, fails
     * or completes exceptionally. With a null server or null {@code playback} the
     * bubble is still shown but no clear is scheduled.
     */
    public static void showThenLingerAfterPlayback(final MinecraftServer server, final AbstractEntityCitizen citizen,
            final String text, final CompletableFuture<Boolean> playback) {
        // The public entry wires the real show and clear to the shared daemon scheduler. A null
        // server becomes a null server-thread consumer, which the variant below treats as "show
        // only, never clear".
        showThenLingerAfterPlayback(citizen, text, playback, LINGER_MILLIS, CitizenSpeechBubbles::show,
                CitizenSpeechBubbles::clear, SCHEDULER,
                server == null ? null : (java.util.function.Consumer<Runnable>) server::execute);
    }

    /**
     * Variant of {@link #showThenLingerAfterPlayback} with the show/clear
     * functions, scheduler, server-thread executor and delay supplied directly,
     * so the sequence can be exercised without a server or audio.
     */
    static void showThenLingerAfterPlayback(final AbstractEntityCitizen citizen, final String text,
            final CompletableFuture<Boolean> playback, final long lingerMillis,
            final java.util.function.BiFunction<AbstractEntityCitizen, String, UUID> show,
            final java.util.function.BiConsumer<UUID, AbstractEntityCitizen> clear,
            final ScheduledExecutorService scheduler,
            final java.util.function.Consumer<Runnable> runOnServerThread) {
        // Show always runs first, whatever the other arguments are. A null id means canBroadcast
        // rejected the citizen or text, so there is no bubble to clear.
        final UUID sessionId = show.apply(citizen, text);
        if (sessionId == null || playback == null || runOnServerThread == null) {
            return; // bubble not shown, or nothing to schedule its clear with.
        }

        // whenComplete fires on normal and exceptional completion alike, and both arguments are
        // ignored. If playback is already done, scheduling happens at once on the calling thread.
        playback.whenComplete((played, failure) -> scheduleClear(sessionId, citizen, lingerMillis, scheduler,
                runOnServerThread, clear));
    }

    private static void scheduleClear(final UUID sessionId, final AbstractEntityCitizen citizen,
            final long lingerMillis, final ScheduledExecutorService scheduler,
            final java.util.function.Consumer<Runnable> runOnServerThread,
            final java.util.function.BiConsumer<UUID, AbstractEntityCitizen> clear) {
        try {
            // Only the wait runs on the scheduler thread. The clear itself is handed to
            // runOnServerThread, so the entity read and packet send happen on the server thread.
            scheduler.schedule(() -> runOnServerThread.accept(() -> clear.accept(sessionId, citizen)),
                    lingerMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (RuntimeException failure) {
            LOGGER.debug("[SPEECH BUBBLE] failed to schedule linger-clear for session {}", sessionId, failure);
        }
    }
}
