/*
 * Turns a citizen's text into WAV audio by POSTing JSON to a configured HTTP endpoint. synthesize
 * builds the body with requestBody and sends it asynchronously; parseResponse then checks the
 * status and the body, unwraps a base64 JSON reply if there is one, and checks the WAVE header.
 * Failures, whether blank input, a request that cannot be built, a network error, a bad status or
 * a malformed payload, are logged and become an empty Optional instead of an exceptionally
 * completed future. The endpoint, timeout, token, model and client are fixed at construction and
 * shared by all requests.
 */
package com.daltaren.minecoloniesai.voice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;

public final class HttpTtsProvider implements TtsProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key in the voice profile's settings map whose value requestBody turns into the speed field.
     * It is package-visible so callers can write the same key.
     */
    static final String VOICE_RATE_SETTING_KEY = "rate";
    /**
     * Bounds for the speed value that speedFromRateSetting clamps to.
     */
    private static final double MIN_SPEED = 0.25D;
    private static final double MAX_SPEED = 4D;

    private final URI endpoint;
    private final Duration timeout;
    private final HttpClient client;
    private final String apiToken;
    private final String model;

    /**
     * A blank token means no Authorization header is sent, and a blank model means no model field
     * is sent.
     */
    public HttpTtsProvider(String endpoint, Duration timeout) {
        this(endpoint, timeout, "", "");
    }

    public HttpTtsProvider(String endpoint, Duration timeout, String apiToken) {
        this(endpoint, timeout, apiToken, "");
    }

    /**
     * A null endpoint fails inside URI.create with a RuntimeException and is rewrapped like a
     * malformed URI. Null token and model become empty strings and are trimmed, so whitespace-only
     * values count as absent.
     */
    public HttpTtsProvider(String endpoint, Duration timeout, String apiToken, String model) {
        try {
            this.endpoint = URI.create(endpoint);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("TTS endpoint is invalid", exception);
        }
        if (timeout == null || timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("TTS timeout must be positive");
        }
        this.timeout = timeout;
        this.apiToken = apiToken == null ? "" : apiToken.trim();
        this.model = model == null ? "" : model.trim();
        // One client is reused for every request, and the same timeout bounds both connecting and
        // each request.
        this.client = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    @Override
    public String providerId() {
        // The endpoint is part of the id, so providers for different URLs report different ids.
        return "http-tts:" + endpoint;
    }

    @Override
    public CompletableFuture<Optional<TtsAudio>> synthesize(TtsRequest request) {
        // Blank text returns at once without a network call.
        if (request == null || request.text() == null || request.text().isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        try {
            byte[] body = requestBody(request);
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(endpoint)
                    .timeout(timeout)
                    // Always use HTTP/1.1 for the TTS endpoint.
                    .version(HttpClient.Version.HTTP_1_1)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body));
            if (!apiToken.isBlank()) {
                requestBuilder.header("Authorization", "Bearer " + apiToken);
            }
            HttpRequest httpRequest = requestBuilder.build();
            LOGGER.debug("[TTS HTTP] POST {} for citizen {}: {} characters (token {})", endpoint,
                    request.citizen().serialized(), request.text().length(),
                    apiToken.isBlank() ? "not sent" : "sent");
            // The exceptionally stage also catches anything thrown inside parseResponse. Async
            // errors arrive wrapped in CompletionException, so unwrap exposes the real cause,
            // which logFailure needs to tell a timeout from an I/O failure.
            return client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofByteArray())
                    .thenApply(response -> parseResponse(response, request.citizen()))
                    .exceptionally(error -> {
                        logFailure(unwrap(error), request.citizen());
                        return Optional.empty();
                    });
        } catch (RuntimeException exception) {
            // Building the request (an endpoint without an http scheme) or sendAsync may also
            // fail synchronously.
            logFailure(exception, request.citizen());
            // A failure before sending is reported the same way as an async failure: a completed
            // future holding an empty Optional.
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    /**
     * Produces UTF-8 JSON with input and response_format always set, and model, voice and speed
     * only when they have values.
     */
    private byte[] requestBody(TtsRequest request) {
        JsonObject json = new JsonObject();
        if (!model.isBlank()) {
            json.addProperty("model", model);
        }
        json.addProperty("input", request.text());
        String voice = request.voiceProfile().voiceModelId();
        // Blank voice ids and the profile's synthetic default id are left out, so the request
        // names no voice.
        if (!voice.isBlank() && !VoiceProfile.isSyntheticDefaultVoiceModelId(voice)) {
            json.addProperty("voice", voice);
        }
        // Translate the voice profile's "rate" setting into the `speed` field.
        String rateSetting = request.voiceProfile().settings().get(VOICE_RATE_SETTING_KEY);
        speedFromRateSetting(rateSetting)
                .ifPresent(speed -> json.addProperty("speed", speed));
        // WAV is always requested because parseResponse accepts only audio with a RIFF/WAVE
        // header.
        json.addProperty("response_format", "wav");
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Maps a voice profile's {@code rate} setting into a {@code speed}
     * multiplier: {@code clamp(1 + rate / 10.0, 0.25, 4.0)} (rate 0 -> 1.0).
     */
    static Optional<Double> speedFromRateSetting(String rateSetting) {
        // A missing or blank setting adds no speed field at all.
        if (rateSetting == null || rateSetting.isBlank()) {
            return Optional.empty();
        }
        try {
            // Uses double division. Rate 5 gives 1.5, rate -10 gives 0.0 and is clamped to 0.25,
            // rate 50 gives 6.0 and is clamped to 4.0. A value that is not an integer, such as
            // "1.5", or one that overflows int leads to an empty Optional.
            int rate = Integer.parseInt(rateSetting.trim());
            return Optional.of(Math.clamp(1D + rate / 10D, MIN_SPEED, MAX_SPEED));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    private Optional<TtsAudio> parseResponse(HttpResponse<byte[]> response, CitizenIdentity citizen) {
        int status = response.statusCode();
        // Any status outside 2xx is rejected, including redirects that were not followed.
        if (status < 200 || status >= 300) {
            LOGGER.warn("[TTS HTTP] {} returned HTTP error status {} for citizen {}", endpoint, status,
                    citizen.serialized());
            return Optional.empty();
        }
        byte[] body = response.body();
        if (body == null || body.length == 0) {
            LOGGER.warn("[TTS HTTP] {} returned an empty response for citizen {}", endpoint, citizen.serialized());
            return Optional.empty();
        }
        // A Content-Type that contains "json" in any case means the audio is wrapped as base64 in
        // JSON. Any other type, or no header, treats the body as raw audio.
        String contentType = response.headers().firstValue("Content-Type").orElse("");
        byte[] audio = body;
        if (contentType.toLowerCase(Locale.ROOT).contains("json")) {
            Optional<byte[]> decoded = decodeBase64JsonAudio(body, citizen);
            if (decoded.isEmpty()) {
                return Optional.empty();
            }
            audio = decoded.get();
        }
        // The check runs after decoding, so both raw and JSON-wrapped replies must carry a
        // RIFF/WAVE header.
        if (!isValidWav(audio)) {
            LOGGER.warn("[TTS HTTP] {} returned a malformed/non-WAV audio response ({} bytes) for citizen {}",
                    endpoint, audio.length, citizen.serialized());
            return Optional.empty();
        }
        LOGGER.info("[TTS HTTP] {} synthesis succeeded for citizen {}: {} bytes", endpoint, citizen.serialized(),
                audio.length);
        return Optional.of(new TtsAudio(audio, "wav"));
    }

    /**
     * output_base64 wins when both fields are present. A body that is not a JSON object, a field
     * that is not a string, or invalid base64 all throw RuntimeExceptions that are caught here,
     * logged as malformed JSON, and turned into an empty Optional.
     */
    private static Optional<byte[]> decodeBase64JsonAudio(byte[] body, CitizenIdentity citizen) {
        try {
            JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            // Accept either `output_base64` or `audio_base64` as the audio field.
            final String key;
            if (json.has("output_base64")) {
                key = "output_base64";
            } else if (json.has("audio_base64")) {
                key = "audio_base64";
            } else {
                key = null;
            }
            if (key == null) {
                LOGGER.warn("[TTS HTTP] JSON response missing an audio field for citizen {}", citizen.serialized());
                return Optional.empty();
            }
            String base64Audio = json.get(key).getAsString();
            if (base64Audio.isBlank()) {
                LOGGER.warn("[TTS HTTP] JSON response had a blank audio field for citizen {}", citizen.serialized());
                return Optional.empty();
            }
            return Optional.of(Base64.getDecoder().decode(base64Audio));
        } catch (RuntimeException exception) {
            LOGGER.warn("[TTS HTTP] malformed JSON response for citizen {}: {}", citizen.serialized(),
                    exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * HttpTimeoutException is a subclass of IOException, so it has to be tested first, or timeouts
     * would be logged as unreachable.
     */
    private void logFailure(Throwable cause, CitizenIdentity citizen) {
        if (cause instanceof HttpTimeoutException) {
            LOGGER.warn("[TTS HTTP] {} timed out after {} for citizen {}", endpoint, timeout, citizen.serialized());
        } else if (cause instanceof IOException) {
            LOGGER.warn("[TTS HTTP] {} unreachable for citizen {}: {}", endpoint, citizen.serialized(), cause.getMessage());
        } else {
            LOGGER.warn("[TTS HTTP] {} request failed for citizen {}: {}", endpoint, citizen.serialized(),
                    cause == null ? "unknown error" : cause.getMessage());
        }
    }

    /**
     * Removes only one CompletionException layer, and only when it has a cause.
     */
    private static Throwable unwrap(Throwable error) {
        return error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
    }

    /**
     * Checks only "RIFF" at bytes 0 to 3 and "WAVE" at bytes 8 to 11. The chunk size in bytes 4 to
     * 7 is not read.
     */
    private static boolean isValidWav(byte[] data) {
        return data.length >= 12
                && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'A' && data[10] == 'V' && data[11] == 'E';
    }
}
