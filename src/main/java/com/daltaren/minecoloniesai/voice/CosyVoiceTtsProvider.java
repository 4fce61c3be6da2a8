package com.daltaren.minecoloniesai.voice;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * HTTP TTS provider targeting the CosyVoice speech service.
 *
 * <p>Synthesis posts a compact JSON body to {@code <endpoint>}
 * ({@code {"text":...,"reference_voice":...,"voice":...,"instruction":...,
 * "speed":...,"response_format":"wav"}}), built from the citizen's
 * {@link VoiceProfile} and the request metadata:</p>
 *
 * <ul>
 *   <li>{@code reference_voice} carries {@link VoiceProfile#referenceVoiceId()}
 *       when set; otherwise, if the profile names no real voice model either,
 *       the configured default voice is sent in its place.</li>
 *   <li>{@code voice} carries {@link VoiceProfile#voiceModelId()}; it is
 *       omitted when the id is blank or a synthetic default model id.</li>
 *   <li>{@code instruction} carries a delivery description derived from the
 *       {@value #METADATA_EMOTION_KEY} and {@value #METADATA_INTENSITY_KEY}
 *       metadata; when no instruction applies it is sent as JSON null.</li>
 *   <li>{@code speed} maps the profile's {@code "rate"} setting onto a
 *       relative speed ratio ({@code 1.0} = normal), clamped to
 *       {@code [0.25, 4.0]}; a missing, blank or unparseable rate means no
 *       {@code speed} key at all.</li>
 * </ul>
 *
 * <p>Streaming synthesis posts the same body to {@code <endpoint>/stream}.</p>
 */
public final class CosyVoiceTtsProvider implements TtsProvider, StreamingTtsProvider, ReferenceVoiceProvider {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Speed bounds applied after the rate conversion. At 1.0 per 10 rate units, the floor is
     * reached at rate -8 and the ceiling at rate 30.
     */
    private static final double MIN_SPEED = 0.25;
    private static final double MAX_SPEED = 4.0;

    /**
     * {@link VoiceProfile#settings()} key holding an integer speaking-rate
     * adjustment, converted by {@link #speedFromRateSetting(String)}.
     */
    static final String VOICE_RATE_SETTING_KEY = "rate";

    /** Reserved {@link TtsRequest#metadata()} keys naming an emotion (e.g. {@code "HAPPY"}/{@code "ANGRY"}) and an intensity in {@code [0, 1]} respectively. Never interpolated into the outgoing HTTP body directly; only ever translated through {@link #instructionFor(Map)} into an {@code instruction} phrase. */
    static final String METADATA_EMOTION_KEY = "emotion";
    static final String METADATA_INTENSITY_KEY = "intensity";

    /**
     * Fixed mapping from an uppercase emotion name (matched case-insensitively
     * after normalization) to a short phrase describing the speaking delivery.
     *
     * <p>Intensity is not part of the phrase; {@link #instructionFor(Map)}
     * prefixes it with the {@link #intensityBand(double) band} adjective.</p>
     */
    private static final Map<String, String> EMOTION_DELIVERY = Map.of(
            "HAPPY", "warm, cheerful tone",
            "SAD", "soft, sorrowful, subdued tone",
            "ANGRY", "tense, forceful, angry tone",
            "FEARFUL", "nervous, fearful tone with audible tension",
            "SURPRISED", "surprised, energetic delivery",
            "EMBARRASSED", "shy, awkward, slightly embarrassed tone",
            "EXCITED", "excited, energetic, enthusiastic delivery",
            "CALM", "calm, gentle, relaxed tone");

    private final URI endpoint;
    private final URI streamingEndpoint;
    /** Voice inventory endpoints: {@code GET /v1/voices} lists installed voices, {@code POST /v1/voices/reload} asks the server to reload them. They resolve against the endpoint's scheme and authority rather than being appended onto {@link #endpoint}'s path. */
    private final URI voicesEndpoint;
    private final URI voicesReloadEndpoint;
    private final Duration timeout;
    private final HttpClient client;
    private final String apiToken;
    private final String defaultVoice;

    /**
     * Daemon thread pool that reads streaming response bodies for
     * {@link #synthesizeStreaming}, so the calling thread returns immediately
     * instead of blocking on socket reads.
     */
    private final ExecutorService streamingExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cosyvoice-stream-reader");
        // Daemon threads keep stream readers from holding the JVM open at shutdown. A cached pool
        // adds a thread per concurrent stream and drops idle ones after a minute.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Creates a provider that posts plain JSON requests and expects a WAV body.
     *
     * @param endpoint complete HTTP endpoint URL used directly for POST; no token
     * @param timeout  positive request timeout
     */
    public CosyVoiceTtsProvider(String endpoint, Duration timeout) {
        this(endpoint, timeout, "", "");
    }

    /**
     * Creates a provider with an optional bearer token.
     *
     * @param endpoint complete HTTP endpoint URL used directly for POST
     * @param timeout positive request timeout
     * @param apiToken optional bearer token
     */
    public CosyVoiceTtsProvider(String endpoint, Duration timeout, String apiToken) {
        this(endpoint, timeout, apiToken, "");
    }

    /**
     * Creates a CosyVoice provider.
     *
     * @param endpoint complete HTTP endpoint URL used directly for POST
     * @param timeout positive request timeout
     * @param apiToken optional bearer token
     * @param defaultVoice optional default reference voice from speech config
     */
    public CosyVoiceTtsProvider(String endpoint, Duration timeout, String apiToken, String defaultVoice) {
        try {
            this.endpoint = URI.create(endpoint);
            this.streamingEndpoint = URI.create(endpoint + "/stream");
            this.voicesEndpoint = URI.create(this.endpoint.getScheme() + "://" + this.endpoint.getAuthority() + "/v1/voices");
            this.voicesReloadEndpoint = URI.create(this.endpoint.getScheme() + "://" + this.endpoint.getAuthority() + "/v1/voices/reload");
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("CosyVoice endpoint is invalid", exception);
        }
        // A zero, negative or null timeout is rejected before any field that depends on it is set.
        if (timeout == null || timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("CosyVoice timeout must be positive");
        }
        this.timeout = timeout;
        // Whitespace around the token is trimmed, so an all-whitespace token sends no
        // Authorization header.
        this.apiToken = apiToken == null ? "" : apiToken.trim();
        this.defaultVoice = defaultVoice == null ? "" : defaultVoice.trim();
        // The same duration bounds connection setup here and each whole request via
        // HttpRequest.timeout.
        this.client = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    /**
     * Returns this provider's stable identifier.
     *
     * @return {@code cosyvoice}
     */
    @Override
    public String providerId() {
        return "cosyvoice";
    }

    /**
     * Sends synthesis request asynchronously and handles timeout, connection, and HTTP failure by returning an empty optional.
     * A blank request text returns immediately without contacting the network.
     *
     * @param request request to synthesize
     * @return future audio on success, or empty on any failure
     */
    @Override
    public CompletableFuture<Optional<TtsAudio>> synthesize(TtsRequest request) {
        // Blank or null text never reaches the network.
        if (request == null || request.text() == null || request.text().isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // The body and the citizen id are built outside the try below. An exception there, such as
        // a null voice profile or citizen, reaches the caller instead of becoming an empty future.
        byte[] body = requestBody(request);
        // The citizen's serialized identity doubles as correlation id, sent as X-Request-Id.
        String correlationId = request.citizen().serialized();
        // Building the request (an unsupported URI scheme) or sendAsync can throw synchronously.
        // That case also resolves to an empty optional.
        try {
            // Pinned to HTTP/1.1 so the client never attempts an HTTP/2 upgrade on plain http
            // endpoints.
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(endpoint)
                    .timeout(timeout)
                    .version(HttpClient.Version.HTTP_1_1)
                    .header("Content-Type", "application/json")
                    .header("X-Request-Id", correlationId)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body));
            // The header is added only for a non-blank token.
            if (!apiToken.isBlank()) {
                requestBuilder.header("Authorization", "Bearer " + apiToken);
            }
            HttpRequest httpRequest = requestBuilder.build();
            // Only the text length is logged, not the text.
            LOGGER.debug("[CosyVoice] POST {} for citizen {}: {} characters (token {})", endpoint,
                    request.citizen().serialized(), request.text().length(), apiToken.isBlank() ? "not sent" : "sent");
            LOGGER.info("[TTS-LATENCY] corr={} stage=HTTP_SEND tMillis={} tNanos={}", correlationId,
                    System.currentTimeMillis(), System.nanoTime());
            return client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofByteArray())
                    .thenApply(response -> {
                        LOGGER.info("[TTS-LATENCY] corr={} stage=HTTP_RECEIVE tMillis={} tNanos={} status={}",
                                correlationId, System.currentTimeMillis(), System.nanoTime(), response.statusCode());
                        return parseResponse(response, request.citizen());
                    })
                    .exceptionally(throwable -> {
                        logFailure(unwrap(throwable), request.citizen());
                        return Optional.empty();
                    });
        } catch (RuntimeException exception) {
            logFailure(exception, request.citizen());
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    /**
     * CosyVoice exposes a streaming endpoint, so this is always {@code true}.
     */
    @Override
    public boolean supportsStreaming() {
        return true;
    }

    /**
     * POSTs to {@link #streamingEndpoint} and feeds the response body through
     * {@link FramedPcmStreamDecoder} frame-by-frame onto {@code sink} on
     * {@link #streamingExecutor}'s daemon worker, so this method returns
     * without blocking on network I/O.
     *
     * <p>Request failures, timeouts and non-2xx responses surface as
     * {@link StreamingPcmSink#onError(Throwable)} plus a {@code false}
     * completion.</p>
     */
    @Override
    public StreamingTtsSession synthesizeStreaming(TtsRequest request, StreamingPcmSink sink) {
        // A null sink yields a failed session without any sink callback.
        if (request == null || request.text() == null || request.text().isBlank() || sink == null) {
            return StreamingTtsSession.alreadyFailed();
        }
        byte[] body = requestBody(request);
        // Same X-Request-Id correlation id as #synthesize above.
        String correlationId = request.citizen().serialized();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(streamingEndpoint)
                .timeout(timeout)
                .version(HttpClient.Version.HTTP_1_1)
                .header("Content-Type", "application/json")
                .header("X-Request-Id", correlationId)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        if (!apiToken.isBlank()) {
            requestBuilder.header("Authorization", "Bearer " + apiToken);
        }
        HttpRequest httpRequest = requestBuilder.build();
        // Cancel only sets this flag. The reader sees it before the next frame, so a read already
        // blocked waiting for a frame is not interrupted, and the HTTP exchange itself is never
        // aborted.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        CompletableFuture<Boolean> completion = new CompletableFuture<>();

        LOGGER.info("[TTS-LATENCY] corr={} stage=STREAM_HTTP_SEND tMillis={} tNanos={}", correlationId,
                System.currentTimeMillis(), System.nanoTime());
        // Only headers arrive on the client's thread; the body is read on a streamingExecutor
        // worker. Any RuntimeException from readStreamingResponse, the decoder or the sink lands
        // in the exceptionally branch below. There the sink may get onError after chunks, and
        // complete(false) does nothing if the future already completed.
        client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofInputStream())
                .thenAcceptAsync(response -> readStreamingResponse(response, correlationId, sink, cancelled, completion),
                        streamingExecutor)
                .exceptionally(throwable -> {
                    Throwable actual = unwrap(throwable);
                    logFailure(actual, request.citizen());
                    sink.onError(actual);
                    completion.complete(false);
                    return null;
                });

        return new StreamingTtsSession() {
            @Override
            public void cancel() {
                cancelled.set(true);
            }

            @Override
            public CompletableFuture<Boolean> completion() {
                return completion;
            }
        };
    }

    /**
     * Streaming counterpart of {@link #parseResponse}: validates HTTP status up
     * front, then decodes frames one at a time and forwards each to the sink
     * rather than buffering the whole body. {@code cancelled} is checked
     * before reading each frame.
     */
    private void readStreamingResponse(HttpResponse<InputStream> response, String correlationId, StreamingPcmSink sink,
                                       AtomicBoolean cancelled, CompletableFuture<Boolean> completion) {
        LOGGER.info("[TTS-LATENCY] corr={} stage=STREAM_HTTP_HEADERS tMillis={} tNanos={} status={}", correlationId,
                System.currentTimeMillis(), System.nanoTime(), response.statusCode());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            LOGGER.warn("[CosyVoice] streaming {} returned HTTP error status {} for citizen {}",
                    streamingEndpoint, response.statusCode(), correlationId);
            try {
                response.body().close();
            } catch (IOException closeException) {
                LOGGER.debug("[CosyVoice] closing error response body failed for citizen {}: {}",
                        correlationId, closeException.getMessage());
            }
            sink.onError(new IOException("HTTP " + response.statusCode()));
            completion.complete(false);
            return;
        }
        // Used only to log the first-chunk latency once.
        boolean firstChunk = true;
        // try-with-resources closes the body stream on end of stream, cancellation and read errors
        // alike, which releases the connection.
        try (InputStream in = response.body()) {
            while (!cancelled.get()) {
                FramedPcmStreamDecoder.FrameResult frame = FramedPcmStreamDecoder.readFrame(in);
                if (frame.isEndOfStream()) {
                    LOGGER.info("[TTS-LATENCY] corr={} stage=STREAM_EOS tMillis={} tNanos={}", correlationId,
                            System.currentTimeMillis(), System.nanoTime());
                    sink.onComplete();
                    completion.complete(true);
                    return;
                }
                if (firstChunk) {
                    LOGGER.info("[TTS-LATENCY] corr={} stage=STREAM_FIRST_CHUNK_RECEIVED tMillis={} tNanos={}",
                            correlationId, System.currentTimeMillis(), System.nanoTime());
                    firstChunk = false;
                }
                // Each frame is handed to the sink as a short array, in arrival order.
                sink.onChunk(FramedPcmStreamDecoder.toShortArray(frame.payload()));
            }
            // The loop only ends without returning when cancellation was observed, so this is
            // always the cancel path.
            LOGGER.debug("[CosyVoice] streaming cancelled for citizen {}", correlationId);
            sink.onError(new CancellationException("streaming cancelled"));
            completion.complete(false);
        } catch (IOException exception) {
            LOGGER.warn("[CosyVoice] streaming read failed for citizen {}: {}", correlationId, exception.getMessage());
            sink.onError(exception);
            completion.complete(false);
        }
    }

    /**
     * Queries {@code GET /v1/voices} and returns the ids of installed
     * {@code "reference"}-type voices, sorted. A timeout, connection failure,
     * non-2xx status or malformed response is logged and resolves to an empty
     * list instead of failing the future.
     */
    @Override
    public CompletableFuture<List<String>> listReferenceVoices() {
        try {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(voicesEndpoint)
                    .timeout(timeout)
                    .version(HttpClient.Version.HTTP_1_1)
                    .GET();
            if (!apiToken.isBlank()) {
                requestBuilder.header("Authorization", "Bearer " + apiToken);
            }
            HttpRequest httpRequest = requestBuilder.build();
            return client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .thenApply(this::parseVoicesResponse)
                    .exceptionally(throwable -> {
                        logVoicesFailure(unwrap(throwable));
                        return List.of();
                    });
        } catch (RuntimeException exception) {
            logVoicesFailure(exception);
            return CompletableFuture.completedFuture(List.of());
        }
    }

    /** Parses {@code {"voices":[{"id":...,"type":...}, ...]}}, keeping only {@code type=="reference"} ids. Any malformed/unexpected shape degrades to an empty list (never throws), consistent with {@link #parseResponse}'s own malformed-response handling. */
    private List<String> parseVoicesResponse(HttpResponse<String> response) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            LOGGER.warn("[CosyVoice] {} returned HTTP error status {} while listing reference voices",
                    voicesEndpoint, response.statusCode());
            return List.of();
        }
        try {
            // A body that is not a JSON object makes getAsJsonObject throw IllegalStateException,
            // caught below.
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (!json.has("voices") || !json.get("voices").isJsonArray()) {
                LOGGER.warn("[CosyVoice] {} voices response missing a 'voices' array", voicesEndpoint);
                return List.of();
            }
            List<String> ids = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("voices")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject entry = element.getAsJsonObject();
                JsonElement typeElement = entry.get("type");
                if (typeElement == null || !typeElement.isJsonPrimitive()
                        || !"reference".equals(typeElement.getAsString())) {
                    continue;
                }
                JsonElement idElement = entry.get("id");
                if (idElement != null && idElement.isJsonPrimitive()) {
                    // A numeric id is kept as its string form. Duplicate ids are kept.
                    ids.add(idElement.getAsString());
                }
            }
            // Sorted so callers see a deterministic order regardless of the server's response order.
            ids.sort(String::compareTo);
            // Callers get an unmodifiable list.
            return List.copyOf(ids);
        } catch (RuntimeException exception) {
            LOGGER.warn("[CosyVoice] {} returned a malformed voices response: {}", voicesEndpoint, exception.getMessage());
            return List.of();
        }
    }

    private void logVoicesFailure(Throwable cause) {
        if (cause instanceof HttpTimeoutException) {
            LOGGER.warn("[CosyVoice] {} timed out while listing reference voices", voicesEndpoint);
        } else if (cause instanceof IOException) {
            LOGGER.warn("[CosyVoice] {} unreachable while listing reference voices: {}", voicesEndpoint, cause.getMessage());
        } else {
            LOGGER.warn("[CosyVoice] {} failed while listing reference voices: {}", voicesEndpoint, cause == null ? "unknown error" : cause.getMessage());
        }
    }

    /**
     * Triggers {@code POST /v1/voices/reload} so the server reloads its
     * installed voices. Resolves to {@code true} on a 2xx status; timeouts,
     * connection failures and error statuses are logged and resolve to
     * {@code false} instead of failing the future.
     */
    @Override
    public CompletableFuture<Boolean> reloadReferenceVoices() {
        try {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(voicesReloadEndpoint)
                    .timeout(timeout)
                    .version(HttpClient.Version.HTTP_1_1)
                    .POST(HttpRequest.BodyPublishers.noBody());
            if (!apiToken.isBlank()) {
                requestBuilder.header("Authorization", "Bearer " + apiToken);
            }
            HttpRequest httpRequest = requestBuilder.build();
            // The reload response body is discarded; only the status code matters.
            return client.sendAsync(httpRequest, HttpResponse.BodyHandlers.discarding())
                    .thenApply(response -> {
                        boolean ok = response.statusCode() >= 200 && response.statusCode() < 300;
                        if (!ok) {
                            LOGGER.warn("[CosyVoice] {} returned HTTP error status {} while reloading reference voices",
                                    voicesReloadEndpoint, response.statusCode());
                        }
                        return ok;
                    })
                    .exceptionally(throwable -> {
                        logReloadFailure(unwrap(throwable));
                        return false;
                    });
        } catch (RuntimeException exception) {
            logReloadFailure(exception);
            return CompletableFuture.completedFuture(false);
        }
    }

    private void logReloadFailure(Throwable cause) {
        if (cause instanceof HttpTimeoutException) {
            LOGGER.warn("[CosyVoice] {} timed out while reloading reference voices", voicesReloadEndpoint);
        } else if (cause instanceof IOException) {
            LOGGER.warn("[CosyVoice] {} unreachable while reloading reference voices: {}", voicesReloadEndpoint, cause.getMessage());
        } else {
            LOGGER.warn("[CosyVoice] {} failed while reloading reference voices: {}", voicesReloadEndpoint, cause == null ? "unknown error" : cause.getMessage());
        }
    }

    /**
     * Builds the compact JSON request body per the rules documented on this
     * class.
     */
    private byte[] requestBody(TtsRequest request) {
        JsonObject json = new JsonObject();
        json.addProperty("text", request.text());
        VoiceProfile profile = request.voiceProfile();

        String referenceVoice = profile.referenceVoiceId();
        String voice = profile.voiceModelId();

        // Profile ids and settings must be non-null, since isBlank and get are called on them
        // directly.
        if (!referenceVoice.isBlank()) {
            json.addProperty("reference_voice", referenceVoice);
        }

        // Synthetic default model ids are not sent as "voice".
        if (!voice.isBlank() && !VoiceProfile.isSyntheticDefaultVoiceModelId(voice)) {
            json.addProperty("voice", voice);
        }
        // The default voice fills reference_voice only when both ids are unusable. A real voice
        // model id alone suppresses it, and a blank default voice sends neither key.
        if (referenceVoice.isBlank() && (voice.isBlank() || VoiceProfile.isSyntheticDefaultVoiceModelId(voice)) && !defaultVoice.isBlank()) {
            // With neither a reference voice nor a real voice model, the configured default voice is sent as the reference.
            json.addProperty("reference_voice", defaultVoice);
        }

        Optional<String> instruction = instructionFor(request.metadata());
        if (instruction.isPresent()) {
            json.addProperty("instruction", instruction.get());
        } else {
            // No applicable instruction is sent as an explicit JSON null rather than omitted.
            json.add("instruction", JsonNull.INSTANCE);
        }

        String rateSetting = profile.settings().get(VOICE_RATE_SETTING_KEY);
        speedFromRateSetting(rateSetting).ifPresent(speed -> json.addProperty("speed", speed));

        json.addProperty("response_format", "wav");
        // Gson's toString emits compact JSON, encoded as UTF-8 to match the Content-Type.
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Maps a {@link TtsRequest#metadata()} emotion/intensity pair onto an
     * {@code instruction} phrase (e.g. {@code "Speak with a clear, warm,
     * cheerful tone."}), or {@link Optional#empty()} when metadata is
     * {@code null}, has no {@value #METADATA_EMOTION_KEY} value, names an
     * unrecognized emotion, or has a missing, unparseable or non-finite
     * intensity.
     *
     * <p>The emotion name is normalized via {@code trim().toUpperCase(Locale.ROOT)}
     * before lookup; all {@link #EMOTION_DELIVERY} keys are already uppercase,
     * so matching is case-insensitive.</p>
     */
    static Optional<String> instructionFor(Map<String, String> metadata) {
        if (metadata == null) {
            return Optional.empty();
        }
        String rawEmotion = metadata.get(METADATA_EMOTION_KEY);
        if (rawEmotion == null || rawEmotion.isBlank()) {
            return Optional.empty();
        }
        String emotion = rawEmotion.trim().toUpperCase(Locale.ROOT);
        String delivery = EMOTION_DELIVERY.get(emotion);
        if (delivery == null) {
            return Optional.empty();
        }
        String rawIntensity = metadata.get(METADATA_INTENSITY_KEY);
        if (rawIntensity == null || rawIntensity.isBlank()) {
            return Optional.empty();
        }
        double parsedIntensity;
        try {
            // Double.parseDouble accepts "NaN" and "Infinity", which the finiteness check below
            // then rejects.
            parsedIntensity = Double.parseDouble(rawIntensity.trim());
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
        if (!Double.isFinite(parsedIntensity)) {
            return Optional.empty();
        }
        // Out-of-range values are clamped, not rejected. "1.5" becomes 1.0 ("very strong") and
        // "-0.3" becomes 0.0 ("subtle").
        double intensity = Math.clamp(parsedIntensity, 0.0, 1.0);
        // For example, emotion "happy" with intensity "0.6" gives "Speak with a clear, warm,
        // cheerful tone."
        return Optional.of("Speak with a " + intensityBand(intensity) + ", " + delivery + ".");
    }

    /**
     * Buckets a clamped {@code [0, 1]} intensity into a short adjective whose
     * strength tracks the band, so {@link #instructionFor} never puts a raw
     * number into the instruction string.
     */
    private static String intensityBand(double intensity) {
        // Each band includes its lower bound. 0.25 is "gentle", 0.5 is "clear", 0.75 is "strong"
        // and 0.9 is "very strong".
        if (intensity < 0.25) {
            return "subtle";
        }
        if (intensity < 0.5) {
            return "gentle";
        }
        if (intensity < 0.75) {
            return "clear";
        }
        if (intensity < 0.9) {
            return "strong";
        }
        return "very strong";
    }

    /**
     * Converts an integer rate setting into CosyVoice's relative speed ratio
     * (1.0 = normal, each unit of rate adding a tenth), clamped to
     * {@code [0.25, 4.0]}.
     *
     * @return empty when {@code rateSetting} is absent/blank/unparseable, letting
     *         the caller omit the {@code speed} body key entirely
     */
    static Optional<Double> speedFromRateSetting(String rateSetting) {
        if (rateSetting == null || rateSetting.isBlank()) {
            return Optional.empty();
        }
        int rate;
        try {
            // Integer.parseInt accepts a leading sign, such as "+3", but rejects decimals such as
            // "1.5". Decimals therefore omit speed instead of rounding.
            rate = Integer.parseInt(rateSetting.trim());
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
        // Dividing by 10.0 keeps the ratio fractional. Rate 5 gives 1.5, -5 gives 0.5, -8 gives
        // 0.2 (clamped to 0.25), and 40 gives 5.0 (clamped to 4.0). Every rate of 30 or more
        // yields the ceiling.
        double speed = 1.0 + (rate / 10.0);
        return Optional.of(Math.clamp(speed, MIN_SPEED, MAX_SPEED));
    }

    /**
     * Validates status and payload before wrapping bytes in {@link TtsAudio}, strictly rejecting malformed content.
     * Handles both binary WAV bodies and JSON bodies containing Base64-encoded WAV (from {@code output_base64} or
     * {@code audio_base64} keys).
     * Binary WAV payloads are returned in the exact received byte array without any mutation or re-encoding.
     *
     * @param response HTTP response
     * @param citizen  request owner
     * @return parsed audio or empty
     */
    private Optional<TtsAudio> parseResponse(HttpResponse<byte[]> response, CitizenIdentity citizen) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            LOGGER.warn("[CosyVoice] {} returned HTTP error status {} for citizen {}",
                    endpoint, response.statusCode(), citizen.serialized());
            return Optional.empty();
        }
        byte[] body = response.body();
        if (body == null || body.length == 0) {
            LOGGER.warn("[CosyVoice] {} returned an empty response for citizen {}",
                    endpoint, citizen.serialized());
            return Optional.empty();
        }
        String contentType = response.headers().firstValue("Content-Type").orElse("");
        byte[] audio = body;
        // Any Content-Type containing "json", in any case, takes the Base64 path. Everything else
        // is treated as raw WAV bytes.
        if (contentType.toLowerCase(Locale.ROOT).contains("json")) {
            Optional<byte[]> decoded = decodeBase64JsonAudio(body, citizen);
            if (decoded.isEmpty()) {
                return Optional.empty();
            }
            audio = decoded.get();
        }
        // Decoded JSON audio passes the same RIFF/WAVE check as a binary body.
        if (!isValidWav(audio)) {
            LOGGER.warn("[CosyVoice] {} returned a malformed/non-WAV audio response ({} bytes) for citizen {}",
                    endpoint, audio.length, citizen.serialized());
            return Optional.empty();
        }
        LOGGER.info("[CosyVoice] {} synthesis succeeded for citizen {}: {} bytes", endpoint,
                citizen.serialized(), audio.length);
        return Optional.of(new TtsAudio(audio, "wav"));
    }

    /**
     * Extracts Base64-encoded audio from a JSON response body, taken from the
     * {@code output_base64} key or else the {@code audio_base64} key.
     */
    private static Optional<byte[]> decodeBase64JsonAudio(byte[] body, CitizenIdentity citizen) {
        try {
            JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            // When both keys are present, output_base64 wins.
            String key = json.has("output_base64") ? "output_base64"
                    : json.has("audio_base64") ? "audio_base64" : null;
            if (key == null) {
                LOGGER.warn("[CosyVoice] JSON response missing an audio field for citizen {}", citizen.serialized());
                return Optional.empty();
            }
            // A JSON null or a non-primitive value makes getAsString throw, which the catch below
            // turns into an empty result.
            String base64Audio = json.get(key).getAsString();
            if (base64Audio.isBlank()) {
                LOGGER.warn("[CosyVoice] JSON response had a blank audio field for citizen {}", citizen.serialized());
                return Optional.empty();
            }
            // The basic decoder rejects embedded line breaks or other non-alphabet characters with
            // IllegalArgumentException, which is also caught below.
            return Optional.of(Base64.getDecoder().decode(base64Audio));
        } catch (RuntimeException exception) {
            LOGGER.warn("[CosyVoice] malformed JSON response for citizen {}: {}", citizen.serialized(), exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Distinguishes timeout and connection failures from generic errors before logging.
     *
     * @param cause terminal async cause
     * @param citizen request owner
     */
    private void logFailure(Throwable cause, CitizenIdentity citizen) {
        if (cause instanceof HttpTimeoutException) {
            LOGGER.warn("[CosyVoice] {} timed out after {} for citizen {}", endpoint, timeout,
                    citizen.serialized());
        } else if (cause instanceof IOException) {
            LOGGER.warn("[CosyVoice] {} unreachable for citizen {}: {}", endpoint, citizen.serialized(),
                    cause.getMessage());
        } else {
            LOGGER.warn("[CosyVoice] {} request failed for citizen {}: {}", endpoint, citizen.serialized(),
                    cause == null ? "unknown error" : cause.getMessage());
        }
    }

    /**
     * Removes wrapping async completion noise when a cause exists.
     *
     * @param error async error
     * @return underlying cause or input error
     */
    private static Throwable unwrap(Throwable error) {
        // Only one CompletionException layer is removed, and only when it carries a cause.
        return error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
    }

    /**
     * Checks whether a response starts like a RIFF/WAVE body.
     *
     * @param data candidate payload
     * @return whether it passes minimal WAV signature validation
     */
    private static boolean isValidWav(byte[] data) {
        // Only the "RIFF" and "WAVE" tags are checked. The size field in bytes 4 to 7 and the
        // chunks after byte 12 are not inspected.
        return data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'A' && data[10] == 'V' && data[11] == 'E';
    }
}
