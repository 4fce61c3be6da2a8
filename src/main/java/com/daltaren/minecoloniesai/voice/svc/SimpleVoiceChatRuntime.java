/*
 * Runs citizen voice on top of the Simple Voice Chat server API: one static runtime, created by
 * start and torn down by stop, owns the TTS provider, the optional RVC provider, the STT
 * interaction service, the speech scheduler and the audio sink. The public speak and speakAsync
 * overloads fill in the caption player, priority and session defaults, then funnel into one
 * private speak. That method applies Animalese, enqueues synthesis on the scheduler and hands
 * audio to the sink, either as a stream or as a finished clip. Results arrive on worker threads
 * and are moved to the server thread with server.execute before any completion future is resolved.
 * Each request keeps a snapshot of the runtime it started on and reports false if stop has since
 * cleared it, unless its future was already resolved.
 */
package com.daltaren.minecoloniesai.voice.svc;

import com.minecolonies.api.colony.ICitizenData;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.ai.Emotion;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;
import com.daltaren.minecoloniesai.voice.CitizenSpeechService;
import com.daltaren.minecoloniesai.voice.CitizenVoiceAIHandler;
import com.daltaren.minecoloniesai.voice.CitizenVoiceInteractionService;
import com.daltaren.minecoloniesai.voice.CitizenVoiceTranscript;
import com.daltaren.minecoloniesai.voice.CosyVoiceTtsProvider;
import com.daltaren.minecoloniesai.voice.HttpRvcProvider;
import com.daltaren.minecoloniesai.voice.HttpSpeechToTextProvider;
import com.daltaren.minecoloniesai.voice.HttpTtsProvider;
import com.daltaren.minecoloniesai.voice.NoOpTtsProvider;
import com.daltaren.minecoloniesai.voice.PlayerVoiceProximityService;
import com.daltaren.minecoloniesai.voice.ReferenceVoiceProvider;
import com.daltaren.minecoloniesai.voice.RvcProvider;
import com.daltaren.minecoloniesai.voice.SpeechPriority;
import com.daltaren.minecoloniesai.voice.SpeechRequest;
import com.daltaren.minecoloniesai.voice.SpeechScheduler;
import com.daltaren.minecoloniesai.voice.SpeechToTextProvider;
import com.daltaren.minecoloniesai.voice.TtsProvider;
import com.daltaren.minecoloniesai.voice.VoiceProximityConfig;
import com.daltaren.minecoloniesai.voice.animalese.AnimaleseEngine;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Executors;

import net.minecraft.Util;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Instances are only built by start, so at most one is reachable through the static field at a
 * time; close releases the listener, scheduler, services and sink it created.
 */
