/*
 * Transcribes recorded PCM samples by wrapping them in a WAV header and posting them to an HTTP
 * speech-to-text service. transcribe builds the WAV with wav, then picks the body and content type
 * from providerType. The "openai-compatible" and "openai" modes send a multipart body from
 * multipartBytes; any other value sends raw WAV. The response goes asynchronously through
 * parseResponse, which extracts the "text" field. Transport errors and non-2xx, unparsable or
 * blank replies all give an empty Optional.
 */
package com.daltaren.minecoloniesai.voice;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * STT provider that sends WAV audio to a configurable speech-to-text HTTP endpoint.
 * Supports two modes:
 * - raw-wav: sends raw WAV bytes in HTTP body with Content-Type: audio/wav
 * - openai-compatible (and "openai" alias): sends multipart/form-data with the WAV
 *   file plus a {@code model} field (always) and a {@code language} field, which is
 *   omitted when blank
 *
 * Expects a JSON response with a "text" field for the transcript. The optional API token is sent
 * as an Authorization Bearer header when configured.
 */
public final class HttpSpeechToTextProvider implements SpeechToTextProvider {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final URI endpoint;
    private final Duration timeout;
    private final HttpClient client;
    /**
     * Trimmed and lowercased with Locale.ROOT, so " OpenAI " matches "openai"; any unknown value
     * falls into the raw-wav branch.
     */
    private final String providerType;
    private final String model;
    private final String language;
    private final String apiToken;

    /**
     * Defaults to raw-wav mode with no model, no language and no token.
     */
    public HttpSpeechToTextProvider(String endpoint, Duration timeout) {
        this(endpoint, "raw-wav", "", "", timeout);
    }

    public HttpSpeechToTextProvider(String endpoint, String providerType, String model, String language, Duration timeout) {
        this(endpoint, providerType, model, language, timeout, "");
    }

