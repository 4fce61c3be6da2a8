package com.daltaren.minecoloniesai.mind;

import com.daltaren.minecoloniesai.ai.UnifiedCitizenContext;
import com.daltaren.minecoloniesai.intention.CitizenIntention;
import com.daltaren.minecoloniesai.intention.CitizenIntentionType;
import com.daltaren.minecoloniesai.intention.IntentionParseResult;
import com.daltaren.minecoloniesai.intention.validation.IntentionValidationResult;
import com.daltaren.minecoloniesai.intention.validation.IntentionValidator;
import com.daltaren.minecoloniesai.intention.validation.IntentionWorldGateway;

import java.util.Objects;

/**
 * One decision cycle of the citizen mind: take a (possibly-null) model generation
 * result, the citizen's grounded context, and a live world view; run the
 * {@link IntentionValidator}; hand accepted intentions to the
 * {@link IntentionExecutionAdapter}; and map the outcome to a
 * {@link DecisionObservation}.
 *
 * <p>It does not know where the intention came from. All world facts come through
 * {@link IntentionWorldGateway} and all changes go through
 * {@link MindExecutionGateway}, so every transition is testable without a
 * Minecraft server.
 */
public final class CitizenMindPipeline {

    private CitizenMindPipeline() {
    }

    /**
     * Resolves one decision cycle into an observation.
     *
     * @param generation        the parse result from a model call, or {@code null} if there is none
     * @param context           the citizen's grounded unified context (validation input)
     * @param liveGateway       the authoritative world view, read at resolution time
     * @param executionGateway  the execution surface for THIS citizen
     * @param adapter           the supported-execution boundary
     * @param tick              when the decision resolved
     */
    public static DecisionObservation resolve(IntentionParseResult generation,
                                              UnifiedCitizenContext context,
                                              IntentionWorldGateway liveGateway,
                                              MindExecutionGateway executionGateway,
                                              IntentionExecutionAdapter adapter,
                                              long tick) {
        // generation may be null; every other argument is required.
        Objects.requireNonNull(context, "context is required");
        Objects.requireNonNull(liveGateway, "live gateway is required");
        Objects.requireNonNull(executionGateway, "execution gateway is required");
        Objects.requireNonNull(adapter, "execution adapter is required");

        // (1) No generation result — nothing to validate or execute.
        if (generation == null) {
            return DecisionObservation.of(
                    DecisionObservation.Outcome.GENERATION_ERROR, null, "no generation result", tick);
        }

        // (2) The parser refused — no grounded context, no model output, or unparseable.
        //     This is "no intention to attempt", not UNSUPPORTED_EXECUTION, which is
        //     reserved for a proposed intention the adapter cannot handle (step 4).
        if (!generation.isAccepted()) {
            DecisionObservation.Outcome outcome = mapGenerationRejection(generation);
            return DecisionObservation.of(outcome, null, generation.rejection().name(), tick);
        }

        // An accepted result is taken to carry an intention; if it did not, orElseThrow would
        // throw, and the caller records that as GENERATION_ERROR.
        CitizenIntention intention = generation.intention().orElseThrow();
        CitizenIntentionType type = intention.type();

        // Fail closed if the citizen has become unavailable since generation started.
        if (!executionGateway.citizenAliveAndLoaded()) {
            return DecisionObservation.of(DecisionObservation.Outcome.ABORTED_WORLD_CHANGED, type,
                    "citizen no longer available", tick);
        }

        // (3) Safety validation against the live view.
        IntentionValidationResult validation = IntentionValidator.validate(intention, context, liveGateway);
        if (!validation.isAccepted()) {
            return DecisionObservation.of(DecisionObservation.Outcome.VALIDATION_REJECTED, type,
                    validation.rejection().name(), tick);
        }

        // (4) Hand off to the supported-execution boundary.
        IntentionExecutionResult execution;
        // Only adapter exceptions become EXECUTION_FAILED here; an exception from the validator
        // propagates to the caller.
        try {
            execution = adapter.execute(intention, executionGateway);
        } catch (RuntimeException failure) {
            return DecisionObservation.of(DecisionObservation.Outcome.EXECUTION_FAILED, type,
                    "adapter threw " + failure.getClass().getSimpleName(), tick);
        }
        // The switch expression has no default, so adding an execution status fails compilation
        // until it is mapped here.
        return switch (execution.status()) {
            case EXECUTED ->
                    DecisionObservation.of(DecisionObservation.Outcome.EXECUTED, type, execution.detail(), tick);
            case COMPLETED ->
                    DecisionObservation.of(DecisionObservation.Outcome.EXECUTION_COMPLETED, type, execution.detail(), tick);
            case UNSUPPORTED ->
                    DecisionObservation.of(DecisionObservation.Outcome.UNSUPPORTED_EXECUTION, type, execution.detail(), tick);
            case FAILED ->
                    DecisionObservation.of(DecisionObservation.Outcome.EXECUTION_FAILED, type, execution.detail(), tick);
            // Both statuses map to one outcome, so the status name is prefixed to the detail to
            // tell them apart.
            case TARGET_LOST, ABORTED_HIGHER_PRIORITY ->
                    DecisionObservation.of(DecisionObservation.Outcome.ABORTED_WORLD_CHANGED, type,
                            execution.status() + ": " + execution.detail(), tick);
        };
    }

    private static DecisionObservation.Outcome mapGenerationRejection(IntentionParseResult generation) {
        // Every rejection other than the two named ones, including any added later, maps to
        // PARSER_REJECTED.
        return switch (generation.rejection()) {
            case NO_MODEL_OUTPUT -> DecisionObservation.Outcome.MODEL_UNAVAILABLE;
            case NO_GROUNDED_CONTEXT -> DecisionObservation.Outcome.GENERATION_ERROR;
            default -> DecisionObservation.Outcome.PARSER_REJECTED;
        };
    }
}