public final class SimpleVoiceChatRuntime implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Written only while holding the class lock in start and stop, but read without the lock by
     * speak and the reference-voice helpers; volatile makes a newly published or cleared runtime
     * visible to those readers.
     */
    private static volatile SimpleVoiceChatRuntime active;
    private final MinecraftServer server;
    private final CitizenVoiceInteractionService interactionService;
    private final CitizenSpeechService speechService;
    private final TtsProvider ttsProvider;
    private final RvcProvider rvcProvider;
    private final SimpleVoiceChatCitizenAudioSink audioSink;
    private final boolean interactionRegistered;
    /**
     * Requests are queued here before any synthesis starts; enqueue returns a future that finishes
     * when the supplied synthesis task finishes or fails.
     */
    private final SpeechScheduler speechScheduler = new SpeechScheduler();

    /**
     * Pushes the configured listening, hearing and full-volume ranges into the static
     * VoiceProximityConfig first, so every start applies the current config before any voice
     * traffic is handled.
     */
    private SimpleVoiceChatRuntime(MinecraftServer server, VoicechatServerApi voicechat) {
        this.server = server;
        VoiceProximityConfig.setCitizenListeningRange(MineColoniesAIServerConfig.listeningRange());
        VoiceProximityConfig.setPlayerHearingRange(MineColoniesAIServerConfig.hearingRange());
        VoiceProximityConfig.setFullVolumeDistance(MineColoniesAIServerConfig.fullVolumeDistance());

        // The STT client is always built with the fixed "openai-compatible" dialect, even when STT
        // is disabled; whether it is actually fed audio depends on interactionRegistered below.
        SpeechToTextProvider stt = new HttpSpeechToTextProvider(
                MineColoniesAIServerConfig.sttEndpoint(),
                "openai-compatible",
                MineColoniesAIServerConfig.sttModel(),
                MineColoniesAIServerConfig.sttLanguage(),
                Duration.ofSeconds(MineColoniesAIServerConfig.sttTimeoutSeconds()),
                MineColoniesAIServerConfig.sttToken());

        this.ttsProvider = createTtsProvider(
                MineColoniesAIServerConfig.ttsProvider(),
                MineColoniesAIServerConfig.ttsHttpEndpoint(),
                MineColoniesAIServerConfig.ttsHttpToken(),
                MineColoniesAIServerConfig.ttsHttpModel(),
                MineColoniesAIServerConfig.ttsHttpTimeoutSeconds(),
                MineColoniesAIServerConfig.ttsCosyVoiceEndpoint(),
                MineColoniesAIServerConfig.ttsCosyVoiceToken(),
                MineColoniesAIServerConfig.ttsCosyVoiceTimeoutSeconds(),
                MineColoniesAIServerConfig.ttsCosyVoiceDefaultVoice());

        // May be null when RVC is disabled, its endpoint is blank or construction failed;
        // CitizenSpeechService receives it as is.
        this.rvcProvider = initializeRvcProvider();
        this.audioSink = new SimpleVoiceChatCitizenAudioSink(server, voicechat);
        // Voice profiles are resolved from the overworld's citizen profile repository.
        this.speechService = new CitizenSpeechService(
                identity -> CitizenProfileRepository.get(server.overworld()).resolve(identity),
                ttsProvider, rvcProvider, Executors.newFixedThreadPool(2));
        CitizenVoiceAIHandler aiHandler = new CitizenVoiceAIHandler(server);
        this.interactionService = new CitizenVoiceInteractionService(stt, aiHandler);
        // Both STT being enabled and a non-blank endpoint are required; the same flag decides in
        // close whether the consumer must be removed, so the two calls stay paired.
        this.interactionRegistered = MineColoniesAIServerConfig.sttEnabled()
                && !MineColoniesAIServerConfig.sttEndpoint().isBlank();
        if (interactionRegistered) {
            PlayerVoiceProximityService.addConsumer(interactionService);
        }
    }

    /**
     * Picks a TTS backend by case-insensitive name, so "HTTP" and "CosyVoice" also match. Every
     * branch that cannot produce a working provider returns a NoOpTtsProvider instead of throwing:
     * a blank or null endpoint, a constructor throwing a RuntimeException, or an unknown or null
     * provider name (equalsIgnoreCase(null) is false, so null falls to the last branch and is
     * logged as 'null'). The runtime therefore always has a non-null ttsProvider.
     */
    static TtsProvider createTtsProvider(String configuredProvider,
                                         String httpEndpoint,
                                         String httpToken,
                                         String httpModel,
                                         int httpTimeoutSeconds,
                                         String cosyVoiceEndpoint,
                                         String cosyVoiceToken,
                                         int cosyVoiceTimeoutSeconds,
                                         String cosyVoiceDefaultVoice) {
        if ("http".equalsIgnoreCase(configuredProvider)) {
            if (httpEndpoint == null || httpEndpoint.isBlank()) {
                LOGGER.warn("[TTS] tts.provider=http but tts.http.endpoint is blank; citizens will be silent until a real HTTP TTS endpoint is configured");
                return new NoOpTtsProvider();
            } else {
                try {
                    TtsProvider provider = new HttpTtsProvider(
                            httpEndpoint,
                            Duration.ofSeconds(Math.max(1, httpTimeoutSeconds)),
                            httpToken,
                            httpModel);
                    LOGGER.info("[TTS] HttpTtsProvider created: endpoint={}", httpEndpoint);
                    return provider;
                } catch (RuntimeException exception) {
                    LOGGER.error("[TTS] Failed to initialize HTTP TTS provider; citizens will be silent", exception);
                    return new NoOpTtsProvider();
                }
            }
        } else if ("cosyvoice".equalsIgnoreCase(configuredProvider)) {
            if (cosyVoiceEndpoint == null || cosyVoiceEndpoint.isBlank()) {
                LOGGER.warn("[TTS] tts.provider=cosyvoice but tts.cosyvoice.endpoint is blank; citizens will be silent until a real CosyVoice endpoint is configured");
                return new NoOpTtsProvider();
            } else {
                try {
                    TtsProvider provider = new CosyVoiceTtsProvider(
                            cosyVoiceEndpoint,
                            Duration.ofSeconds(Math.max(1, cosyVoiceTimeoutSeconds)),
                            cosyVoiceToken,
                            cosyVoiceDefaultVoice);
                    LOGGER.info("[TTS] CosyVoiceTtsProvider created: endpoint={}", cosyVoiceEndpoint);
                    return provider;
                } catch (RuntimeException exception) {
                    LOGGER.error("[TTS] Failed to initialize CosyVoice TTS provider; citizens will be silent", exception);
                    return new NoOpTtsProvider();
                }
            }
        } else {
            LOGGER.warn("[TTS] Unknown tts.provider '{}'; citizens will be silent until tts.provider is set to 'cosyvoice' or 'http'", configuredProvider);
            return new NoOpTtsProvider();
        }
    }

    /**
     * Logs the RVC settings and then builds the HTTP client only when RVC is enabled and the
     * endpoint is non-blank. Returns null in the disabled case and when the constructor throws a
     * RuntimeException, so start never fails because of RVC.
     */
    private static RvcProvider initializeRvcProvider() {
        LOGGER.info("[RVC] Runtime initialization: enabled={}, endpoint={}, timeoutSeconds={}",
                MineColoniesAIServerConfig.rvcEnabled(),
                MineColoniesAIServerConfig.rvcEndpoint(),
                MineColoniesAIServerConfig.rvcTimeoutSeconds());
        if (!MineColoniesAIServerConfig.rvcEnabled() || MineColoniesAIServerConfig.rvcEndpoint().isBlank()) {
            LOGGER.warn("[RVC] HttpRvcProvider not created: RVC is disabled or its endpoint is blank");
            return null;
        }
        try {
            HttpRvcProvider provider = new HttpRvcProvider(
                    MineColoniesAIServerConfig.rvcEndpoint(),
                    Duration.ofSeconds(MineColoniesAIServerConfig.rvcTimeoutSeconds()),
                    MineColoniesAIServerConfig.rvcToken());
            LOGGER.info("[RVC] HttpRvcProvider created: endpoint={}", MineColoniesAIServerConfig.rvcEndpoint());
            return provider;
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to initialize RVC provider", exception);
            return null;
        }
    }

    /**
     * Null arguments are silently ignored. Once a runtime is active, later calls do nothing, even
     * with a different server or API instance; stop must run first for a new configuration to take
     * effect.
     */
    public static void start(MinecraftServer server, VoicechatServerApi voicechat) {
        if (server == null || voicechat == null) {
            return;
        }
        synchronized (SimpleVoiceChatRuntime.class) {
            if (active == null) {
                active = new SimpleVoiceChatRuntime(server, voicechat);
                // Reads active inside the lock right after assigning it, so the logged provider id
                // belongs to the runtime just created.
                LOGGER.debug("Simple Voice Chat runtime started; TTS provider={}, STT enabled={}, RVC enabled={}",
                        active.ttsProvider.providerId(),
                        MineColoniesAIServerConfig.sttEnabled(),
                        active.rvcProvider != null);
            }
        }
    }

    /**
     * Player-directed shorthand: PLAYER_DIRECTED priority and no session id. The boolean only says
     * whether the request was queued, not whether audio was heard.
     */
    public static boolean speak(ServerPlayer player,
                                ICitizenData citizen,
                                String text) {
        return speak(player, citizen, text, SpeechPriority.PLAYER_DIRECTED, null);
    }

    public static boolean speak(ServerPlayer player,
                                ICitizenData citizen,
                                String text,
                                SpeechPriority priority,
                                String sessionId) {
        if (player == null) {
            return false;
        }
        // The level comes from the player and the player's UUID becomes the caption player id; no
        // completion future is passed, so the outcome after queueing is not reported.
        return speak(player.serverLevel(), citizen, text, player.getUUID(), null, priority, sessionId);
    }

    public static boolean speak(ServerPlayer player,
                                ICitizenData citizen,
                                SpeechData speechData) {
        return speak(player, citizen, speechData, SpeechPriority.PLAYER_DIRECTED, null);
    }

    public static boolean speak(ServerPlayer player,
                                ICitizenData citizen,
                                SpeechData speechData,
                                SpeechPriority priority,
                                String sessionId) {
        if (player == null) {
            return false;
        }
        return speak(
                player.serverLevel(),
                citizen,
                speechData,
                player.getUUID(),
                null,
                priority,
                sessionId);
    }

    /**
     * Autonomous speech has no addressed player, so the caption player id is Util.NIL_UUID and the
     * priority is AUTONOMOUS.
     */
    public static boolean speak(ServerLevel level,
                                ICitizenData citizen,
                                String text) {
        return speak(level, citizen, text, Util.NIL_UUID, null, SpeechPriority.AUTONOMOUS, null);
    }

    public static boolean speak(ServerLevel level,
                                ICitizenData citizen,
                                SpeechData speechData) {
        return speak(level, citizen, speechData, Util.NIL_UUID, null, SpeechPriority.AUTONOMOUS, null);
    }

    /**
     * The future completes with false at once for a null player. Otherwise it completes on the
     * server thread with the playback result, or with false when the request fails at any stage.
     */
    public static java.util.concurrent.CompletableFuture<Boolean> speakAsync(ServerPlayer player,
                                                                              ICitizenData citizen,
                                                                              SpeechData speechData,
                                                                              SpeechPriority priority,
                                                                              String sessionId) {
        if (player == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(false);
        }
        java.util.concurrent.CompletableFuture<Boolean> completion =
                new java.util.concurrent.CompletableFuture<>();
        boolean queued = speak(player.serverLevel(), citizen, speechData, player.getUUID(),
                completion, priority, sessionId);
        // The false-return paths of the private speak already complete the future through
        // completeQuietly; this check only completes it if it is somehow still pending, so a
        // caller never waits forever on a request that was not queued.
        if (!queued && !completion.isDone()) {
            completion.complete(false);
        }
        return completion;
    }

    /**
     * Queues an autonomous citizen utterance. The returned future completes true once the audio
     * was played and false if the speech could not be queued, synthesized or played.
     */
    public static java.util.concurrent.CompletableFuture<Boolean> speakAsync(ServerLevel level,
                                                                              ICitizenData citizen,
                                                                              String text) {
        return speakAsync(level, citizen, text, SpeechPriority.AUTONOMOUS, null);
    }

    /**
     * Same pattern as the player variant, but with NIL_UUID as the caption player id and a
     * caller-chosen priority and session.
     */
    public static java.util.concurrent.CompletableFuture<Boolean> speakAsync(ServerLevel level,
                                                                              ICitizenData citizen,
                                                                              String text,
                                                                              SpeechPriority priority,
                                                                              String sessionId) {
        java.util.concurrent.CompletableFuture<Boolean> completion =
                new java.util.concurrent.CompletableFuture<>();
        boolean queued = speak(level, citizen, text, Util.NIL_UUID, completion, priority, sessionId);
        if (!queued && !completion.isDone()) {
            completion.complete(false);
        }
        return completion;
    }

    /** Same outcome contract as the text variant, for prepared speech data. */
    public static java.util.concurrent.CompletableFuture<Boolean> speakAsync(ServerLevel level,
                                                                              ICitizenData citizen,
                                                                              SpeechData speechData) {
        return speakAsync(level, citizen, speechData, SpeechPriority.AUTONOMOUS, null);
    }

    public static java.util.concurrent.CompletableFuture<Boolean> speakAsync(ServerLevel level,
                                                                              ICitizenData citizen,
                                                                              SpeechData speechData,
                                                                              SpeechPriority priority,
                                                                              String sessionId) {
        java.util.concurrent.CompletableFuture<Boolean> completion =
                new java.util.concurrent.CompletableFuture<>();
        boolean queued = speak(level, citizen, speechData, Util.NIL_UUID, completion, priority, sessionId);
        if (!queued && !completion.isDone()) {
            completion.complete(false);
        }
        return completion;
    }

    /**
     * Null or blank text is rejected here, before the runtime is looked up. Otherwise the plain
     * text is wrapped as NEUTRAL speech with intensity 0, so text callers share the SpeechData
     * path.
     */
    private static boolean speak(ServerLevel level,
                                 ICitizenData citizen,
                                 String text,
                                 UUID captionPlayerId,
                                 java.util.concurrent.CompletableFuture<Boolean> completion,
                                 SpeechPriority priority,
                                 String sessionId) {
        if (text == null || text.isBlank()) {
            completeQuietly(completion, false);
            return false;
        }
        return speak(
                level,
                citizen,
                new SpeechData(text, Emotion.NEUTRAL, 0D),
                captionPlayerId,
                completion,
                priority,
                sessionId);
    }

    /**
     * Central path for every overload. A true result means only that the request was queued;
     * playback success or failure arrives later through completion, which may be null for the
     * fire-and-forget variants. Every false return resolves completion first.
     */
    private static boolean speak(ServerLevel level,
                                 ICitizenData citizen,
                                 SpeechData speechData,
                                 UUID captionPlayerId,
                                 java.util.concurrent.CompletableFuture<Boolean> completion,
                                 SpeechPriority priority,
                                 String sessionId) {
        // Takes one snapshot of the active runtime so the whole request, including its async
        // callbacks, uses the same instance even if stop runs concurrently.
        SimpleVoiceChatRuntime runtime = active;
        if (runtime == null
                || level == null
                || citizen == null
                || speechData == null
                || speechData.speechText().isBlank()
                || citizen.getEntity().isEmpty()) {
            completeQuietly(completion, false);
            return false;
        }

        final String text = speechData.speechText();
        CitizenIdentity identity = CitizenIdentity.from(citizen);
        // Runs before any profile lookup, so the profile resolved for synthesis and playback has a
        // voice assigned.
        CitizenIntegration.ensureDefaultVoice(level, citizen);
        // When the colony has Animalese enabled, only the synthesized text and voice settings are
        // altered; the caption keeps the original text.
        boolean animalese = CitizenProfileRepository.get(level)
                .isAnimaleseEnabled(citizen.getColony().getID());
        // The seed is derived from the citizen's serialized identity and the original text. When
        // Animalese is off, no override is applied and the voice settings override is an empty
        // map.
        String textForVoice = AnimaleseEngine.applyIfEnabled(
                animalese, text, AnimaleseEngine.seedFor(identity.serialized(), text));
        java.util.Map<String, String> voiceSettingsOverride =
                animalese ? AnimaleseEngine.voiceSettingsOverride() : java.util.Map.of();
        // Only the text may change for synthesis; emotion and intensity are copied from the
        // caller's speech data.
        SpeechData forSynthesis = new SpeechData(
                textForVoice,
                speechData.emotion(),
                speechData.intensity());
        LOGGER.debug(
                "Queueing SVC TTS for citizen {}: {} characters (emotion={}, intensity={})",
                identity.serialized(),
                textForVoice.length(),
                speechData.emotion(),
                speechData.intensity());
        // The scheduler request carries the caller's original speech data, not the Animalese text,
        // together with the priority and session id.
        SpeechRequest request = new SpeechRequest(identity, speechData, priority, sessionId);
        // With CosyVoice streaming enabled and a citizen that can stream, audio is played while it
        // is generated; otherwise the complete audio is synthesized first and then played.
        if (MineColoniesAIServerConfig.ttsCosyVoiceStreamingEnabled() && runtime.speechService.canStreamFor(identity)) {
            LOGGER.info("[TTS-LATENCY] corr={} stage=STREAM_REQUEST_BEGIN tMillis={} tNanos={}",
                    identity.serialized(), System.currentTimeMillis(), System.nanoTime());
            // The sink starts playback through the audio sink once its pre-buffer fills. Its
            // finish callback runs on a worker thread, so it is moved onto the server thread
            // before the future is resolved.
            StreamingPlaybackSink streamingSink = new StreamingPlaybackSink(
                    runtime.audioSink::startStreamingPlayback,
                    new CitizenVoiceTranscript(captionPlayerId, identity, citizen.getName(), text, false),
                    played -> runtime.server.execute(() -> completeQuietly(completion, Boolean.TRUE.equals(played))));
            runtime.speechScheduler.enqueue(
                    request,
                    () -> runtime.speechService.synthesizeStreaming(
                            identity,
                            forSynthesis,
                            voiceSettingsOverride,
                            streamingSink))
                    .whenComplete((streamed, schedulerError) -> {
                        // Any scheduler error, a stream result other than TRUE, or a runtime that
                        // is no longer active resolves the future as false. If the sink already
                        // reported a playback result, completeQuietly leaves that first value in
                        // place.
                        if (schedulerError != null || !Boolean.TRUE.equals(streamed) || active != runtime) {
                            runtime.server.execute(() -> completeQuietly(completion, false));
                        }
                    });
            // Returns immediately; the outcome of the stream is reported only through completion.
            return true;
        }
        // The scheduler's future carries only a Boolean, so the synthesized audio is passed from
        // the synthesis thread to the server-thread callback through this reference.
        java.util.concurrent.atomic.AtomicReference<java.util.Optional<com.daltaren.minecoloniesai.voice.TtsAudio>> resolvedAudio =
                new java.util.concurrent.atomic.AtomicReference<>(java.util.Optional.empty());
        runtime.speechScheduler.enqueue(
                        request,
                        () -> runtime.speechService.synthesize(identity, forSynthesis, voiceSettingsOverride)
                                .thenApply(audio -> {
                                    // A null result is normalized to empty, so the playback stage
                                    // only has to check isEmpty.
                                    resolvedAudio.set(audio == null ? java.util.Optional.empty() : audio);
                                    return audio != null && audio.isPresent();
                                }))
                .whenComplete((ttsSucceeded, schedulerError) -> runtime.server.execute(() -> {
                    java.util.Optional<com.daltaren.minecoloniesai.voice.TtsAudio> audio = resolvedAudio.get();
                    // Checked first, so audio finished after stop (or after a restart created a
                    // new runtime) is dropped rather than played through a closed sink.
                    if (active != runtime) {
                        LOGGER.debug("Discarded SVC TTS for {} because the voice runtime stopped", identity.serialized());
                        completeQuietly(completion, false);
                        return;
                    }
                    if (schedulerError != null) {
                        LOGGER.warn("SVC TTS failed for citizen {}", identity.serialized(), schedulerError);
                        completeQuietly(completion, false);
                        return;
                    }
                    // Covers a synthesis result of false as well as audio that is empty even
                    // though the task reported success.
                    if (!Boolean.TRUE.equals(ttsSucceeded) || audio.isEmpty()) {
                        LOGGER.warn("SVC TTS produced no playable audio for citizen {}", identity.serialized());
                        completeQuietly(completion, false);
                        return;
                    }
                    // RVC is applied by CitizenSpeechService.synthesize(); no further transformation stage.
                    LOGGER.info("[RVC] Playback received {} bytes of {} audio for citizen {}",
                            audio.get().data().length, audio.get().format(), identity.serialized());
                    LOGGER.info("[TTS-LATENCY] corr={} stage=AUDIO_RECEIVED_BY_RUNTIME tMillis={} tNanos={}",
                            identity.serialized(), System.currentTimeMillis(), System.nanoTime());
                    LOGGER.info("[TTS-LATENCY] corr={} stage=PLAYBACK_REQUESTED tMillis={} tNanos={}",
                            identity.serialized(), System.currentTimeMillis(), System.nanoTime());
                    // The voice profile for playback is resolved from the speaking level's
                    // repository, while the speech service's resolver reads the overworld's
                    // repository.
                    runtime.audioSink.play(
                            new CitizenVoiceTranscript(captionPlayerId, identity, citizen.getName(), text, false),
                            CitizenProfileRepository.get(level).resolve(identity),
                            audio.get(),
                            completion == null
                                    ? null
                                    : played -> runtime.server.execute(() ->
                                            completeQuietly(completion, Boolean.TRUE.equals(played))));
                }));
        return true;
    }

    /**
     * Null-tolerant, and only the first value sticks: later calls on an already completed future
     * are ignored. The streaming path relies on this when both the sink and the scheduler report.
     */
    private static void completeQuietly(java.util.concurrent.CompletableFuture<Boolean> completion, boolean value) {
        if (completion != null && !completion.isDone()) {
            completion.complete(value);
        }
    }

    /**
     * Closes and clears under the same lock start uses, so start cannot observe a half-closed
     * runtime. Requests already in flight keep their snapshot and report false once they see
     * active changed.
     */
    public static void stop() {
        synchronized (SimpleVoiceChatRuntime.class) {
            if (active != null) {
                active.close();
                active = null;
            }
        }
    }

    /**
     * Reads the volatile field without locking, so the answer may change right after it is
     * returned.
     */
    public static boolean isActive() {
        return active != null;
    }

    /** Lists the reference voices offered by the active TTS provider, or none if it has none. */
    public static java.util.concurrent.CompletableFuture<java.util.List<String>> listReferenceVoices() {
        SimpleVoiceChatRuntime runtime = active;
        if (runtime == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(java.util.List.of());
        }
        return listReferenceVoices(runtime.ttsProvider);
    }

    /**
     * Only providers that implement ReferenceVoiceProvider expose reference voices; the HTTP and
     * no-op providers resolve to an empty list unless they implement that interface.
     */
    static java.util.concurrent.CompletableFuture<java.util.List<String>> listReferenceVoices(TtsProvider provider) {
        if (provider instanceof ReferenceVoiceProvider referenceVoiceProvider) {
            return referenceVoiceProvider.listReferenceVoices();
        }
        return java.util.concurrent.CompletableFuture.completedFuture(java.util.List.of());
    }

    /** Asks the active TTS provider to reload its reference voices. */
    public static java.util.concurrent.CompletableFuture<Boolean> reloadReferenceVoices() {
        // Resolves to false when no runtime is active, matching the result for a provider without
        // reference-voice support.
        SimpleVoiceChatRuntime runtime = active;
        if (runtime == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(false);
        }
        return reloadReferenceVoices(runtime.ttsProvider);
    }

    /**
     * Delegates to the provider when it implements ReferenceVoiceProvider; any other provider
     * resolves to false without doing anything.
     */
    static java.util.concurrent.CompletableFuture<Boolean> reloadReferenceVoices(TtsProvider provider) {
        if (provider instanceof ReferenceVoiceProvider referenceVoiceProvider) {
            return referenceVoiceProvider.reloadReferenceVoices();
        }
        return java.util.concurrent.CompletableFuture.completedFuture(false);
    }

    @Override
    public void close() {
        if (interactionRegistered) {
            PlayerVoiceProximityService.removeConsumer(interactionService);
        }
        // Stop the scheduler before the services it feeds are closed.
        speechScheduler.close();
        interactionService.close();
        // closes synthesis pool
        speechService.close();
        audioSink.close();
    }
}
