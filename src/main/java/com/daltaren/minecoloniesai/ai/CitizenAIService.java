package com.daltaren.minecoloniesai.ai;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;

public final class CitizenAIService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Longer replies are cut by capLength to at most this many characters plus an ellipsis.
     */
    private static final int MAX_RESPONSE_LENGTH = 256;
    /**
     * Two worker threads bound concurrent provider calls; further submissions wait in the fixed
     * pool's queue.
     */
    private static final int AI_WORKER_COUNT = 2;

    private static volatile ExecutorService aiExecutor;
    private static final CitizenAIRequestTracker REQUEST_TRACKER = new CitizenAIRequestTracker();
    /**
     * Volatile so a provider swapped on one thread is seen by worker threads on their next call.
     */
    private static volatile CitizenAIProvider provider = defaultProvider();

    /**
     * The default provider chain: Gemini (for a {@code generativelanguage.googleapis.com}
     * endpoint or a {@code gemini-} model) falling back to local Ollama, with the
     * deterministic provider as the final fallback. Without a Gemini configuration
     * the chain is Ollama followed by the deterministic provider.
     */
    public static CitizenAIProvider defaultProvider() {
        try {
            String endpoint = MineColoniesAIServerConfig.aiEndpoint();
            String model = MineColoniesAIServerConfig.aiModel();
            // Endpoint and model are matched as one lowercased string, so a Gemini model name
            // alone, with any endpoint, selects Gemini.
            String endpointAndModel = (endpoint + " " + model)
                    .toLowerCase(Locale.ROOT);
            if (endpointAndModel.contains("generativelanguage.googleapis.com") || endpointAndModel.contains("gemini-")) {
                LOGGER.info("Using external Gemini citizen AI provider: {}", model);
                // Ollama stays as the local leg of the chain, ahead of the
                // deterministic floor.
                CitizenAIProvider ollamaFallback = new FallbackCitizenAIProvider(
                        new OllamaCitizenAIProvider(),
                        new DeterministicCitizenAIProvider());
                return new FallbackCitizenAIProvider(new GeminiCitizenAIProvider(), ollamaFallback);
            }
        } catch (IllegalStateException ignored) {
            // Config not available — fall back to the local chain.
        }
        return new FallbackCitizenAIProvider(new OllamaCitizenAIProvider(), new DeterministicCitizenAIProvider());
    }

    /**
     * Restores {@link #defaultProvider()} as the active provider.
     */
    public static void restoreDefaultProvider() {
        setProvider(defaultProvider());
    }

    private CitizenAIService() {
    }

    public static void setProvider(CitizenAIProvider newProvider) {
        // A null argument installs the deterministic provider, so the provider field is never
        // null.
        provider = newProvider == null ? new DeterministicCitizenAIProvider() : newProvider;
        LOGGER.info("CitizenAI provider set to: {}", provider.providerName());
    }

    public static CitizenAIProvider provider() {
        return provider;
    }

    /**
     * The active provider as an intention-model client, if it implements one;
     * empty otherwise.
     */
    public static Optional<IntentionModelClient> intentionModelClient() {
        // Read the volatile field once so the instanceof test and the returned client refer to the
        // same provider.
        CitizenAIProvider current = provider;
        return current instanceof IntentionModelClient client
                ? Optional.of(client)
                : Optional.empty();
    }

    public static Optional<CitizenAIResponse> generateResponse(CitizenAIContext context) {
        try {
            // An unavailable provider yields empty without logging.
            if (!provider.isAvailable()) {
                return Optional.empty();
            }

            Optional<CitizenAIResponse> response = provider.generateResponse(context);
            // A reply with blank text counts as no reply; any other reply is length-capped.
            return response
                    .filter(r -> !r.text().isBlank())
                    .map(CitizenAIService::capLength);
        } catch (RuntimeException ex) {
            // Runtime failures are logged and reported as empty, so the async variants complete
            // normally in that case instead of exceptionally.
            LOGGER.warn("CitizenAI provider '{}' failed: {}", provider.providerName(), ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Runs {@link #generateResponse} off the calling thread on the bounded AI
     * executor. The returned future completes on the AI executor; callers that
     * mutate game state must hop back to the server thread.
     */
    public static CompletableFuture<Optional<CitizenAIResponse>> generateResponseAsync(CitizenAIContext context) {
        return CompletableFuture.supplyAsync(() -> generateResponse(context), executor());
    }

    /**
     * Tracked variant: starts a new request generation for the key, and a result
     * whose generation is no longer current at completion resolves to empty
     * rather than cancelling the underlying provider call mid-flight.
     */
    public static CompletableFuture<Optional<CitizenAIResponse>> generateResponseAsync(
            CitizenAIRequestTracker.Key key,
            CitizenAIContext context) {
        return generateResponseAsync(key, context, beginRequest(key));
    }

    /** Variant for callers that must capture tracker generation synchronously. */
    public static CompletableFuture<Optional<CitizenAIResponse>> generateResponseAsync(
            CitizenAIRequestTracker.Key key,
            CitizenAIContext context,
            long generation) {
        // Checked before submitting, so a missing key throws on the caller's thread instead of
        // failing the future.
        if (key == null) {
            throw new IllegalArgumentException("key is required");
        }
        // The generation is checked only at completion: a stale result becomes empty, but the
        // provider call still runs to its end.
        return CompletableFuture.supplyAsync(() -> generateResponse(context), executor())
                .thenApply(result -> REQUEST_TRACKER.isCurrent(key, generation) ? result : Optional.empty());
    }

    public static long beginRequest(CitizenAIRequestTracker.Key key) {
        return REQUEST_TRACKER.begin(key);
    }

    public static boolean isCurrentRequest(CitizenAIRequestTracker.Key key, long generation) {
        return REQUEST_TRACKER.isCurrent(key, generation);
    }

    /**
     * Runs arbitrary work on the bounded AI executor under a new tracker
     * generation for the key; a completion whose generation is no longer
     * current resolves to null.
     */
    public static <T> CompletableFuture<T> runAsync(
            CitizenAIRequestTracker.Key key,
            Supplier<T> task) {
        if (key == null) {
            throw new IllegalArgumentException("key is required");
        }
        if (task == null) {
            throw new IllegalArgumentException("task is required");
        }
        // Captured before submitting, so any later begin for this key makes this result stale. A
        // stale result and a task that returns null both come back as null.
        long generation = REQUEST_TRACKER.begin(key);
        return CompletableFuture.supplyAsync(task, executor())
                .thenApply(result -> REQUEST_TRACKER.isCurrent(key, generation) ? result : null);
    }

    public static <T> CompletableFuture<T> runAsync(Supplier<T> task) {
        if (task == null) {
            throw new IllegalArgumentException("task is required");
        }
        return CompletableFuture.supplyAsync(task, executor());
    }

    public static void invalidateRequests(CitizenAIRequestTracker.Key key) {
        REQUEST_TRACKER.invalidate(key);
    }

    public static int invalidateCitizenRequests(String citizenIdentity) {
        return REQUEST_TRACKER.invalidateCitizen(citizenIdentity);
    }

    public static void removeRequestTracking(CitizenAIRequestTracker.Key key) {
        REQUEST_TRACKER.remove(key);
    }

    /**
     * Synchronized with executor() so shutdown and re-creation cannot interleave. shutdownNow
     * interrupts provider calls in flight, and the next async call builds a fresh pool.
     */
    public static synchronized void shutdownAsyncExecutor() {
        ExecutorService executor = aiExecutor;
        aiExecutor = null;
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private static synchronized ExecutorService executor() {
        // The pool is built lazily and rebuilt after a shutdown.
        if (aiExecutor == null || aiExecutor.isShutdown() || aiExecutor.isTerminated()) {
            aiExecutor = Executors.newFixedThreadPool(AI_WORKER_COUNT, new AiThreadFactory());
        }
        return aiExecutor;
    }

    /**
     * Example: 300 chars whose last space within the first 256 is at index 200 gives the first 200
     * chars plus "…". If that space is at 128 or earlier, the cut is a hard 256.
     */
    private static CitizenAIResponse capLength(CitizenAIResponse response) {
        if (response.text().length() <= MAX_RESPONSE_LENGTH) {
            return response;
        }

        String trimmed = response.text().substring(0, MAX_RESPONSE_LENGTH);
        int lastSpace = trimmed.lastIndexOf(' ');
        String bounded = lastSpace > 128 ? trimmed.substring(0, lastSpace) : trimmed;
        return new CitizenAIResponse(bounded.trim() + "…", response.shouldCreateMemory(), response.suggestedMemory());
    }

    private static final class AiThreadFactory implements ThreadFactory {
        private final AtomicInteger sequence = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MineColoniesAI-LLM-" + sequence.incrementAndGet());
            // Daemon threads, so pending AI work never keeps the JVM alive at shutdown.
            thread.setDaemon(true);
            return thread;
        }
    }

}
