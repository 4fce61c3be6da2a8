/*
 * Turns citizen speech text into audio. It resolves a VoiceProfile on the supplied executor and
 * merges any per-request setting overrides into it. It then serves a cached result or calls the
 * TTS provider, and optionally passes the audio through an RVC voice conversion. Failures anywhere
 * in the chain end as an empty Optional rather than an exceptional future. A separate streaming
 * path pushes PCM to a sink, but only when the TTS provider supports streaming and the resolved
 * profile has no effective RVC model.
 */
package com.daltaren.minecoloniesai.voice;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

public final class VoicePipeline {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Maximum number of finished clips kept in memory, across all citizens together.
     */
    private static final int MAX_CACHE_ENTRIES = 128;
    private final VoiceProfileResolver profileResolver;
    private final TtsProvider ttsProvider;
    private final RvcProvider rvcProvider;
    private final Executor executor;
    /**
     * With the access-order flag set to true, every get marks an entry as recently used.
     * removeEldestEntry then drops the least recently used clip when the 129th entry is added. The
     * synchronized wrapper is needed because gets and puts happen inside future callbacks on
     * whatever threads complete them.
     */
    private final Map<CacheKey, TtsAudio> cache = Collections.synchronizedMap(
            new LinkedHashMap<>(MAX_CACHE_ENTRIES, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<CacheKey, TtsAudio> eldest) {
                    return size() > MAX_CACHE_ENTRIES;
                }
            });

    /**
     * The RVC provider may be null, which turns off conversion. The other three dependencies are
     * required.
     */
    public VoicePipeline(
            VoiceProfileResolver profileResolver,
            TtsProvider ttsProvider,
            RvcProvider rvcProvider,
            Executor executor) {
        if (profileResolver == null || ttsProvider == null || executor == null) {
            throw new IllegalArgumentException("profile resolver, TTS provider, and executor are required");
        }
        this.profileResolver = profileResolver;
        this.ttsProvider = ttsProvider;
        this.rvcProvider = rvcProvider;
        this.executor = executor;
    }

    public CompletableFuture<Optional<TtsAudio>> synthesize(CitizenIdentity citizen, String text) {
        return synthesize(citizen, text, Map.of());
    }

    public CompletableFuture<Optional<TtsAudio>> synthesize(
            CitizenIdentity citizen,
            String text,
            Map<String, String> settingsOverride) {
        // Blank or null text completes at once without touching the executor. Plain-text requests
        // carry no emotion metadata.
        if (text == null || text.isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return synthesizeInternal(citizen, text, Map.of(), settingsOverride);
    }

    public CompletableFuture<Optional<TtsAudio>> synthesize(CitizenIdentity citizen, SpeechData speechData) {
        return synthesize(citizen, speechData, Map.of());
    }

    public CompletableFuture<Optional<TtsAudio>> synthesize(
            CitizenIdentity citizen,
            SpeechData speechData,
            Map<String, String> settingsOverride) {
        if (speechData == null || speechData.speechText().isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return synthesizeInternal(citizen, speechData.speechText(), emotionMetadata(speechData), settingsOverride);
    }

    /**
     * Attaches the emotion enum name and its intensity as strings, for example "emotion" with the
     * emotion's name and "intensity" as "0.5". These entries also become part of the cache key.
     */
    private static Map<String, String> emotionMetadata(SpeechData speechData) {
        return Map.of(
                "emotion", speechData.emotion().name(),
                "intensity", Double.toString(speechData.intensity()));
    }

    private CompletableFuture<Optional<TtsAudio>> synthesizeInternal(
            CitizenIdentity citizen,
            String text,
            Map<String, String> metadata,
            Map<String, String> settingsOverride) {
        if (citizen == null || text == null || text.isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // Null maps are treated as empty, so the rest of the chain never has to check for them.
        final Map<String, String> override = settingsOverride == null ? Map.of() : settingsOverride;
        final Map<String, String> requestMetadata = metadata == null ? Map.of() : metadata;
        // Profile resolution runs on the executor, so a slow resolver does not block the caller.
        // Overrides are merged before the cache lookup, so the same text with different overrides
        // gives different keys.
        return CompletableFuture.supplyAsync(() -> profileResolver.resolve(citizen), executor)
                .thenApply(profile -> override.isEmpty() ? profile : withOverriddenSettings(profile, override))
                .<Optional<TtsAudio>>thenCompose(profile -> {
                    // The key holds both provider IDs, the whole profile record (settings
                    // included), the text and the metadata. Changing any of them misses the cache.
                    // "" stands for "no RVC provider".
                    CacheKey key = new CacheKey(ttsProvider.providerId(), rvcProvider == null ? "" : rvcProvider.providerId(),
                            profile, text, requestMetadata);
                    TtsAudio cached = cache.get(key);
                    if (cached != null) {
                        return CompletableFuture.completedFuture(Optional.of(cached));
                    }
                    // The try catches exceptions thrown synchronously by ttsProvider.synthesize.
                    // Failures inside the returned future reach the exceptionally stage instead.
                    try {
                        return ttsProvider.synthesize(new TtsRequest(citizen, profile, text, requestMetadata))
                                .thenCompose(base -> convertIfConfigured(citizen, profile, text, base))
                                .thenApply(result -> {
                                    // Only present results are cached, so an empty result is
                                    // retried on the next call. putIfAbsent keeps whichever clip
                                    // finished first when two identical requests race.
                                    result.ifPresent(audio -> cache.putIfAbsent(key, audio));
                                    return result;
                                });
                    } catch (RuntimeException exception) {
                        return CompletableFuture.completedFuture(Optional.empty());
                    }
                })
                .exceptionally(exception -> Optional.empty());
    }

    /**
     * Override values replace profile values for the same key, for example profile pitch=0 with
     * override pitch=3 gives 3. The other profile fields are copied unchanged.
     */
    private static VoiceProfile withOverriddenSettings(VoiceProfile profile, Map<String, String> override) {
        Map<String, String> merged = new HashMap<>(profile.settings());
        merged.putAll(override);
        return new VoiceProfile(
                profile.citizen(),
                profile.backendId(),
                profile.voiceModelId(),
                profile.speakerId(),
                profile.rvcModelId(),
                profile.referenceVoiceId(),
                merged);
    }

    /**
     * Returns the base audio unchanged when it is empty, when no effective RVC model exists
     * (checking the server default too) or when no RVC provider is set. Otherwise it converts,
     * falling back to the base audio on any conversion problem.
     */
    private CompletableFuture<Optional<TtsAudio>> convertIfConfigured(
            CitizenIdentity citizen,
            VoiceProfile profile,
            String text,
            Optional<TtsAudio> baseAudio) {
        String modelId = profile.effectiveRvcModelId();
        if (baseAudio.isEmpty() || modelId.isBlank()) {
            if (baseAudio.isPresent()) {
                LOGGER.info("[RVC] Skipped for citizen {}: no effective RVC model is assigned", citizen.serialized());
            }
            return CompletableFuture.completedFuture(baseAudio);
        }
        if (rvcProvider == null) {
            LOGGER.warn("RVC voice {} is assigned to {} but no RVC provider is configured; using base TTS audio",
                    modelId, citizen.serialized());
            return CompletableFuture.completedFuture(baseAudio);
        }
        try {
            LOGGER.info("[RVC] Base TTS generated for citizen {}: {} bytes, format={}",
                    citizen.serialized(), baseAudio.get().data().length, baseAudio.get().format());
            LOGGER.info("[RVC] Citizen {} model={} pitch={} indexRate={} protect={} f0Method={}",
                    citizen.serialized(),
                    modelId,
                    profile.effectiveRvcPitch(),
                    profile.effectiveRvcIndexRate(),
                    profile.effectiveRvcProtect(),
                    profile.effectiveRvcF0Method());
            LOGGER.info("[RVC] Starting RVC conversion for citizen {}", citizen.serialized());
            // handle is used instead of exceptionally, so an exception, a null result and an empty
            // Optional all fall back to the base TTS audio.
            return rvcProvider.convert(new RvcRequest(citizen, profile, baseAudio.get(), Map.of("text", text)))
                    .handle((convertedAudio, error) -> {
                        if (error == null && convertedAudio != null && !convertedAudio.isEmpty()) {
                            LOGGER.info("[RVC] Conversion returned audio for citizen {}: {} bytes, format={}",
                                    citizen.serialized(), convertedAudio.get().data().length, convertedAudio.get().format());
                            return convertedAudio;
                        }
                        LOGGER.error("[RVC] Conversion failed for citizen {} using model {}; using base TTS audio",
                                citizen.serialized(), modelId, error);
                        return baseAudio;
                    });
        } catch (RuntimeException exception) {
            LOGGER.error("[RVC] Request setup failed for citizen {} using model {}; using base TTS audio",
                    citizen.serialized(), modelId, exception);
            return CompletableFuture.completedFuture(baseAudio);
        }
    }

    /**
     * The caller's thread resolves the profile here, without overrides. The result is true only
     * for a streaming-capable provider that reports support, and then either there is no RVC
     * provider or the profile's effective RVC model is blank.
     */
    public boolean canUseStreamingFor(CitizenIdentity citizen) {
        if (citizen == null || !(ttsProvider instanceof StreamingTtsProvider streamingProvider)
                || !streamingProvider.supportsStreaming()) {
            return false;
        }
        if (rvcProvider == null) {
            return true;
        }
        VoiceProfile profile = profileResolver.resolve(citizen);
        return profile.effectiveRvcModelId().isBlank();
    }

    /**
     * Completes with true or false from the session, never with an exception. It gives false when
     * streaming does not apply, when an RVC model is effective (checked again after resolution) or
     * on any failure. Streamed audio is never cached.
     */
    public CompletableFuture<Boolean> synthesizeStreaming(
            CitizenIdentity citizen,
            SpeechData speechData,
            Map<String, String> settingsOverride,
            StreamingPcmSink sink) {
        if (citizen == null || speechData == null || speechData.speechText().isBlank()
                || sink == null || !(ttsProvider instanceof StreamingTtsProvider streamingProvider)
                || !streamingProvider.supportsStreaming()) {
            return CompletableFuture.completedFuture(false);
        }
        final Map<String, String> override = settingsOverride == null ? Map.of() : settingsOverride;
        return CompletableFuture.supplyAsync(() -> profileResolver.resolve(citizen), executor)
                .thenApply(profile -> override.isEmpty() ? profile : withOverriddenSettings(profile, override))
                .thenCompose(profile -> {
                    if (rvcProvider != null && !profile.effectiveRvcModelId().isBlank()) {
                        return CompletableFuture.completedFuture(false);
                    }
                    TtsRequest request = new TtsRequest(citizen, profile, speechData.speechText(),
                            emotionMetadata(speechData));
                    StreamingTtsSession session = streamingProvider.synthesizeStreaming(request, sink);
                    // The session is bound to the sink only after the provider returns it, so the
                    // sink can reach the session that is feeding it.
                    sink.bindSession(session);
                    return session.completion();
                })
                .exceptionally(exception -> false);
    }

    public int cacheSize() {
        return cache.size();
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * Record equality compares all components by value, including the profile's settings map and
     * the metadata map. Equal requests therefore find the same entry.
     */
    private record CacheKey(
            String ttsProviderId,
            String rvcProviderId,
            VoiceProfile profile,
            String text,
            Map<String, String> metadata) {
    }
}
