/*
 * Buffers a player's voice audio per player and citizen pair, sends each finished segment to a
 * speech-to-text provider, and forwards text addressed to the citizen to a transcript handler.
 * accept appends audio to the stream's segment and re-arms its silence timer. flush runs either
 * from that timer or at once when the segment is full; it claims the segment, limits concurrent
 * transcriptions with a semaphore, and starts a per-stream cooldown once finished. The segment,
 * in-flight and cooldown maps are shared between the audio caller and executor threads, so every
 * change to them goes through a concurrent map operation.
 */
package com.daltaren.minecoloniesai.voice;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public final class CitizenVoiceInteractionService implements PlayerVoiceAudioConsumer, AutoCloseable {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Fixed format reported to the provider with every segment: 48 kHz, one channel.
     */
    private static final int SAMPLE_RATE = 48_000;
    private static final int CHANNELS = 1;

    private final SpeechToTextProvider sttProvider;
    private final CitizenVoiceTranscriptHandler transcriptHandler;
    private final ScheduledExecutorService executor;

    /**
     * segments holds the open buffer per stream, inFlight marks streams with a pending
     * transcription, and cooldowns hold System.nanoTime deadlines before a stream may buffer
     * again.
     */
    private final Map<StreamKey, Segment> segments = new ConcurrentHashMap<>();
    private final Map<StreamKey, Boolean> inFlight = new ConcurrentHashMap<>();
    private final Map<StreamKey, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Caps concurrent transcriptions; a flush that cannot get a slot drops its segment and starts
     * the cooldown instead of waiting.
     */
    private final Semaphore sttSlots;
    private final int silenceMillis;
    private final int maxSegmentSeconds;
    private final int maxPcmSamples;
    private final int cooldownMillis;
    /**
     * Only the executor created by the convenience constructor is shut down on close; a
     * caller-supplied executor is left running.
     */
    private final boolean ownsExecutor;

    public CitizenVoiceInteractionService(SpeechToTextProvider sttProvider, CitizenVoiceTranscriptHandler transcriptHandler) {
        this(sttProvider, transcriptHandler, Executors.newScheduledThreadPool(2), true);
    }

    public CitizenVoiceInteractionService(
        SpeechToTextProvider sttProvider,
        CitizenVoiceTranscriptHandler transcriptHandler,
        ScheduledExecutorService executor
    ) {
        this(sttProvider, transcriptHandler, executor, false);
    }

    private CitizenVoiceInteractionService(
        SpeechToTextProvider sttProvider,
        CitizenVoiceTranscriptHandler transcriptHandler,
        ScheduledExecutorService executor,
        boolean ownsExecutor
    ) {
        // Limits are read from VoiceRuntimeConfig once here and stored in fields.
        this(sttProvider, transcriptHandler, executor, ownsExecutor,
            VoiceRuntimeConfig.silenceMillis(), VoiceRuntimeConfig.maxSegmentSeconds(), VoiceRuntimeConfig.maxPcmSamples(),
            VoiceRuntimeConfig.interactionCooldownMillis(), VoiceRuntimeConfig.maxConcurrentStt());
    }

    /**
     * Package-private constructor with explicit limits; an instance built this way never shuts
     * down the executor.
     */
    CitizenVoiceInteractionService(
        SpeechToTextProvider sttProvider,
        CitizenVoiceTranscriptHandler transcriptHandler,
        ScheduledExecutorService executor,
        int silenceMillis,
        int maxSegmentSeconds,
        int maxPcmSamples,
        int cooldownMillis,
        int maxConcurrentStt
    ) {
        this(sttProvider, transcriptHandler, executor, false,
            silenceMillis, maxSegmentSeconds, maxPcmSamples, cooldownMillis, maxConcurrentStt);
    }

    private CitizenVoiceInteractionService(
        SpeechToTextProvider sttProvider,
        CitizenVoiceTranscriptHandler transcriptHandler,
        ScheduledExecutorService executor,
        boolean ownsExecutor,
        int silenceMillis,
        int maxSegmentSeconds,
        int maxPcmSamples,
        int cooldownMillis,
        int maxConcurrentStt
    ) {
        if (sttProvider == null || transcriptHandler == null || executor == null) {
            throw new IllegalArgumentException("STT provider, transcript handler, and executor are required");
        }
        // A cooldown of zero is allowed and disables it; every other limit must be at least one.
        if (silenceMillis <= 0 || maxSegmentSeconds <= 0 || maxPcmSamples <= 0 || cooldownMillis < 0 || maxConcurrentStt <= 0) {
            throw new IllegalArgumentException("voice interaction limits must be positive");
        }
        this.sttProvider = sttProvider;
        this.transcriptHandler = transcriptHandler;
        this.executor = executor;
        this.ownsExecutor = ownsExecutor;
        this.sttSlots = new Semaphore(maxConcurrentStt);
        this.silenceMillis = silenceMillis;
        this.maxSegmentSeconds = maxSegmentSeconds;
        this.maxPcmSamples = maxPcmSamples;
        this.cooldownMillis = cooldownMillis;
    }

    @Override
    public void accept(PlayerVoiceAudio audio) {
        // Empty frames and audio from beyond hearing distance are dropped before any state is
        // touched.
        if (audio == null || audio.pcmData() == null || audio.pcmData().length == 0 || !PlayerVoiceProximityService.canHear(audio.distance())) {
            return;
        }

        Optional<CitizenIdentity> engaged = CitizenEngagementService.engagedCitizen(audio.playerId());
        // While the player is engaged with one citizen, audio aimed at any other citizen is
        // ignored.
        if (engaged.isPresent() && !engaged.get().equals(audio.citizen())) {
            return;
        }

        // Ignore audio while a transcription for this stream is pending or its cooldown is running.
        StreamKey key = new StreamKey(audio.playerId(), audio.citizen());
        if (inFlight.containsKey(key) || cooldowns.getOrDefault(key, 0L) > System.nanoTime()) {
            return;
        }

        // The first frame of a new stream creates its segment; later frames reuse it until flush
        // removes it.
        Segment segment = segments.computeIfAbsent(key, ignored -> new Segment(audio));
        boolean full = segment.append(audio.pcmData(), audio);
        // Every frame re-arms the timer, so the segment is flushed silenceMillis after the last
        // frame, or sooner when the segment's time cap is near.
        segment.scheduleFlush();
        if (full) {
            // A full segment is flushed right away on the executor instead of waiting for the
            // timer.
            executor.execute(() -> flush(key, segment));
        }
    }

    private void flush(StreamKey key, Segment segment) {
        // remove(key, segment) succeeds only for the segment still registered, and the
        // compareAndSet blocks a second flush of the same segment, so the timer and the
        // full-segment path cannot both transcribe it.
        if (!segments.remove(key, segment) || !segment.transcribing.compareAndSet(false, true)) {
            return;
        }
        // Keeps a second transcription off a stream that already has one pending.
        if (inFlight.putIfAbsent(key, Boolean.TRUE) != null) {
            return;
        }
        // When all slots are busy, the removed segment's audio is discarded and the stream enters
        // cooldown.
        if (!sttSlots.tryAcquire()) {
            inFlight.remove(key);
            cooldowns.put(key, cooldownDeadline());
            return;
        }

        short[] pcm = segment.pcm();
        // The latest frame supplies player, citizen, name and whisper flag, so any change to these
        // during the segment uses the final values.
        PlayerVoiceAudio latest = segment.latest;
        LOGGER.debug("STT segment ready for player {} and citizen {}", latest.playerId(), latest.citizen());
        SpeechToTextRequest request = new SpeechToTextRequest(
            latest.playerId(),
            latest.citizen(),
            pcm,
            SAMPLE_RATE,
            CHANNELS,
            latest.whispering(),
            Map.of("citizenName", latest.citizenName())
        );
        CompletableFuture<Optional<SpeechToTextResult>> result;
        try {
            result = sttProvider.transcribe(request);
        } catch (RuntimeException exception) {
            inFlight.remove(key);
            sttSlots.release();
            cooldowns.put(key, cooldownDeadline());
            return;
        }

        result
            .exceptionally(ignored -> Optional.empty())
            .thenAccept(transcription -> transcription
                .flatMap(value -> routedText(value.text(), latest, CitizenEngagementService.engagedCitizen(latest.playerId())))
                .filter(text -> !text.isBlank())
                .ifPresent(text -> transcriptHandler.handle(new CitizenVoiceTranscript(
                    latest.playerId(),
                    latest.citizen(),
                    latest.citizenName(),
                    text,
                    latest.whispering()
                ))))
            .whenComplete((ignored, error) -> {
                inFlight.remove(key);
                sttSlots.release();
                cooldowns.put(key, cooldownDeadline());
            });
    }

    private long cooldownDeadline() {
        return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(cooldownMillis);
    }

    /**
     * Overload that treats the target citizen as the only nearby candidate.
     */
    static Optional<String> addressedText(String text, String citizenName) {
        return addressedText(text, citizenName, List.of(citizenName));
    }

    static Optional<String> routedText(String text, PlayerVoiceAudio audio, Optional<CitizenIdentity> engaged) {
        if (engaged.isPresent() && engaged.get().equals(audio.citizen())) {
            // Once a citizen is engaged, continue the conversation without forcing the player to
            // repeat the name.
            return Optional.ofNullable(text).map(String::trim).filter(value -> !value.isBlank());
        }
        // Without an engagement with this citizen, the player must name it first.
        return addressedText(text, audio.citizenName(), audio.nearbyCitizenNames());
    }

    /**
     * Trace: "Hey Anna, fetch wood" loses the greeting to become "Anna, fetch wood"; the separator
     * is at index 4, the spoken name "Anna" matches, and "fetch wood" is returned. Text with no
     * name before the separator, or nothing after it, gives empty.
     */
    static Optional<String> addressedText(String text, String citizenName, List<String> nearbyCitizenNames) {
        if (text == null || citizenName == null || citizenName.isBlank()) {
            return Optional.empty();
        }

        // Strips one leading hello, hey or hi, case-insensitively, only when whitespace follows
        // it.
        String normalized = text.trim().replaceFirst("(?i)^(?:hello|hey|hi)\\s+", "");
        int separatorIndex = separatorIndex(normalized);
        // Index 0 means nothing precedes the separator, and -1 means none was found.
        if (separatorIndex <= 0) {
            return Optional.empty();
        }

        String spokenName = normalized.substring(0, separatorIndex).trim();
        if (!matchesCitizenName(spokenName, citizenName, nearbyCitizenNames)) {
            return Optional.empty();
        }

        // Further leading separators after the first one, such as ", -", are stripped too.
        String request = normalized.substring(separatorIndex).trim().replaceFirst("^[,:-]+\\s*", "").trim();
        return request.isBlank() ? Optional.empty() : Optional.of(request);
    }

    /**
     * Returns the first comma, colon or hyphen, so a spoken name containing a hyphen is cut at the
     * hyphen.
     */
    private static int separatorIndex(String text) {
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character == ',' || character == ':' || character == '-') {
                return index;
            }
        }
        return -1;
    }

    private static boolean matchesCitizenName(String spokenName, String citizenName, List<String> nearbyCitizenNames) {
        if (exactNameMatch(spokenName, citizenName)) {
            return true;
        }
        // Fuzzy matching needs at least five normalized characters and exactly one matching
        // nearby candidate.
        if (normalizedName(spokenName).length() < 5) {
            return false;
        }

        // With no nearby list the target is the only candidate; with one, a spoken name close to
        // two nearby citizens is rejected as ambiguous.
        List<String> candidates = nearbyCitizenNames == null || nearbyCitizenNames.isEmpty()
            ? List.of(citizenName)
            : nearbyCitizenNames;
        long fuzzyMatches = candidates.stream()
            .filter(candidate -> fuzzyNameMatch(spokenName, candidate))
            .count();
        return fuzzyMatches == 1 && fuzzyNameMatch(spokenName, citizenName);
    }

    private static boolean exactNameMatch(String spokenName, String citizenName) {
        String spoken = normalizedName(spokenName);
        String full = normalizedName(citizenName);
        // The first name is the text before the first whitespace, so "Anna Smith" gives "anna".
        String first = normalizedName(citizenName.split("\\s+", 2)[0]);
        return spoken.equals(full) || spoken.equals(first);
    }

    private static boolean fuzzyNameMatch(String spokenName, String citizenName) {
        String spoken = normalizedName(spokenName);
        String full = normalizedName(citizenName);
        String first = normalizedName(citizenName.split("\\s+", 2)[0]);
        return withinEditDistance(spoken, full) || withinEditDistance(spoken, first);
    }

    private static String normalizedName(String value) {
        // Lowercases and keeps only ASCII letters and digits, so "O'Brien" becomes "obrien".
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Bounded Levenshtein check: distance 1 is allowed, or 2 when both strings have at least ten
     * characters. For example "annabel" and "anabel" differ by one deletion and match; lengths
     * differing by more than the bound are rejected before any table is built.
     */
    private static boolean withinEditDistance(String first, String second) {
        if (first.length() < 5 || second.length() < 5) {
            return false;
        }

        int maximumDistance = Math.min(first.length(), second.length()) >= 10 ? 2 : 1;
        if (Math.abs(first.length() - second.length()) > maximumDistance) {
            return false;
        }

        int[] previous = new int[second.length() + 1];
        for (int index = 0; index <= second.length(); index++) {
            previous[index] = index;
        }
        // Fills the edit-distance table one row at a time, keeping only the previous row.
        for (int firstIndex = 1; firstIndex <= first.length(); firstIndex++) {
            int[] current = new int[second.length() + 1];
            current[0] = firstIndex;
            int minimum = current[0];
            for (int secondIndex = 1; secondIndex <= second.length(); secondIndex++) {
                current[secondIndex] = Math.min(
                    Math.min(previous[secondIndex] + 1, current[secondIndex - 1] + 1),
                    previous[secondIndex - 1] + (first.charAt(firstIndex - 1) == second.charAt(secondIndex - 1) ? 0 : 1)
                );
                minimum = Math.min(minimum, current[secondIndex]);
            }
            // Once every cell in a row exceeds the bound, later rows cannot get lower, so the
            // check stops early.
            if (minimum > maximumDistance) {
                return false;
            }
            previous = current;
        }
        return previous[second.length()] <= maximumDistance;
    }

    @Override
    public void close() {
        if (ownsExecutor) {
            executor.shutdownNow();
        }
        // Scheduled flush tasks on a caller's executor may still fire after this, but they find no
        // segment to remove and return.
        segments.clear();
        inFlight.clear();
        cooldowns.clear();
    }

    @FunctionalInterface
    public interface CitizenVoiceTranscriptHandler {
        void handle(CitizenVoiceTranscript transcript);
    }

    /**
     * Identity of one audio stream: a single player speaking towards a single citizen.
     */
    private record StreamKey(UUID playerId, CitizenIdentity citizen) {}

    private final class Segment {
        /**
         * Chunks, flushTask and sampleCount are guarded by the Segment monitor; transcribing and
         * latest are read across threads without it.
         */
        private final List<short[]> chunks = new ArrayList<>();
        private final AtomicBoolean transcribing = new AtomicBoolean();
        private volatile PlayerVoiceAudio latest;
        private ScheduledFuture<?> flushTask;
        private final long startedAt = System.nanoTime();
        private int sampleCount;

        private Segment(PlayerVoiceAudio initial) {
            this.latest = initial;
        }

        private synchronized boolean append(short[] pcm, PlayerVoiceAudio audio) {
            // Samples beyond maxPcmSamples are dropped: with a cap of 480000 and 479000 held, a
            // 1920-sample frame keeps only its first 1000.
            int remaining = Math.max(0, maxPcmSamples - sampleCount);
            int copied = Math.min(remaining, pcm.length);
            if (copied > 0) {
                chunks.add(Arrays.copyOf(pcm, copied));
                sampleCount += copied;
            }
            latest = audio;
            // The segment counts as full once the sample cap is reached or maxSegmentSeconds have
            // passed since it was created.
            return sampleCount >= maxPcmSamples
                || System.nanoTime() - startedAt >= TimeUnit.SECONDS.toNanos(maxSegmentSeconds);
        }

        private synchronized short[] pcm() {
            int length = chunks.stream().mapToInt(chunk -> chunk.length).sum();
            short[] result = new short[length];
            int offset = 0;
            for (short[] chunk : chunks) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            return result;
        }

        private synchronized void scheduleFlush() {
            if (flushTask != null) {
                flushTask.cancel(false);
            }
            // The delay is the silence window, cut to the time left before the segment's cap and
            // at least 1 ms; with 800 ms of silence and 300 ms left, the wait is 300 ms.
            long remainingNanos = Math.max(0L,
                TimeUnit.SECONDS.toNanos(maxSegmentSeconds) - (System.nanoTime() - startedAt));
            long delayMillis = Math.min(silenceMillis, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
            flushTask = executor.schedule(() -> {
                // The key is rebuilt from the latest frame; flush acts only if this segment is
                // still the one stored under it.
                CitizenVoiceInteractionService.this.flush(new StreamKey(latest.playerId(), latest.citizen()), this);
            }, Math.max(1, delayMillis), TimeUnit.MILLISECONDS);
        }
    }
}
