package com.daltaren.minecoloniesai.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;
import com.daltaren.minecoloniesai.intention.CitizenIntentionType;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Gemini cloud implementation of {@link CitizenAIProvider} and {@link IntentionModelClient}.
 *
 * <p><b>Availability / cooldown policy.</b> A non-200 response or a network failure starts a
 * {@value #COOLDOWN_MILLIS}ms cooldown for the model that failed. While the primary model is cooling
 * down, dialogue is sent to the optional fallback model; intention requests only use the primary
 * model. Each model re-enables itself automatically once its cooldown elapses.
 *
 * <p>The model is read from the server config and defaults to {@code gemini-3.5-flash-lite}.
 */
public final class GeminiCitizenAIProvider implements CitizenAIProvider, IntentionModelClient {
    /**
     * Log messages carry the model name and HTTP status, and bodies only in summarized form; the
     * API key is sent only as a header and never logged here.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GeminiCitizenAIProvider.class);

    private static final String DEFAULT_ENDPOINT = "https://generativelanguage.googleapis.com/v1beta";
    private static final String DEFAULT_MODEL = "gemini-3.5-flash-lite";
    /**
     * This bounds only connection setup; the whole exchange is bounded separately by
     * requestTimeout.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    /** How long to skip calls to a model after a non-200 response or network failure. */
    private static final long COOLDOWN_MILLIS = 30_000L;

    /** Upper bound on a structured intention reply before it is handed to the caller. */
    private static final int MAX_INTENTION_REPLY_CHARS = 800;

    /** Upper bound on a non-200 error body included in the WARN log; longer bodies are truncated. */
    private static final int MAX_ERROR_BODY_CHARS = 2000;

    /**
     * Enforces the prompt's "one or two sentences" rule after generation, so a model that writes
     * more is cut at the second sentence end.
     */
    private static final int MAX_DIALOGUE_SENTENCES = 2;
    /** Output-token cap for dialogue requests; intention requests allow 256. */
    private static final int DIALOGUE_MAX_OUTPUT_TOKENS = 128;

    /** Synthetic status used when a request fails before Gemini produces an HTTP response. */
    private static final int STATUS_TRANSPORT_FAILURE = -1;

    /**
     * Stored without trailing slashes so that appending "/models/..." in execute yields exactly
     * one separator.
     */
    private final String endpoint;
    private final String apiKey;
    /** The single configured model — both the dialogue and intention tasks share it. */
    private final String model;
    /** Optional fallback model (empty = none); tried only when {@link #model} fails. */
    private final String fallbackModel;
    private final Duration requestTimeout;
    private final HttpClient http;

    /**
     * Epoch-millis instant before which calls to the primary model are skipped — the failure
     * cooldown. Set to {@code now + COOLDOWN_MILLIS} on any non-200 or network failure of the
     * primary model; a successful request never sets it.
     */
    private volatile long unavailableUntilMillis;
    /**
     * Independent cooldown for the (optional) fallback model. A failure here never sets
     * {@link #unavailableUntilMillis}, and a failure of the primary never sets this one.
     */
    private volatile long fallbackUnavailableUntilMillis;

    /** Build a provider from the server config, read at construction time. */
    public GeminiCitizenAIProvider() {
        // Each reader falls back to its default when the config throws IllegalStateException, so
        // this constructor never fails on an unreadable config.
        this(readEndpoint(), readApiKey(), readModel(), readFallbackModel(), readTimeout());
    }

    GeminiCitizenAIProvider(String endpoint, String apiKey, String model, Duration requestTimeout) {
        // An empty fallback means no fallback model is configured.
        this(endpoint, apiKey, model, "", requestTimeout);
    }

    GeminiCitizenAIProvider(String endpoint, String apiKey, String model, String fallbackModel, Duration requestTimeout) {
        this.endpoint = normalizeEndpoint(endpoint);
        // A null or blank key leaves the provider permanently unavailable for both dialogue and
        // intentions.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.model = model == null || model.isBlank() ? DEFAULT_MODEL : model.trim();
        // Fallback only when set and different from the primary.
        final String trimmedFallback = fallbackModel == null ? "" : fallbackModel.trim();
        // A fallback equal to the primary is dropped. Otherwise markUnavailable, which checks the
        // fallback name first, would put primary failures on the fallback clock, and the primary
        // would never cool down.
        this.fallbackModel = trimmedFallback.isBlank() || trimmedFallback.equals(this.model) ? "" : trimmedFallback;
        this.requestTimeout = Objects.requireNonNull(requestTimeout, "request timeout is required");
        // One client is shared by every request this provider makes.
        this.http = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    }

    @Override
    public String providerName() {
        // Includes the resolved model, so a blank configured model reports the default name.
        return "gemini:" + this.model;
    }

    /** Whether a distinct fallback model is configured. */
    private boolean hasFallbackModel() {
        return !this.fallbackModel.isEmpty();
    }

    /** True when the primary model itself is callable (configured and not cooling down). */
    private boolean primaryModelAvailable() {
        // Intention requests use this check, which ignores the fallback model entirely.
        return !this.apiKey.isBlank() && System.currentTimeMillis() >= this.unavailableUntilMillis;
    }

    @Override
    public boolean isAvailable() {
        if (this.apiKey.isBlank()) {
            return false;
        }
        // One clock read is used for both comparisons, so the two cooldowns are judged at the same
        // instant.
        final long now = System.currentTimeMillis();
        // Available if the primary is up; otherwise a configured fallback that is not cooling down
        // can still carry dialogue.
        return now >= this.unavailableUntilMillis
                || (hasFallbackModel() && now >= this.fallbackUnavailableUntilMillis);
    }

    @Override
    public Optional<CitizenAIResponse> generateResponse(CitizenAIContext context) {
        Objects.requireNonNull(context, "context is required");
        // When unavailable, no network call is made and the caller gets an empty result.
        if (!isAvailable()) {
            return Optional.empty();
        }
        final String systemPrompt = buildSystemPrompt(context);
        final String userPrompt = buildUserPrompt(context);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Gemini {} prompt size: system={} chars, user={} chars, combined={} chars",
                    this.model, systemPrompt.length(), userPrompt.length(),
                    systemPrompt.length() + userPrompt.length());
        }

        Optional<GenerationResult> generation;
        // The clock is read again here; primary cooldown decides the route, while isAvailable only
        // decided whether to try at all.
        if (System.currentTimeMillis() >= this.unavailableUntilMillis) {
            // Primary is up — try it first.
            final ExecuteOutcome primaryOutcome = executeDialogue(this.model, systemPrompt, userPrompt);
            // A 200 with no text neither starts a cooldown nor qualifies for fallback, because 200
            // is not an eligible status.
            generation = primaryOutcome.generation();
            // Retry with the fallback ONLY when the failure means the model itself is unavailable
            // (unknown model → 404, quota/rate-limit → 429, overloaded → 503).
            if (!hasUsableText(generation) && hasFallbackModel()
                    && isModelFallbackEligible(primaryOutcome.statusCode())
                    && System.currentTimeMillis() >= this.fallbackUnavailableUntilMillis) {
                LOGGER.info("Gemini primary model '{}' failed with {}; trying fallback model '{}'.",
                        this.model, describeStatus(primaryOutcome.statusCode()), this.fallbackModel);
                // A transport failure (-1) is not retried here, but it has already started the
                // primary cooldown, so the next call goes to the fallback.
                generation = tryFallbackModel(systemPrompt, userPrompt);
            }
        } else if (hasFallbackModel()) {
            // Primary is cooling down and a fallback is configured, so go straight to it.
            LOGGER.info("Gemini primary model '{}' is cooling down; trying fallback model '{}'.",
                    this.model, this.fallbackModel);
            generation = tryFallbackModel(systemPrompt, userPrompt);
        } else {
            return Optional.empty();
        }

        // limitToCompleteSentences runs cleanReply again itself. A reply that is blank after
        // cleaning yields empty rather than an empty response.
        return generation.flatMap(GenerationResult::text)
                .map(GeminiCitizenAIProvider::cleanReply)
                .map(reply -> limitToCompleteSentences(reply, MAX_DIALOGUE_SENTENCES))
                .filter(reply -> !reply.isBlank())
                .map(CitizenAIResponse::textOnly);
    }

    /** Runs a dialogue generation on the fallback model (caller checks availability). */
    private Optional<GenerationResult> tryFallbackModel(String systemPrompt, String userPrompt) {
        final ExecuteOutcome fallbackOutcome = executeDialogue(this.fallbackModel, systemPrompt, userPrompt);
        // Logs only on success; an empty generation is still returned so the caller sees the
        // failure.
        if (hasUsableText(fallbackOutcome.generation())) {
            LOGGER.info("Gemini fallback model '{}' generated the response.", this.fallbackModel);
        }
        return fallbackOutcome.generation();
    }

    /**
     * Runs one dialogue generation. If the reply was cut off by the output-token limit, retries once
     * with an explicit "be brief" instruction appended to the system prompt.
     */
    private ExecuteOutcome executeDialogue(String modelName, String systemPrompt, String userPrompt) {
        // Only a 200 with finishReason MAX_TOKENS triggers the retry; HTTP or transport failures
        // return at once.
        final ExecuteOutcome first = execute(buildGenerateContentRequest(systemPrompt, userPrompt, false), modelName);
        if (first.generation().isPresent() && first.generation().get().hitOutputLimit()) {
            LOGGER.debug("Gemini {} hit the dialogue output limit; retrying with a shorter response.", modelName);
            final String briefPrompt = systemPrompt
                    + "\nIMPORTANT: Your previous response was too long. Reply with exactly ONE"
                    + " short, complete sentence. Finish the thought fully before stopping.";
            // At most one retry, and its outcome fully replaces the first: if the retry fails, the
            // truncated first text is discarded.
            return execute(buildGenerateContentRequest(briefPrompt, userPrompt, false), modelName);
        }
        return first;
    }

    /** True when a parsed {@link GenerationResult} carries non-blank usable text. */
    private static boolean hasUsableText(Optional<GenerationResult> generation) {
        return generation.flatMap(GenerationResult::text).filter(text -> !text.isBlank()).isPresent();
    }

    /**
     * Whether a failed call's HTTP status warrants retrying on the fallback model: 404 (unknown
     * model), 429 (quota/rate-limit) and 503 (overloaded). Other statuses and transport failures
     * are not retried on the fallback.
     */
    private static boolean isModelFallbackEligible(int statusCode) {
        // A 400 or 500, for example, is not retried on the fallback even though it still starts
        // the primary cooldown.
        return statusCode == 429 || statusCode == 503 || statusCode == 404;
    }

    /** Human-readable form of an {@link ExecuteOutcome} status for the fallback log line. */
    private static String describeStatus(int statusCode) {
        return statusCode == STATUS_TRANSPORT_FAILURE ? "a network/transport failure" : "HTTP " + statusCode;
    }

    @Override
    public Optional<String> requestIntention(CitizenAIContext context) {
        Objects.requireNonNull(context, "context is required");
        // Intentions require unified context and go only to the primary model; there is no
        // fallback and no truncation retry.
        if (!context.hasUnifiedContext() || !primaryModelAvailable()) {
            return Optional.empty();
        }
        final String body = buildGenerateContentRequest(
                buildIntentionSystemPrompt(), buildIntentionUserPrompt(context), true);
        // The 800-char cut happens before the trim, so leading whitespace counts toward the limit.
        return execute(body, this.model).generation()
                .flatMap(GenerationResult::text)
                .map(text -> text.length() > MAX_INTENTION_REPLY_CHARS
                        ? text.substring(0, MAX_INTENTION_REPLY_CHARS) : text)
                .map(String::trim)
                .filter(text -> !text.isBlank());
    }

    // ---------------------------------------------------------------------------------------
    // Prompt construction
    // ---------------------------------------------------------------------------------------

    String buildSystemPrompt(CitizenAIContext context) {
        return "You are the autonomous mind of one Minecraft MineColonies citizen. "
                + "Respond as the citizen, not as an assistant. Use the grounded world "
                + "state, personality, memories, relationships, needs, goals, emotions, "
                + "job and conversation history to decide what the citizen would "
                + "realistically say. Resolve conflicting goals using the citizen's "
                + "personality and current circumstances. Do not blindly obey a player "
                + "when doing so would contradict the citizen's established personality, "
                + "safety, knowledge or relationships. Never invent Minecraft world facts.\n\n"
                + "ADDRESSING RULE: if this is a player interaction, the current player is "
                + "the person directly speaking to the citizen. Use the exact player name "
                + "supplied as Current player when addressing them. Current player is the "
                + "player's chosen preferred name, not necessarily their Minecraft username. "
                + "Never substitute the Minecraft username when a preferred name is available. "
                + "Never say 'Player' when a current player name is available, and never "
                + "substitute another nearby player's name. Other players are separate people. "
                + "If this is citizen-to-citizen dialogue, address the current addressee by "
                + "the exact supplied name.\n\n"
                + "DIALOGUE STYLE: Return only the citizen's spoken reply. Keep every reply "
                + "to one or two complete sentences. Prefer one sentence when it naturally "
                + "answers the message. Never stop mid-sentence, never trail off, and never "
                + "exceed two sentences. Do not use labels, JSON, markdown, stage directions, "
                + "action plans, analysis, or explanation. "
                + "Adult citizens may engage in romance, flirting, teasing, innuendo, and "
                + "suggestive relationship/bedroom conversation when it fits their "
                + "personality and the conversation. Keep sexual content non-graphic and do "
                + "not turn it into explicit sexual descriptions.";
    }

    String buildUserPrompt(CitizenAIContext context) {
        // 6000 is only an initial capacity; the builder grows as needed.
        final StringBuilder prompt = new StringBuilder(6000);
        prompt.append("=== CITIZEN ===\n");
        prompt.append("Name: ").append(oneLine(context.citizenName())).append('\n');
        prompt.append("Colony: ").append(oneLine(context.colonyName())).append('\n');
        prompt.append("Job: ").append(oneLine(context.job())).append('\n');
        prompt.append("Personality: ").append(oneLine(context.personality().toString())).append('\n');
        prompt.append("Emotional state: ").append(oneLine(context.emotionalState())).append('\n');
        prompt.append("Personal goals: ").append(oneLine(context.personalGoals())).append('\n');
        // Relationship summary and memories are inlined only without unified context; with it,
        // this block leaves them out.
        if (!context.hasUnifiedContext()) {
            prompt.append("Relationship summary: ").append(oneLine(context.relationshipSummary())).append('\n');
            prompt.append("Memories:\n");
            context.memories().forEach(memory -> prompt.append("- ")
                    .append(oneLine(OllamaCitizenAIProvider.truncate(memory.text(), 280))).append('\n'));
        }

        prompt.append("\n=== CURRENT INTERACTION ===\n");
        // A player, when named, takes precedence over a citizen addressee, and only one of the two
        // lines is written. These accessors are called with isBlank directly, so they must return
        // non-null.
        if (!context.playerName().isBlank()) {
            prompt.append("Current player: ").append(oneLine(context.playerName())).append('\n');
            // The UUID is appended as is, without oneLine, and prints "unknown" when null.
            prompt.append("Current player UUID: ")
                    .append(context.playerId() == null ? "unknown" : context.playerId()).append('\n');
        } else if (!context.addresseeName().isBlank()) {
            prompt.append("Current addressee: ").append(oneLine(context.addresseeName())).append('\n');
        }
        prompt.append("Message: ").append(oneLine(context.currentMessage())).append('\n');
        if (!context.sceneDescription().isBlank()) {
            prompt.append("Scene: ").append(oneLine(context.sceneDescription())).append('\n');
        }
        if (!context.actionResult().isBlank()) {
            prompt.append("Previous action result: ").append(oneLine(context.actionResult())).append('\n');
        }
        prompt.append("Conversation history:\n");
        context.conversationHistory().forEach(entry -> prompt.append("- ").append(oneLine(entry)).append('\n'));

        prompt.append("\n=== GROUNDED WORLD STATE ===\n");
        if (context.hasUnifiedContext()) {
            prompt.append(GroundedContextRenderer.render(context, false));
        } else {
            prompt.append("No unified world snapshot is available. Do not invent missing facts.\n");
        }
        return prompt.toString();
    }

    String buildIntentionSystemPrompt() {
        return "You are the intention module for one autonomous Minecraft MineColonies "
                + "citizen. Use only the grounded world state and context supplied by the "
                + "application. Choose exactly one intention from the allowed vocabulary "
                + "in the user message. Return ONLY a minified JSON object with the keys "
                + "intention, target, and priority. intention is mandatory; target may be "
                + "an empty string; priority is an integer 0-100. Do not invent intentions. "
                + "If no allowed intention fits, use IDLE. This is only a proposal; "
                + "Minecraft validation/execution happens outside the model.";
    }

    String buildIntentionUserPrompt(CitizenAIContext context) {
        // Starts from the full dialogue user prompt, so intentions see the same grounded context
        // as dialogue.
        final StringBuilder prompt = new StringBuilder(buildUserPrompt(context));
        prompt.append("\n=== ALLOWED INTENTIONS ===\n[");
        boolean first = true;
        // Every CitizenIntentionType constant is offered in declaration order, so adding a
        // constant exposes it to the model with no change here.
        for (CitizenIntentionType type : CitizenIntentionType.values()) {
            if (!first) {
                prompt.append(", ");
            }
            prompt.append(type.name());
            first = false;
        }
        prompt.append("]\nReturn exactly: {\"intention\":\"VALUE\",\"target\":\"\",\"priority\":50}\n");
        return prompt.toString();
    }

    /**
     * Test hook: it skips the availability check but still starts a cooldown on failure.
     */
    Optional<String> executeForTest(String body) {
        return execute(body, this.model).generation().flatMap(GenerationResult::text);
    }

    // ---------------------------------------------------------------------------------------
    // Request building and execution
    // ---------------------------------------------------------------------------------------

    /**
     * Builds a Gemini {@code generateContent} request body. The system and user prompts are
     * combined into a single user turn. Structured (intention) requests ask for a JSON response.
     */
    String buildGenerateContentRequest(String systemPrompt, String userPrompt, boolean structuredJson) {
        final JsonObject body = new JsonObject();
        final JsonArray contents = new JsonArray();
        final JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        final JsonArray parts = new JsonArray();
        final JsonObject part = new JsonObject();
        // The system prompt is not sent as a separate field; it leads the single user turn,
        // separated by a blank line.
        part.addProperty("text", systemPrompt + "\n\n" + userPrompt);
        parts.add(part);
        user.add("parts", parts);
        contents.add(user);
        body.add("contents", contents);

        final JsonObject generationConfig = new JsonObject();
        // Low temperature for intentions, higher for dialogue.
        generationConfig.addProperty("temperature", structuredJson ? 0.1 : 0.85);
        generationConfig.addProperty("topP", 0.9);
        // Intentions get 256 output tokens against 128 for dialogue, leaving room for the JSON
        // object.
        generationConfig.addProperty("maxOutputTokens", structuredJson ? 256 : DIALOGUE_MAX_OUTPUT_TOKENS);
        if (structuredJson) {
            // JSON output is requested only for intention calls; dialogue stays plain text.
            generationConfig.addProperty("responseMimeType", "application/json");
        }
        body.add("generationConfig", generationConfig);
        return body.toString();
    }

    /**
     * The result of one Gemini {@code generateContent} call: the extracted text (when a usable
     * candidate was produced) and the reported {@code finishReason} (empty if absent/unparseable).
     * A missing {@code text} means the call returned but had no usable content rather than a
     * transport or HTTP failure — those use {@link ExecuteOutcome} instead.
     */
    private record GenerationResult(Optional<String> text, String finishReason) {
        /** True when generation stopped because it ran out of output tokens — i.e. truncated. */
        boolean hitOutputLimit() {
            return "MAX_TOKENS".equalsIgnoreCase(finishReason);
        }
    }

    /**
     * The result of one generation attempt: the HTTP status (for fallback eligibility) and, on a 200,
     * the parsed {@link GenerationResult}. A non-200 or network failure carries an empty generation
     * — see {@link #execute}.
     */
    private record ExecuteOutcome(int statusCode, Optional<GenerationResult> generation) {}

    /**
     * Condenses a non-200 response body for the WARN log: collapses newlines into spaces (keeping the
     * warning on one log line) and truncates to {@value #MAX_ERROR_BODY_CHARS} chars. A null/blank
     * body reports a placeholder instead of an empty string.
     */
    private static String summarizeErrorBody(String body) {
        if (body == null || body.isBlank()) {
            return "(empty response body)";
        }
        // Both CR and LF become spaces, so a CRLF body gains two spaces per line break before the
        // final trim.
        final String compact = body.replace('\n', ' ').replace('\r', ' ').trim();
        return compact.length() <= MAX_ERROR_BODY_CHARS
                ? compact
                : compact.substring(0, MAX_ERROR_BODY_CHARS) + "...";
    }

    private ExecuteOutcome execute(String body, String modelName) {
        try {
            final long started = System.nanoTime();
            // An endpoint or model name that does not form a valid URI makes URI.create throw
            // IllegalArgumentException, which none of the catches below handle.
            final HttpRequest request = HttpRequest.newBuilder(
                            URI.create(this.endpoint + "/models/" + modelName + ":generateContent"))
                    .timeout(this.requestTimeout)
                    .header("Content-Type", "application/json")
                    .header("x-goog-api-key", this.apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            // Blocks the calling thread for up to requestTimeout.
            final HttpResponse<String> response = this.http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than exactly 200, including other 2xx codes, starts a cooldown for
            // this model.
            if (response.statusCode() != 200) {
                LOGGER.warn("Gemini {} returned HTTP {}: {}; provider cooling down.",
                        modelName, response.statusCode(), summarizeErrorBody(response.body()));
                markUnavailable(modelName);
                return new ExecuteOutcome(response.statusCode(), Optional.empty());
            }
            LOGGER.debug("Gemini model {} responded in {} ms", modelName,
                    (System.nanoTime() - started) / 1_000_000L);
            return new ExecuteOutcome(200, Optional.of(parseGeneration(response.body())));
        } catch (HttpTimeoutException timeout) {
            LOGGER.warn("Gemini timed out after {} ms; provider cooling down.", this.requestTimeout.toMillis());
            markUnavailable(modelName);
            return new ExecuteOutcome(STATUS_TRANSPORT_FAILURE, Optional.empty());
        } catch (IOException failure) {
            LOGGER.warn("Gemini request failed: {}; provider cooling down.", failure.getMessage());
            markUnavailable(modelName);
            return new ExecuteOutcome(STATUS_TRANSPORT_FAILURE, Optional.empty());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return new ExecuteOutcome(STATUS_TRANSPORT_FAILURE, Optional.empty());
        }
    }

    /**
     * Extracts the first candidate's text and its {@code finishReason} from a
     * {@code generateContent} response: {@code candidates[0].content.parts[].text} (joined) plus
     * {@code candidates[0].finishReason}.
     *
     * <p>A missing or empty {@code candidates} array, or a candidate without {@code content} or
     * {@code parts}, yields an empty {@code text}. A malformed body yields an empty result. The
     * {@code finishReason} lets the caller detect a truncated (MAX_TOKENS) dialogue reply and retry.
     */
    private static GenerationResult parseGeneration(String responseBody) {
        try {
            // A body that is not a JSON object throws and is caught below as malformed.
            final JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            final JsonArray candidates = root.getAsJsonArray("candidates");
            if (candidates == null || candidates.isEmpty()) {
                return new GenerationResult(Optional.empty(), "");
            }
            final JsonObject candidate = candidates.get(0).getAsJsonObject();
            // finishReason is read before content, so a truncated candidate with no parts still
            // reports MAX_TOKENS.
            final String finishReason = candidate.has("finishReason")
                    ? candidate.get("finishReason").getAsString() : "";
            final JsonObject content = candidate.getAsJsonObject("content");
            if (content == null) {
                return new GenerationResult(Optional.empty(), finishReason);
            }
            final JsonArray parts = content.getAsJsonArray("parts");
            if (parts == null) { // no text parts
                return new GenerationResult(Optional.empty(), finishReason);
            }
            final StringBuilder text = new StringBuilder();
            // Non-object parts and parts without text are skipped; text parts are concatenated
            // with no separator.
            parts.forEach(element -> {
                if (element.isJsonObject() && element.getAsJsonObject().has("text")) {
                    text.append(element.getAsJsonObject().get("text").getAsString());
                }
            });
            return new GenerationResult(text.length() == 0 ? Optional.empty() : Optional.of(text.toString()),
                    finishReason);
        } catch (RuntimeException malformed) {
            // A malformed body reports an empty finishReason, so it never triggers the truncation
            // retry.
            return new GenerationResult(Optional.empty(), "");
        }
    }

    /**
     * Cleans a dialogue reply: trims it, unwraps a markdown code fence, and removes any
     * {@code <think>...</think>} blocks.
     */
    static String cleanReply(String raw) {
        String reply = raw == null ? "" : raw.trim();
        // Example: "```json\nHi.\n```" becomes "Hi.". A fence with no newline, or with no closing
        // fence after the first newline, is left unchanged.
        if (reply.startsWith("```")) {
            final int firstNewline = reply.indexOf('\n');
            final int lastFence = reply.lastIndexOf("```");
            if (firstNewline >= 0 && lastFence > firstNewline) {
                reply = reply.substring(firstNewline + 1, lastFence).trim();
            }
        }
        // Reasoning blocks must never reach the chat bubble.
        reply = reply.replaceAll("(?s)<think>.*?</think>", "").trim();
        return reply;
    }

    /**
     * Example with maxSentences 2: "Hi. How are you? Fine." stops at the "?" at index 15, so end
     * is 16 and the result is "Hi. How are you?".
     */
    static String limitToCompleteSentences(String raw, int maxSentences) {
        final String reply = cleanReply(raw);
        if (reply.isBlank() || maxSentences <= 0) {
            return "";
        }
        int sentenceCount = 0;
        int end = -1;
        for (int i = 0; i < reply.length(); i++) {
            final char ch = reply.charAt(i);
            // Only ASCII . ! ? are treated as a preceding run, so a full-width mark following one
            // of them is skipped.
            if (ch == '.' || ch == '!' || ch == '?' || ch == '\u3002'
                    || ch == '\uFF01' || ch == '\uFF1F') {
                // Runs of punctuation ("...", "?!") count as one sentence end.
                if (i > 0 && (reply.charAt(i - 1) == '.'
                        || reply.charAt(i - 1) == '!' || reply.charAt(i - 1) == '?')) {
                    continue;
                }
                sentenceCount++;
                end = i + 1;
                if (sentenceCount == maxSentences) {
                    break;
                }
            }
        }
        // With fewer sentence ends than the limit, or nothing after the last counted one, the
        // whole cleaned reply is returned, including any unterminated tail.
        if (sentenceCount >= maxSentences && end < reply.length()) {
            return reply.substring(0, end).trim();
        }
        return reply;
    }

    /**
     * Starts the failure cooldown for {@code modelName}: {@code now + COOLDOWN_MILLIS}. Routed to
     * the fallback model's independent clock when {@code modelName} is the fallback, otherwise the
     * primary's. The model re-enables itself once the cooldown elapses. Called on any non-200 or
     * network failure.
     */
    private void markUnavailable(String modelName) {
        final long until = System.currentTimeMillis() + COOLDOWN_MILLIS;
        // The primary never equals the fallback and is never empty, so primary failures always
        // reach the else branch.
        if (modelName.equals(this.fallbackModel)) {
            this.fallbackUnavailableUntilMillis = until;
        } else {
            this.unavailableUntilMillis = until;
        }
    }

    private static String normalizeEndpoint(String value) {
        String endpoint = value == null || value.isBlank() ? DEFAULT_ENDPOINT : value.trim();
        // Removes every trailing slash, so "base//" becomes "base".
        while (endpoint.endsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }
        return endpoint;
    }

    private static String oneLine(String value) {
        // Null or blank fields print "(none)"; line breaks are flattened so each value stays on
        // its labeled line.
        return value == null || value.isBlank() ? "(none)" : value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static String readEndpoint() {
        try {
            return MineColoniesAIServerConfig.aiEndpoint();
        } catch (IllegalStateException ignored) {
            return DEFAULT_ENDPOINT;
        }
    }

    private static String readApiKey() {
        try {
            return MineColoniesAIServerConfig.aiToken();
        } catch (IllegalStateException ignored) {
            return "";
        }
    }

    private static String readModel() {
        try {
            return MineColoniesAIServerConfig.aiModel();
        } catch (IllegalStateException ignored) {
            return DEFAULT_MODEL;
        }
    }

    private static String readFallbackModel() {
        try {
            return MineColoniesAIServerConfig.aiFallbackModel();
        } catch (IllegalStateException ignored) {
            return "";
        }
    }

    private static Duration readTimeout() {
        try {
            // The configured value is in seconds; 30 seconds is used when the config cannot be
            // read.
            return Duration.ofSeconds(MineColoniesAIServerConfig.aiTimeoutSeconds());
        } catch (IllegalStateException ignored) {
            return Duration.ofSeconds(30);
        }
    }
}
