package com.daltaren.minecoloniesai.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.ExtractedMemory;
import com.daltaren.minecoloniesai.citizen.MemoryCategory;
import com.daltaren.minecoloniesai.citizen.MemoryConfidence;
import com.daltaren.minecoloniesai.citizen.MemoryText;
import com.daltaren.minecoloniesai.citizen.WorkOwnershipMemoryGuard;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFacts;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Derives durable facts from one completed exchange ({@code player-message} +
 * {@code citizen-reply}) and remembers them.
 *
 * <p>All of it is asynchronous and non-blocking: a single background thread makes the HTTP call,
 * and the result is marshalled back to the server thread to mutate the {@link CitizenProfile}.
 * A lost or failed extraction costs one fact, never latency.
 *
 * <p>All validation is done by {@link #parseAndValidate}, and the durable writes go through
 * {@link CitizenProfile#learn}.
 */
public final class MemoryExtractionService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Pending jobs beyond this drop the oldest instead of blocking. */
    private static final int QUEUE_CAPACITY = 16;
    /** Request timeout for the extraction call, so the worker frees up. */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(12);
    /** Hard ceiling on memories kept from one exchange, regardless of what the model returned. */
    private static final int MAX_MEMORIES_PER_EXTRACTION = 3;
    /** Rejects oversized model output as a transcript/paste rather than a remembered fact. */
    private static final int MAX_CONTENT_CHARS = 160;
    /** Trivial messages ("ok", "thanks") carry no durable fact and are not even worth a call. */
    private static final int MIN_CONTENTFUL_CHARS = 12;
    /** Input bound for the prompt; the player's message, not a paste. */
    private static final int MAX_INPUT_CHARS = 400;
    /** Speculation is rejected, not remembered as if true. */
    private static final Pattern SPECULATIVE = Pattern.compile(
            "\\b(maybe|might|perhaps|probably|possibly|i think|not sure|could be|seems? to|apparently)\\b",
            Pattern.CASE_INSENSITIVE
    );

    /** Lazily created, daemon, bounded so a burst drops its oldest pending job instead of blocking. */
    private static volatile ThreadPoolExecutor executor;

    private MemoryExtractionService() {
    }

    /**
     * Fire-and-forget memory extraction for one completed exchange (no colony-owned work facts).
     *
     * @see #submit(MinecraftServer, ServerLevel, CitizenIdentity, String, String, String, String, long, CitizenWorkFacts)
     */
    public static void submit(
            final MinecraftServer server,
            final ServerLevel level,
            final CitizenIdentity identity,
            final String playerName,
            final String playerSubject,
            final String playerMessage,
            final String citizenResponse,
            final long gameTime
    ) {
        submit(server, level, identity, playerName, playerSubject, playerMessage, citizenResponse, gameTime, null);
    }

    /** Submits one completed exchange; colony-owned work facts gate first-person work-ownership memories. */
    public static void submit(
            final MinecraftServer server,
            final ServerLevel level,
            final CitizenIdentity identity,
            final String playerName,
            final String playerSubject,
            final String playerMessage,
            final String citizenResponse,
            final long gameTime,
            final CitizenWorkFacts ownWorkFacts
    ) {
        // Cheap checks run before the config is read. A trivial message never touches the config
        // or the executor.
        if (server == null || level == null || identity == null || !isContentful(playerMessage)) {
            return;
        }
        final boolean enabled;
        final String endpoint;
        final String model;
        // Reading the config throws IllegalStateException before it is loaded. That case is
        // treated as disabled.
        try {
            enabled = MineColoniesAIServerConfig.aiEnabled();
            endpoint = MineColoniesAIServerConfig.aiEndpoint();
            model = MineColoniesAIServerConfig.aiModel();
        } catch (final IllegalStateException configNotLoaded) {
            // Config not loaded yet: nothing to do.
            return;
        }
        if (!enabled || endpoint == null || endpoint.isBlank()) {
            return;
        }

        // Nulls become empty strings so the prompt builder can call isBlank() on the name without
        // a null check.
        final String subject = playerSubject == null ? "" : playerSubject;
        final String name = playerName == null ? "" : playerName;
        // The message is capped at MAX_INPUT_CHARS. A 450-character message keeps its first 400
        // characters.
        final String message = trimToInputLimit(playerMessage);
        final String response = trimToInputLimit(citizenResponse == null ? "" : citizenResponse);
        try {
            // Endpoint and model are captured on the calling thread, so a job uses the config in
            // force when it was submitted.
            executor().execute(() -> runJob(server, level, endpoint, model, identity, name, subject, message, response, gameTime, ownWorkFacts));
        } catch (final RejectedExecutionException rejected) {
            // Only during shutdown. Drop quietly; extraction is auxiliary.
            LOGGER.debug("Memory-extraction job rejected (executor shutting down)");
        }
    }

    /** Background worker: call the model off-thread, then marshal the (possible) memory write back. */
    private static void runJob(
            final MinecraftServer server,
            final ServerLevel level,
            final String endpoint,
            final String model,
            final CitizenIdentity identity,
            final String playerName,
            final String playerSubject,
            final String playerMessage,
            final String citizenResponse,
            final long gameTime,
            final CitizenWorkFacts ownWorkFacts
    ) {
        // Throwable is caught so no failure escapes the worker. The exchange is simply not
        // remembered and the failure is logged at debug.
        try {
            final List<ExtractedMemory> extracted = extractFrom(
                    endpoint, model, HTTP_TIMEOUT, playerMessage, citizenResponse, playerName, playerSubject
            );
            // Nothing is queued onto a server that has stopped running. Empty results skip the
            // round trip entirely.
            if (extracted.isEmpty() || !server.isRunning()) {
                return;
            }
            // Marshal the write to the server thread, where the profile is mutated.
            server.execute(() -> persist(level, identity, extracted, gameTime, ownWorkFacts));
        } catch (final Throwable failure) {
            LOGGER.debug("Async memory extraction discarded for {}: {}", identity.serialized(), failure.toString());
        }
    }

    /**
     * Server-thread write through CitizenProfile#learn. First-person work-ownership memories are
     * filtered against the citizen's own work facts.
     */
    private static void persist(
            final ServerLevel level,
            final CitizenIdentity identity,
            final List<ExtractedMemory> extracted,
            final long gameTime,
            final CitizenWorkFacts ownWorkFacts
    ) {
        try {
            final MinecraftServer server = level.getServer();
            // The check is repeated on the server thread because a stop can begin after the
            // worker's check but before this task runs.
            if (server == null || !server.isRunning()) {
                return;
            }
            // Only an existing profile is written to. An unknown citizen stores nothing, and no
            // profile is created here.
            CitizenProfileRepository.get(level).existing(identity).ifPresent(profile -> {
                int stored = 0;
                for (final ExtractedMemory memory : extracted) {
                    // An empty result from the guard means this memory is dropped; the remaining
                    // memories are still processed.
                    final ExtractedMemory allowed = WorkOwnershipMemoryGuard.filter(memory, ownWorkFacts).orElse(null);
                    if (allowed == null) {
                        LOGGER.debug("Dropped an unsupported first-person work-ownership memory for {}",
                                identity.serialized());
                        continue;
                    }
                    profile.learn(
                            gameTime, allowed.category(), allowed.subject(),
                            allowed.content(), allowed.importance(), allowed.confidence()
                    );
                    stored++;
                }
                LOGGER.debug("Async memory extraction stored {} memory(ies) for {}", stored, identity.serialized());
            });
        } catch (final RuntimeException failure) {
            LOGGER.debug("Memory-extraction persistence skipped for {}: {}", identity.serialized(), failure.toString());
        }
    }

    /**
     * Calls the model's /api/chat (tool-free, JSON mode) and returns the validated candidates, or
     * an empty list on ANY failure, non-JSON output, or unreachable server. Never throws.
     */
    static List<ExtractedMemory> extractFrom(
            final String endpoint,
            final String model,
            final Duration timeout,
            final String playerMessage,
            final String citizenResponse,
            final String playerName,
            final String playerSubject
    ) {
        try {
            // A new client is built per call. Its 3 s connect timeout is separate from the request
            // timeout passed in (HTTP_TIMEOUT is 12 s).
            final HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(3))
                    .build();
            final HttpRequest request = HttpRequest.newBuilder(URI.create(trimTrailingSlash(endpoint) + "/api/chat"))
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            requestBody(model, playerName, playerMessage, citizenResponse),
                            StandardCharsets.UTF_8
                    ))
                    .build();
            final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Only status 200 is accepted; any other code, including other 2xx codes, yields no
            // memories.
            if (response.statusCode() != 200) {
                LOGGER.debug("Memory-extraction HTTP {}", response.statusCode());
                return List.of();
            }
            final String content = extractModelContent(response.body());
            return parseAndValidate(content, playerMessage, citizenResponse, playerSubject);
        } catch (final Exception failure) {
            LOGGER.debug("Memory-extraction request failed: {}", failure.toString());
            return List.of();
        }
    }

    /** Builds the /api/chat payload: low temperature, short output, thinking disabled. */
    private static String requestBody(
            final String model,
            final String playerName,
            final String playerMessage,
            final String citizenResponse
    ) {
        final JsonObject options = new JsonObject();
        options.addProperty("temperature", 0.1);
        // num_predict limits the reply to 200 tokens, which is enough for three short memories in
        // JSON.
        options.addProperty("num_predict", 200);

        final JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        // The limits stated in the prompt (3 memories, importance 1-100, the category and subject
        // names) are enforced again by parseAndValidate. The model's compliance is never relied
        // on.
        system.addProperty("content",
                "You extract durable facts from a single line of game dialogue for an NPC's long-term "
                        + "memory. Return ONLY JSON of the form {\"memories\":[{\"category\":..,"
                        + "\"subject\":..,\"content\":..,\"importance\":..,\"confidence\":..}]}. Use at most 3 "
                        + "memories. Return {\"memories\":[]} when there is nothing genuinely worth remembering "
                        + "(greetings, small talk, filler, transient emotion). category is one of "
                        + "PERSONAL_FACT, PREFERENCE, DISLIKE, EXPERIENCE, IMPORTANT_EVENT, RELATIONSHIP, "
                        + "PROMISE, GOAL, OPINION, KNOWLEDGE_ABOUT_PLAYER, KNOWLEDGE_ABOUT_CITIZEN, OTHER. "
                        + "subject is \"player\", \"citizen\", or \"self\". content is a short third-person "
                        + "statement of fact (max 20 words), never a quote or transcript. importance is 1-100. "
                        + "confidence is STATED (said outright), INFERRED (reasonably deduced), or UNCERTAIN "
                        + "(a guess). Do not invent facts.");

        final JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content",
                "Player" + (playerName.isBlank() ? "" : " (" + playerName + ")") + " said: \"" + playerMessage
                        + "\"\nThe citizen replied: \"" + citizenResponse + "\"\nExtract durable memories.");

        final JsonArray messages = new JsonArray();
        messages.add(system);
        messages.add(user);

        final JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages);
        body.addProperty("stream", false);
        body.addProperty("think", false);
        // JSON mode is requested, but the output is still parsed defensively and may be malformed.
        body.addProperty("format", "json");
        body.addProperty("keep_alive", "5m");
        body.add("options", options);
        return body.toString();
    }

    /** Pulls the assistant content out of Ollama's /api/chat response, or "" if not parseable. */
    private static String extractModelContent(final String responseBody) {
        try {
            final JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            // message.content is preferred when present; otherwise the top-level response field is
            // tried.
            if (root.has("message") && root.get("message").isJsonObject()) {
                final JsonObject message = root.getAsJsonObject("message");
                if (message.has("content") && !message.get("content").isJsonNull()) {
                    return message.get("content").getAsString();
                }
            }
            // /api/generate-style fallback for servers that return {"response": "..."}.
            if (root.has("response") && !root.get("response").isJsonNull()) {
                return root.get("response").getAsString();
            }
            return "";
        } catch (final RuntimeException e) {
            return "";
        }
    }

    /**
     * Parses the model's JSON and keeps only candidates that pass the heuristic gate: valid
     * category, a resolvable subject, contentful non-speculative text, a plausible confidence, and
     * a bounded importance. Deduplicates by category and content so one exchange never stores the
     * same fact twice.
     *
     * @param playerSubject the stable id the "player" subject resolves to.
     */
    static List<ExtractedMemory> parseAndValidate(
            final String json,
            final String playerMessage,
            final String citizenResponse,
            final String playerSubject
    ) {
        final List<ExtractedMemory> out = new ArrayList<>();
        if (json == null || json.isBlank()) {
            return out;
        }
        final JsonArray array;
        try {
            final JsonElement parsed = JsonParser.parseString(json);
            // The model may return either a bare array or {"memories":[...]}; any other shape
            // yields nothing.
            if (parsed.isJsonArray()) {
                array = parsed.getAsJsonArray();
            } else if (parsed.isJsonObject() && parsed.getAsJsonObject().has("memories")
                    && parsed.getAsJsonObject().get("memories").isJsonArray()) {
                array = parsed.getAsJsonObject().getAsJsonArray("memories");
            } else {
                return out;
            }
        } catch (final RuntimeException malformed) {
            return out;
        }

        final String subject = playerSubject == null ? "" : playerSubject;
        final String playerLine = playerMessage == null ? "" : playerMessage.trim();
        final String citizenLine = citizenResponse == null ? "" : citizenResponse.trim();
        for (final JsonElement element : array) {
            // The loop uses continue rather than break, so once three memories are kept every
            // later element is skipped. Elements that are not objects are ignored.
            if (out.size() >= MAX_MEMORIES_PER_EXTRACTION || !element.isJsonObject()) {
                continue;
            }
            final JsonObject item = element.getAsJsonObject();
            final MemoryCategory category = readCategory(item);
            if (category == null) {
                continue;
            }
            final String resolvedSubject = readSubject(item, subject);
            if (resolvedSubject == null) {
                continue;
            }
            final String content = readString(item, "content");
            // Both lines were trimmed before comparison, so a candidate that merely echoes either
            // line, ignoring case, is rejected.
            if (content.isBlank() || content.length() > MAX_CONTENT_CHARS
                    || SPECULATIVE.matcher(content).find()
                    // A transcript pasted into the "fact" is not a durable memory.
                    || MemoryText.isConversationTranscript(content)
                    || content.equalsIgnoreCase(playerLine)
                    || content.equalsIgnoreCase(citizenLine)) {
                continue;
            }
            final MemoryConfidence confidence = readConfidence(item);
            if (confidence == null) {
                continue;
            }
            final int importance = readImportance(item, category);
            // The range is inclusive. A non-numeric importance arrives as -1 and fails here. A
            // numeric string such as "50" parses, and 50.7 truncates to 50.
            if (importance < 1 || importance > 100) {
                continue;
            }
            final ExtractedMemory candidate = new ExtractedMemory(category, resolvedSubject, content, importance, confidence);
            // Dedupe on (category, content) so one exchange cannot store the same fact twice.
            final boolean duplicate = out.stream().anyMatch(existing ->
                    existing.category() == candidate.category() && existing.content().equalsIgnoreCase(candidate.content()));
            // Duplicates are checked only against memories kept so far, so the first occurrence
            // wins. A candidate failing its own isValid() is dropped as well.
            if (!duplicate && candidate.isValid()) {
                out.add(candidate);
            }
        }
        return out;
    }

    private static MemoryCategory readCategory(final JsonObject item) {
        final String raw = readString(item, "category");
        if (raw.isBlank()) {
            return null;
        }
        final MemoryCategory category = MemoryCategory.fromString(raw);
        // An unknown name resolves to OTHER; only an explicit "other" is kept.
        return (category == MemoryCategory.OTHER && !raw.trim().equalsIgnoreCase("other")) ? null : category;
    }

    /**
     * Maps the model's subject to a stored subject: the player id, {@code "self"} for the citizen
     * itself, or an empty subject for another citizen. Anything else is rejected.
     */
    private static String readSubject(final JsonObject item, final String playerSubject) {
        // Matching is case-insensitive after trimming. A null playerSubject was already turned
        // into "", so "player" then stores an empty subject, the same as another citizen.
        return switch (readString(item, "subject").toLowerCase(Locale.ROOT).trim()) {
            case "player", "the player" -> playerSubject;
            case "self", "me", "citizen self" -> "self";
            case "citizen", "other citizen", "npc" -> "";
            default -> null;
        };
    }

    private static MemoryConfidence readConfidence(final JsonObject item) {
        if (!item.has("confidence") || item.get("confidence").isJsonNull()) {
            // A missing confidence is taken as STATED; an unknown value is rejected below.
            return MemoryConfidence.STATED;
        }
        // A non-string confidence reads as "" and is rejected, unlike a missing one.
        return switch (readString(item, "confidence").toUpperCase(Locale.ROOT).trim()) {
            case "STATED" -> MemoryConfidence.STATED;
            case "INFERRED" -> MemoryConfidence.INFERRED;
            case "UNCERTAIN" -> MemoryConfidence.UNCERTAIN;
            default -> null;
        };
    }

    private static int readImportance(final JsonObject item, final MemoryCategory category) {
        if (item.has("importance") && !item.get("importance").isJsonNull()) {
            try {
                return item.get("importance").getAsInt();
            } catch (final RuntimeException notANumber) {
                return -1; // out of range -> rejected by caller
            }
        }
        // The category default still goes through the caller's 1-100 range check.
        return category.defaultImportance();
    }

    private static String readString(final JsonObject item, final String key) {
        try {
            // A number is converted to its string form; an array or object throws and reads as "".
            return item.has(key) && !item.get(key).isJsonNull() ? item.get(key).getAsString().trim() : "";
        } catch (final RuntimeException notAString) {
            return "";
        }
    }

    private static ThreadPoolExecutor executor() {
        // This uses double-checked locking over a volatile field. The fast path takes no lock, and
        // a shut-down executor is replaced on the next call.
        ThreadPoolExecutor local = executor;
        if (local != null && !local.isShutdown()) {
            return local;
        }
        synchronized (MemoryExtractionService.class) {
            if (executor == null || executor.isShutdown()) {
                // There is one thread and room for 16 pending jobs. A 17th job evicts the oldest
                // queued job rather than blocking the caller.
                executor = new ThreadPoolExecutor(
                        1, 1, 0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<>(QUEUE_CAPACITY),
                        daemonFactory(),
                        new ThreadPoolExecutor.DiscardOldestPolicy()
                );
            }
            return executor;
        }
    }

    /** Tears the executor down on server stop so its daemon thread never keeps the JVM alive. */
    public static void shutdown() {
        ThreadPoolExecutor local;
        synchronized (MemoryExtractionService.class) {
            // The field is cleared under the lock so a concurrent submit builds a fresh executor
            // instead of reusing this dying one.
            local = executor;
            executor = null;
        }
        if (local == null) {
            return;
        }
        // This interrupts an in-flight HTTP call and discards queued jobs.
        local.shutdownNow();
        try {
            // The wait is at most 2 s, and the result is ignored, so a stuck job cannot hold up
            // the stop any longer.
            local.awaitTermination(2, TimeUnit.SECONDS);
        } catch (final InterruptedException interrupted) {
            // The interrupt flag is restored so the stopping thread still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** @return true if the single background extractor thread is created and still accepting work. */
    static boolean isRunning() {
        final ThreadPoolExecutor local = executor;
        return local != null && !local.isShutdown();
    }

    private static ThreadFactory daemonFactory() {
        final AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            // Each new executor gets a new factory, so thread numbering restarts at 1 after every
            // shutdown.
            final Thread thread = new Thread(runnable, "mcai-memory-extract-" + counter.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        };
    }

    /** A message is worth an LLM call only if it plausibly carries a durable fact. */
    private static boolean isContentful(final String message) {
        if (message == null) {
            return false;
        }
        final String trimmed = message.trim();
        return trimmed.length() >= MIN_CONTENTFUL_CHARS && trimmed.split("\\s+").length >= 3;
    }

    private static String trimToInputLimit(final String value) {
        if (value == null) {
            return "";
        }
        final String trimmed = value.trim();
        return trimmed.length() <= MAX_INPUT_CHARS ? trimmed : trimmed.substring(0, MAX_INPUT_CHARS);
    }

    private static String trimTrailingSlash(final String endpoint) {
        String result = endpoint.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
