/*
 * Converts a citizen's audio into another voice by posting it, with the voice profile's RVC
 * settings, to an HTTP server and turning the JSON reply back into WAV audio. convert checks the
 * request, builds a multipart body with multipartBytes, sends it asynchronously through the shared
 * HttpClient and hands the response to parseResponse. parseResponse checks the status, decodes the
 * base64 field and requires a RIFF/WAVE header through isValidWav. Failures while building,
 * sending or parsing are logged and yield an empty Optional instead of an exception. All fields
 * are final and set only in the constructor.
 */
package com.daltaren.minecoloniesai.voice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * RVC voice conversion provider that forwards audio to an RVC HTTP server.
 *
 * Sends multipart form-data POST requests to the RVC endpoint with the following fields:
 * - file: WAV audio data
 * - model: RVC model ID
 * - pitch: pitch adjustment
 * - index_rate: index rate
 * - protect: protection level
 * - f0_method: pitch extraction method
 *
 * Expects the RVC server to respond with HTTP 200 and a JSON body whose "output_base64" field
 * holds the converted WAV audio.
 */
public final class HttpRvcProvider implements RvcProvider {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Parsed once in the constructor; its text form also serves as the provider id.
     */
    private final URI endpoint;
    private final Duration timeout;
    /**
     * Built with a connect timeout equal to the per-request timeout and reused for every
     * conversion.
     */
    private final HttpClient client;
    /**
     * Trimmed in the constructor; when blank, no Authorization header is sent.
     */
    private final String apiToken;

    /**
     * Delegates with an empty token, so requests from this instance carry no Authorization header.
     */
    public HttpRvcProvider(String endpoint, Duration timeout) {
        this(endpoint, timeout, "");
    }

