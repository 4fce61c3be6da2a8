package com.daltaren.minecoloniesai.mind;

import com.daltaren.minecoloniesai.ai.CitizenAIContext;
import com.daltaren.minecoloniesai.ai.CitizenAIService;
import com.daltaren.minecoloniesai.ai.IntentionModelClient;
import com.daltaren.minecoloniesai.ai.UnifiedCitizenContext;
import com.daltaren.minecoloniesai.intention.CitizenIntentionGenerator;
import com.daltaren.minecoloniesai.intention.CitizenIntentionType;
import com.daltaren.minecoloniesai.intention.IntentionParseResult;
import com.daltaren.minecoloniesai.intention.validation.IntentionWorldGateway;

import java.util.Objects;
import java.util.Optional;

/**
 * The orchestration glue for a natural-language decision: grounded context
 * in, parsed {@link IntentionParseResult} out, then resolution through the
 * {@link CitizenMindPipeline} into a {@link DecisionObservation} that keeps the
 * execution outcome distinct from the validation outcome.
 */
public final class NaturalLanguageIntentionRequest {

    private NaturalLanguageIntentionRequest() {
    }

    /**
     * Stage one — {@code context -> model -> parser}: runs grounded context
     * through the {@link CitizenIntentionGenerator} and returns an intention
     * or a structured rejection. Without unified context the request is
     * rejected; with no model client wired, no model output is reported.
     */
    public static IntentionParseResult generate(CitizenAIContext context) {
        // Context is checked before the model client, so a missing context is reported as
        // NO_GROUNDED_CONTEXT even when no client is wired.
        if (context == null || !context.hasUnifiedContext()) {
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.NO_GROUNDED_CONTEXT);
        }
        Optional<IntentionModelClient> client = CitizenAIService.intentionModelClient();
        // A missing client is a structured rejection, not an exception.
        if (client.isEmpty()) {
            return IntentionParseResult.rejected(IntentionParseResult.Rejection.NO_MODEL_OUTPUT);
        }
        // A new generator wraps the client for every request.
        return new CitizenIntentionGenerator(client.get()).generate(context);
    }

    /**
     * Stage two — {@code validation -> execution}: resolves a generated
     * intention through the given gateways with the deterministic executor.
     */
    public static DecisionObservation resolve(
            IntentionParseResult generation,
            UnifiedCitizenContext context,
            IntentionWorldGateway worldGateway,
            MindExecutionGateway executionGateway,
            long tick) {
        // Only the gateways are checked here; generation and context pass to the pipeline as
        // given.
        Objects.requireNonNull(worldGateway, "world gateway is required");
        Objects.requireNonNull(executionGateway, "execution gateway is required");
        return CitizenMindPipeline.resolve(generation, context, worldGateway, executionGateway,
                IntentionExecutionAdapter.deterministic(), tick);
    }

    /** Whether the type starts movement (navigation or following). */
    public static boolean startsMovement(CitizenIntentionType type) {
        // Only these navigation and follow types count; every other type, including SOCIALIZE and
        // STOP_FOLLOWING, gives false.
        return switch (type) {
            case MOVE_TO, VISIT, RETURN_HOME, RETURN_TO_WORK, GET_FOOD, FOLLOW_PLAYER, FOLLOW_CITIZEN -> true;
            default -> false;
        };
    }
}
