package com.daltaren.minecoloniesai.intention;

import com.daltaren.minecoloniesai.ai.CitizenAIContext;
import com.daltaren.minecoloniesai.ai.IntentionModelClient;

import java.util.Objects;
import java.util.Optional;

/**
 * Generates validated {@link CitizenIntention}s from grounded citizen context.
 *
 * <p>The model's raw reply is handed to {@link CitizenIntentionParser}, which
 * extracts the underlying JSON object and keeps only the validated structured
 * decision.
 */
public final class CitizenIntentionGenerator {

    private final IntentionModelClient client;

    /** @param client the model client to query; must not be {@code null}. */
    public CitizenIntentionGenerator(IntentionModelClient client) {
        this.client = Objects.requireNonNull(client, "intention model client is required");
    }

    /**
     * Builds the intention for a citizen's incoming message given the context.
     *
     * @param context the citizen's grounded context; may be {@code null}
     * @return an accepted intention or a structured rejection
     */
    public IntentionParseResult generate(CitizenAIContext context) {
        return generate(context, RawResponseObserver.NONE);
    }

    /** Builds the intention and reports the exact raw model text before strict parsing. */
    public IntentionParseResult generate(CitizenAIContext context, RawResponseObserver rawObserver) {
        // Without unified context the model is never queried.
        if (context == null || !context.hasUnifiedContext()) {
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.NO_GROUNDED_CONTEXT);
        }
        Optional<String> raw = client.requestIntention(context);
        // A null observer is treated as the no-op observer.
        RawResponseObserver observer = rawObserver == null ? RawResponseObserver.NONE : rawObserver;
        try {
            // Runs before parsing and also when the model returned nothing, in which case it
            // receives null.
            observer.onRawResponse(raw.orElse(null));
        } catch (RuntimeException observerFailure) {
            // Observer failures must not affect the parse result.
        }
        // The grounded locations and the current message are passed on so the parser can resolve
        // location names. A missing location target can also be recovered from the player's own
        // text.
        return raw
                .map(value -> CitizenIntentionParser.parse(value, context.groundedLocations(),
                        context.currentMessage()))
                .orElseGet(() -> IntentionParseResult.rejected(
                        IntentionParseResult.Rejection.NO_MODEL_OUTPUT));
    }

    /** Optional hook that receives the raw model response, or {@code null} when there was none. */
    @FunctionalInterface
    public interface RawResponseObserver {
        RawResponseObserver NONE = raw -> {
        };

        void onRawResponse(String rawResponse);
    }
}
