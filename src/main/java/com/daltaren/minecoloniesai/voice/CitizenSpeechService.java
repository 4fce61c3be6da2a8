/*
 * Entry point for turning a citizen's words into audio. Each call checks the enabled flag and its
 * inputs, then delegates to a VoicePipeline built from the profile resolver, the TTS provider, an
 * optional RVC provider and the executor. Whole-clip synthesis returns a future of optional audio
 * and logs the outcome. Streaming synthesis pushes PCM into a sink and returns whether it
 * succeeded. close shuts down the executor only when this service created it.
 */
package com.daltaren.minecoloniesai.voice;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public final class CitizenSpeechService implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final VoiceProfileResolver profileResolver;
    private final VoicePipeline pipeline;
    /**
     * The same executor is passed to the pipeline, so pipeline work runs on it.
     */
    private final Executor executor;
    private final boolean ownsExecutor;
    /**
     * Volatile so that disabling from one thread is seen by synthesis calls on other threads;
     * requests already handed to the pipeline are not stopped.
     */
    private volatile boolean enabled = true;

    public CitizenSpeechService(VoiceProfileResolver profileResolver, TtsProvider provider) {
        // Creates its own two-thread pool with no RVC provider and marks it owned, so close will
        // shut it down.
        this(profileResolver, provider, null, Executors.newFixedThreadPool(2), true);
    }

    public CitizenSpeechService(
            VoiceProfileResolver profileResolver,
            TtsProvider provider,
            Executor executor
    ) {
        // A caller-supplied executor is not owned, and close leaves it running.
        this(profileResolver, provider, null, executor, false);
    }

    public CitizenSpeechService(
            VoiceProfileResolver profileResolver,
            TtsProvider ttsProvider,
            RvcProvider rvcProvider,
            Executor executor
    ) {
        this(profileResolver, ttsProvider, rvcProvider, executor, false);
    }

    private CitizenSpeechService(
            VoiceProfileResolver profileResolver,
            TtsProvider provider,
            RvcProvider rvcProvider,
            Executor executor,
            boolean ownsExecutor
    ) {
        // The RVC provider is the only dependency that may be null.
        if (profileResolver == null || provider == null || executor == null) {
            throw new IllegalArgumentException("profile resolver, provider, and executor are required");
        }
        this.profileResolver = profileResolver;
        this.executor = executor;
        this.ownsExecutor = ownsExecutor;
        this.pipeline = new VoicePipeline(profileResolver, provider, rvcProvider, executor);
    }

    public CompletableFuture<Optional<TtsAudio>> synthesize(CitizenIdentity citizen, String text) {
        return synthesize(citizen, text, Map.of());
    }

    public CompletableFuture<Optional<TtsAudio>> synthesize(
            CitizenIdentity citizen,
            String text,
            Map<String, String> settingsOverride
    ) {
        // Disabled service, null citizen or blank text resolve at once to empty without reaching
        // the pipeline, so callers can chain on the future in every case.
        if (!enabled || citizen == null || text == null || text.isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        LOGGER.debug("TTS started for citizen {}", citizen.serialized());
        // whenComplete only logs; the returned future still completes with the pipeline's result
        // or exception.
        return pipeline.synthesize(citizen, text, settingsOverride)
                .whenComplete((audio, error) -> {
                    // The three branches are audio present (debug), exception (warn), and
                    // completed with no audio (warn).
                    if (error == null && audio != null && audio.isPresent()) {
                        TtsAudio value = audio.get();
                        LOGGER.debug(
                                "TTS completed for citizen {}: {} format, {} bytes",
                                citizen.serialized(),
                                value.format(),
                                value.data().length
                        );
                    } else if (error != null) {
                        LOGGER.warn("TTS failed for citizen {}", citizen.serialized(), error);
                    } else {
                        LOGGER.warn("TTS produced no audio for citizen {}", citizen.serialized());
                    }
                });
    }

    public CompletableFuture<Optional<TtsAudio>> synthesize(
            CitizenIdentity citizen,
            SpeechData speechData
    ) {
        return synthesize(citizen, speechData, Map.of());
    }

    public CompletableFuture<Optional<TtsAudio>> synthesize(
            CitizenIdentity citizen,
            SpeechData speechData,
            Map<String, String> settingsOverride
    ) {
        // Same guard as the text overload, applied to the speech text inside the SpeechData.
        if (!enabled || citizen == null || speechData == null || speechData.speechText().isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        LOGGER.debug(
                "TTS started for citizen {} (emotion={}, intensity={})",
                citizen.serialized(),
                speechData.emotion(),
                speechData.intensity()
        );
        return pipeline.synthesize(citizen, speechData, settingsOverride)
                .whenComplete((audio, error) -> {
                    if (error == null && audio != null && audio.isPresent()) {
                        TtsAudio value = audio.get();
                        LOGGER.debug(
                                "TTS completed for citizen {}: {} format, {} bytes",
                                citizen.serialized(),
                                value.format(),
                                value.data().length
                        );
                    } else if (error != null) {
                        LOGGER.warn("TTS failed for citizen {}", citizen.serialized(), error);
                    } else {
                        LOGGER.warn("TTS produced no audio for citizen {}", citizen.serialized());
                    }
                });
    }

    /**
     * Returns false while disabled; otherwise the pipeline decides per citizen whether streaming
     * is available.
     */
    public boolean canStreamFor(CitizenIdentity citizen) {
        return enabled && pipeline.canUseStreamingFor(citizen);
    }

    public CompletableFuture<Boolean> synthesizeStreaming(
            CitizenIdentity citizen,
            SpeechData speechData,
            Map<String, String> settingsOverride,
            StreamingPcmSink sink
    ) {
        // A null sink also yields false, since there would be nowhere to deliver the audio.
        if (!enabled || citizen == null || speechData == null || speechData.speechText().isBlank() || sink == null) {
            return CompletableFuture.completedFuture(false);
        }
        LOGGER.debug(
                "Streaming TTS started for citizen {} (emotion={}, intensity={})",
                citizen.serialized(),
                speechData.emotion(),
                speechData.intensity()
        );
        // Unlike whole-clip synthesis, the result is not logged on completion here.
        return pipeline.synthesizeStreaming(citizen, speechData, settingsOverride, sink);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The cache belongs to the pipeline; this reports its size, and clearCache empties it.
     */
    public int cacheSize() {
        return pipeline.cacheSize();
    }

    public void clearCache() {
        pipeline.clearCache();
    }

    @Override
    public void close() {
        // Only shut down the executor this service created itself.
        if (ownsExecutor && executor instanceof ExecutorService service) {
            service.shutdown();
        }
    }
}
