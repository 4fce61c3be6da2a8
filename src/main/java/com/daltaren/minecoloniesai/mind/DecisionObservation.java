package com.daltaren.minecoloniesai.mind;

import com.daltaren.minecoloniesai.intention.CitizenIntentionType;

import java.util.Objects;
import java.util.Optional;

/**
 * What one decision pass produced and what became of it — the diagnostic
 * trail that connects a model's output to a change in the world. The outcome
 * is recorded whether or not execution was attempted.
 *
 * @param outcome      what happened, as far as it got
 * @param proposedType the type the model proposed, when known ({@code null} otherwise)
 * @param detail       one human line for the debug snapshot (never null)
 * @param tick         game tick of the observation
 */
public record DecisionObservation(
        DecisionObservation.Outcome outcome,
        CitizenIntentionType proposedType,
        String detail,
        long tick) {

    /**
     * The full ladder of what a decision pass can end as. Only the four
     * execution-reaching outcomes — {@code UNSUPPORTED_EXECUTION},
     * {@code EXECUTION_FAILED}, {@code EXECUTED}, {@code EXECUTION_COMPLETED} —
     * conclude a trip into the executor's hands; the rest end before any
     * dispatch.
     */
    public enum Outcome {
        /** Provider not configured / request did not start / quota refused. */
        MODEL_UNAVAILABLE,

        /** Transport failure, timeout, truncation, or explicit refusal. */
        GENERATION_ERROR,

        /** The strict parser rejected the output. */
        PARSER_REJECTED,

        /** Parsed, but the real world refused it (target gone, context stale, ...). */
        VALIDATION_REJECTED,

        /** World/citizen state changed between planning and execution time. */
        ABORTED_WORLD_CHANGED,

        /** Valid intention the executor does not support. */
        UNSUPPORTED_EXECUTION,

        /** The adapter dispatched, then the underlying mechanism reported failure. */
        EXECUTION_FAILED,

        /** The executor handed control to a long-running behaviour. */
        EXECUTED,

        /** The executor performed an immediate state change. */
        EXECUTION_COMPLETED
    }

    /**
     * Outcome must be non-null, and a null detail becomes "", so detail() never returns null.
     */
    public DecisionObservation {
        Objects.requireNonNull(outcome, "outcome is required");
        detail = detail == null ? "" : detail;
    }

    /** Factory equivalent to the canonical constructor. */
    public static DecisionObservation of(Outcome outcome, CitizenIntentionType proposedType, String detail, long tick) {
        return new DecisionObservation(outcome, proposedType, detail, tick);
    }

    /**
     * Wraps the nullable proposedType; empty when no type was known.
     */
    public Optional<CitizenIntentionType> proposedTypeOptional() {
        return Optional.ofNullable(proposedType);
    }

    /** Whether this pass actually handed an intention to {@link IntentionExecutionAdapter#execute}. */
    public boolean reachedExecution() {
        // Through the default branch, an Outcome added later counts as not reaching execution
        // unless listed here.
        return switch (outcome) {
            case UNSUPPORTED_EXECUTION, EXECUTION_FAILED, EXECUTED, EXECUTION_COMPLETED -> true;
            default -> false;
        };
    }

    /** Whether the citizen's observable state is changing, or already changed, because of this pass. */
    public boolean changedCitizen() {
        // UNSUPPORTED_EXECUTION and EXECUTION_FAILED reached the executor but are excluded, since
        // no change to the citizen happened for them.
        return outcome == Outcome.EXECUTED || outcome == Outcome.EXECUTION_COMPLETED;
    }
}