    public HttpSpeechToTextProvider(String endpoint, String providerType, String model, String language, Duration timeout, String apiToken) {
        try {
            this.endpoint = URI.create(endpoint);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("STT endpoint is invalid", exception);
        }
        if (timeout == null || timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("STT timeout must be positive");
        }
        this.timeout = timeout;
        // Null falls back to raw-wav; the blank model and language defaults below mean a multipart
        // body still carries an empty model part.
        this.providerType = providerType == null ? "raw-wav" : providerType.trim().toLowerCase(Locale.ROOT);
        this.model = model == null ? "" : model;
        this.language = language == null ? "" : language;
        this.apiToken = apiToken == null ? "" : apiToken.trim();
        this.client = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    @Override
    public String providerId() {
        return "" + endpoint;
    }

    @Override
    public CompletableFuture<Optional<SpeechToTextResult>> transcribe(SpeechToTextRequest request) {
        if (request == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // The WAV is built before choosing a mode because both modes send it.
        byte[] wav = wav(request.pcmData(), request.sampleRate(), request.channels());
        LOGGER.debug("STT request started for player {} and citizen {}", request.playerId(), request.citizen().serialized());

        HttpRequest.BodyPublisher bodyPublisher;
        String contentType;
        if ("openai-compatible".equals(providerType) || "openai".equals(providerType)) {
            String boundary = "----MineColoniesAI-" + UUID.randomUUID();
            byte[] body = multipartBytes(boundary, wav, model, language);
            LOGGER.debug(
                    "STT multipart request: boundary={}, bodyBytes={}, wavNull={}, wavBytes={}, fileName=speech.wav, fileContentType=audio/wav, model={}, fields={}",
                    boundary,
                    body.length,
                    wav == null,
                    wav.length,
                    model,
                    language != null && !language.isBlank() ? "model,language,file" : "model,file"
            );
            bodyPublisher = HttpRequest.BodyPublishers.ofByteArray(body);
            contentType = "multipart/form-data; boundary=" + boundary;
        } else {
            // In raw mode, model and language are not sent at all.
            bodyPublisher = HttpRequest.BodyPublishers.ofByteArray(wav);
            contentType = "audio/wav";
        }

        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
                .timeout(timeout)
                .version(HttpClient.Version.HTTP_1_1)
                .header("Content-Type", contentType)
                .POST(bodyPublisher);
        if (!this.apiToken.isBlank()) {
            builder.header("Authorization", "Bearer " + this.apiToken);
        }
        HttpRequest httpRequest = builder.build();
        LOGGER.debug("STT HTTP request ready: endpoint={}, contentType={}, contentLength={}", endpoint, contentType, bodyPublisher.contentLength());

        // ofString decodes using the charset from the response Content-Type, or UTF-8 when none is
        // given. Errors are dropped without logging and become an empty result.
        return this.client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpSpeechToTextProvider::parseResponse)
                .exceptionally(ignored -> Optional.empty());
    }

    /**
     * Wraps multipartBytes in a publisher; its reported content length equals the array length.
     */
    static HttpRequest.BodyPublisher multipartBody(String boundary, byte[] wav, String model, String language) {
        return HttpRequest.BodyPublishers.ofByteArray(multipartBytes(boundary, wav, model, language));
    }

    /**
     * Field parts come first (model always, language only when non-blank) and the file part last.
     * The text head and tail are UTF-8 encoded separately and copied around the WAV, so the binary
     * audio never passes through a text encoding. For example, a language of "" produces only
     * model and file parts, and the body length is head + wav + tail.
     */
    static byte[] multipartBytes(String boundary, byte[] wav, String model, String language) {
        StringBuilder prefix = new StringBuilder();
        appendField(prefix, boundary, "model", model);
        if (language != null && !language.isBlank()) {
            appendField(prefix, boundary, "language", language);
        }
        prefix.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\n")
                .append("Content-Type: audio/wav\r\n\r\n");
        byte[] head = prefix.toString().getBytes(StandardCharsets.UTF_8);
        // The leading CRLF ends the file part before the closing delimiter.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        byte[] body = new byte[head.length + wav.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(wav, 0, body, head.length, wav.length);
        System.arraycopy(tail, 0, body, head.length + wav.length, tail.length);
        return body;
    }

    /**
     * A null value is written as an empty part rather than the text "null".
     */
    private static void appendField(StringBuilder result, String boundary, String name, String value) {
        result.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value == null ? "" : value).append("\r\n");
    }

    /**
     * Any 2xx status is accepted. A missing "text" field makes get return null, so getAsString
     * throws NullPointerException, which is caught with the other RuntimeExceptions. A blank
     * transcript also gives an empty result.
     */
    static Optional<SpeechToTextResult> parseResponse(HttpResponse<String> response) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            return Optional.empty();
        }
        try {
            String text = JsonParser.parseString(response.body())
                    .getAsJsonObject()
                    .get("text")
                    .getAsString();
            LOGGER.debug("STT transcript received: {}", text);
            LOGGER.debug("STT result received");
            return text.isBlank() ? Optional.empty() : Optional.of(new SpeechToTextResult(text));
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Writes a 44-byte PCM WAV header in little-endian order, followed by the samples as given.
     * Samples are treated as already interleaved, so samples.length counts values across all
     * channels. At 16000 Hz mono, byteRate is 16000 * 1 * 2 = 32000 and block align is 2; 100
     * samples give dataLength 200, a RIFF size of 236 and a 244-byte array.
     */
    private static byte[] wav(short[] samples, int sampleRate, int channels) {
        int byteRate = sampleRate * channels * Short.BYTES;
        int dataLength = samples.length * Short.BYTES;
        // The RIFF size field holds the file length minus its first 8 bytes: 44 + dataLength - 8 =
        // 36 + dataLength.
        ByteBuffer buffer = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII))
                .putInt(36 + dataLength)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16)
                .putShort((short) 1)
                .putShort((short) channels)
                .putInt(sampleRate)
                .putInt(byteRate)
                .putShort((short) (channels * Short.BYTES))
                .putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII))
                .putInt(dataLength);
        for (short sample : samples) {
            buffer.putShort(sample);
        }
        return buffer.array();
    }
}