    public HttpRvcProvider(String endpoint, Duration timeout, String apiToken) {
        // URI.create throws IllegalArgumentException on a malformed string and
        // NullPointerException on null; both are rewrapped so callers see one exception type, with
        // the cause kept.
        try {
            this.endpoint = URI.create(endpoint);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("RVC endpoint is invalid", exception);
        }
        // Null, zero and negative durations are rejected, so both the connect timeout and the
        // request timeout get a positive value; Duration.ZERO fails here.
        if (timeout == null || timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("RVC timeout must be positive");
        }
        this.timeout = timeout;
        this.apiToken = apiToken == null ? "" : apiToken.trim();
        this.client = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    @Override
    public String providerId() {
        return "" + endpoint;
    }

    @Override
    public CompletableFuture<Optional<TtsAudio>> convert(RvcRequest request) {
        if (request == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        TtsAudio inputAudio = request.inputAudio();
        // Empty audio is treated the same as missing audio, and no request is sent.
        if (inputAudio == null || inputAudio.data().length == 0) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        VoiceProfile voiceProfile = request.voiceProfile();
        String modelId = voiceProfile.effectiveRvcModelId();
        if (modelId.isBlank()) {
            LOGGER.warn("RVC conversion requested but voice profile has no RVC model ID");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        LOGGER.debug("RVC conversion started for citizen {} using model {}", request.citizen().serialized(), modelId);

        // This try covers only the synchronous building of the request; errors from the send
        // itself reach the exceptionally stage below.
        try {
            int pitch = voiceProfile.effectiveRvcPitch();
            double indexRate = voiceProfile.effectiveRvcIndexRate();
            double protect = voiceProfile.effectiveRvcProtect();
            String f0Method = voiceProfile.effectiveRvcF0Method();

            // The random UUID makes it unlikely that the delimiter occurs inside the WAV bytes or
            // a field value, where the server would split the body at the wrong place.
            String boundary = "----MineColoniesAI-RVC-" + UUID.randomUUID();
            byte[] body = multipartBytes(boundary, inputAudio.data(), modelId, pitch, indexRate, protect, f0Method);
            // The version call pins HTTP/1.1 instead of letting the client negotiate HTTP/2.
            HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
                    .timeout(timeout)
                    .version(HttpClient.Version.HTTP_1_1)
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body));
            if (!apiToken.isBlank()) {
                builder.header("Authorization", "Bearer " + apiToken);
            }
            HttpRequest httpRequest = builder.build();

            LOGGER.info("[RVC HTTP] POST {} model={} pitch={} index_rate={} protect={} f0_method={} input bytes={}",
                    endpoint, modelId, pitch, indexRate, protect, f0Method, body.length);
            // The body is read as raw bytes; parseResponse decodes it as UTF-8 itself.
            return client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofByteArray())
                    .thenApply(response -> {
                        LOGGER.info("[RVC HTTP] status={} response bytes={}", response.statusCode(), response.body().length);
                        return parseResponse(response, request.citizen());
                    })
                    .exceptionally(error -> {
                        LOGGER.error("[RVC HTTP] conversion failed for citizen {} with model {}", request.citizen().serialized(), modelId, error);
                        return Optional.empty();
                    });
        } catch (RuntimeException exception) {
            LOGGER.warn("RVC conversion failed for citizen {}: {}", request.citizen().serialized(), exception.getMessage());
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    /**
     * Writes six parts in a fixed order (file, model, pitch, index_rate, protect, f0_method). Each
     * part starts with "--boundary" and CRLF, then headers, a blank line, the value and CRLF.
     * Numbers use String.valueOf, so an index rate of 0.75 is sent as "0.75" and 1.0 as "1.0". The
     * extra 1024 bytes of initial capacity leave room for the headers and values beyond the WAV
     * itself.
     */
    private static byte[] multipartBytes(String boundary, byte[] wav, String model, int pitch, double indexRate, double protect, String f0Method) {
        var bytes = new ByteArrayOutputStream(wav.length + 1024);
        bytes.writeBytes(String.format("--%s\r\n", boundary).getBytes());
        bytes.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n".getBytes());
        bytes.writeBytes("Content-Type: audio/wav\r\n\r\n".getBytes());
        bytes.writeBytes(wav);
        // Ends the file part; the next delimiter has to begin on its own line.
        bytes.writeBytes("\r\n".getBytes());
        bytes.writeBytes(String.format("--%s\r\n", boundary).getBytes());
        bytes.writeBytes("Content-Disposition: form-data; name=\"model\"\r\n\r\n".getBytes());
        bytes.writeBytes(model.getBytes());
        bytes.writeBytes("\r\n".getBytes());
        bytes.writeBytes(String.format("--%s\r\n", boundary).getBytes());
        bytes.writeBytes("Content-Disposition: form-data; name=\"pitch\"\r\n\r\n".getBytes());
        bytes.writeBytes(String.valueOf(pitch).getBytes());
        bytes.writeBytes("\r\n".getBytes());
        bytes.writeBytes(String.format("--%s\r\n", boundary).getBytes());
        bytes.writeBytes("Content-Disposition: form-data; name=\"index_rate\"\r\n\r\n".getBytes());
        bytes.writeBytes(String.valueOf(indexRate).getBytes());
        bytes.writeBytes("\r\n".getBytes());
        bytes.writeBytes(String.format("--%s\r\n", boundary).getBytes());
        bytes.writeBytes("Content-Disposition: form-data; name=\"protect\"\r\n\r\n".getBytes());
        bytes.writeBytes(String.valueOf(protect).getBytes());
        bytes.writeBytes("\r\n".getBytes());
        bytes.writeBytes(String.format("--%s\r\n", boundary).getBytes());
        bytes.writeBytes("Content-Disposition: form-data; name=\"f0_method\"\r\n\r\n".getBytes());
        bytes.writeBytes(f0Method.getBytes());
        bytes.writeBytes("\r\n".getBytes());
        // The trailing two dashes after the boundary mark the end of the whole body.
        bytes.writeBytes(String.format("--%s--\r\n", boundary).getBytes());
        return bytes.toByteArray();
    }

    private static Optional<TtsAudio> parseResponse(HttpResponse<byte[]> response, CitizenIdentity citizen) {
        if (response == null) {
            LOGGER.warn("RVC response was null for citizen {}", citizen.serialized());
            return Optional.empty();
        }

        int statusCode = response.statusCode();
        // Only exactly 200 counts as success; any other status, including other 2xx codes, is
        // logged with its body and gives no audio.
        if (statusCode != 200) {
            try {
                // The charset-name String constructor declares UnsupportedEncodingException, and a
                // null body throws here; the catch falls back to logging the status alone.
                String body = new String(response.body(), "UTF-8");
                LOGGER.warn("RVC returned HTTP {}: {}", statusCode, body);
            } catch (Exception ignored) {
                LOGGER.warn("RVC returned HTTP {}", statusCode);
            }
            return Optional.empty();
        }

        byte[] body = response.body();
        if (body == null || body.length == 0) {
            LOGGER.warn("RVC returned empty response for citizen {}", citizen.serialized());
            return Optional.empty();
        }

        try {
            // getAsJsonObject throws when the top-level JSON is not an object; the generic catch
            // below turns that into an empty result.
            JsonObject json = JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject();

            if (!json.has("output_base64")) {
                LOGGER.warn("RVC response missing output_base64 field for citizen {}", citizen.serialized());
                return Optional.empty();
            }

            // getAsString throws on a JSON object, array or null value; that exception is caught
            // below as well.
            String base64Audio = json.get("output_base64").getAsString();
            if (base64Audio.isBlank()) {
                LOGGER.warn("RVC returned empty output_base64 for citizen {}", citizen.serialized());
                return Optional.empty();
            }

            // The basic decoder rejects characters outside the standard base64 alphabet, including
            // line breaks, by throwing IllegalArgumentException.
            byte[] audioData = Base64.getDecoder().decode(base64Audio);

            if (audioData.length < 12 || !isValidWav(audioData)) {
                LOGGER.warn("RVC returned invalid WAV data for citizen {}", citizen.serialized());
                return Optional.empty();
            }

            LOGGER.debug("RVC conversion succeeded for citizen {}: {} bytes", citizen.serialized(), audioData.length);
            return Optional.of(new TtsAudio(audioData, "wav"));
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("RVC response base64 decode failed for citizen {}: {}", citizen.serialized(), exception.getMessage());
            return Optional.empty();
        } catch (Exception exception) {
            LOGGER.warn("RVC response parsing failed for citizen {}: {}", citizen.serialized(), exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Checks only "RIFF" at bytes 0-3 and "WAVE" at bytes 8-11. The chunk size at bytes 4-7 and
     * the fmt and data chunks are not inspected. The char literals widen to int, so each byte is
     * compared with the ASCII code of its letter.
     */
    private static boolean isValidWav(byte[] data) {
        if (data.length < 12) {
            return false;
        }
        // Check RIFF header
        if (data[0] != 'R' || data[1] != 'I' || data[2] != 'F' || data[3] != 'F') {
            return false;
        }
        // Check WAVE identifier
        return data[8] == 'W' && data[9] == 'A' && data[10] == 'V' && data[11] == 'E';
    }
}
