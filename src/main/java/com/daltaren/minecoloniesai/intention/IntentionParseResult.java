package com.daltaren.minecoloniesai.intention;

import java.util.Optional;

/**
 * Outcome of parsing model output into a structured {@link CitizenIntention}.
 *
 * <p>Invalid model output is modeled as structured data rather than an
 * exception: a malformed, empty, unknown, or underspecified model reply yields
 * an empty {@link #intention()} plus a non-{@link Rejection#NONE}
 * {@link #rejection()} reason.
 *
 * @param intention the accepted intention, present only on success
 * @param rejection the rejection reason; {@link Rejection#NONE} exactly when accepted
 */
public record IntentionParseResult(Optional<CitizenIntention> intention, Rejection rejection) {

    /** Why parsing did or did not produce an intention. */
    public enum Rejection {
        /** Accepted; an intention is present. */
        NONE,
        /** The raw output was null, or empty after sanitising. */
        EMPTY_OUTPUT,
        /** No JSON object could be extracted or parsed. */
        MALFORMED_JSON,
        /** A JSON object was present but carried no string {@code intention} field. */
        MISSING_INTENTION,
        /** The {@code intention} value is not one of the allowed vocabulary names. */
        UNKNOWN_INTENTION,
        /** The {@code priority} value could not be read as a number. */
        INVALID_PRIORITY,
        /** A {@code target} value was present but could not be resolved. */
        INVALID_TARGET,
        /** The intention requires a target (and its kind) but {@code target} is absent or mismatched. */
        MISSING_REQUIRED_TARGET,
        /** The pipeline had no grounded context to derive an intention from. */
        NO_GROUNDED_CONTEXT,
        /** The pipeline had grounded context but the behavior model returned nothing. */
        NO_MODEL_OUTPUT
    }

    /**
     * Nulls are normalised first: a null rejection becomes NONE. Exactly one of "intention
     * present" and "rejection is not NONE" must hold. So new IntentionParseResult(null, null)
     * throws because it claims acceptance without an intention.
     */
    public IntentionParseResult {
        intention = (intention == null) ? Optional.empty() : intention;
        rejection = (rejection == null) ? Rejection.NONE : rejection;
        if (intention.isPresent() && rejection != Rejection.NONE) {
            throw new IllegalArgumentException("a result cannot both accept an intention and carry a rejection");
        }
        if (intention.isEmpty() && rejection == Rejection.NONE) {
            throw new IllegalArgumentException("an accepted result must carry an intention");
        }
    }

    /** An accepted result wrapping {@code intention}. */
    public static IntentionParseResult ok(CitizenIntention intention) {
        // Optional.of throws NullPointerException for a null intention.
        return new IntentionParseResult(Optional.of(intention), Rejection.NONE);
    }

    /** A rejected result: no intention, with the structured {@code rejection} reason. */
    public static IntentionParseResult rejected(Rejection rejection) {
        // rejected(NONE) or rejected(null) throws IllegalArgumentException, since no intention is
        // present.
        return new IntentionParseResult(Optional.empty(), rejection);
    }

    /** {@code true} when an intention was accepted. */
    public boolean isAccepted() {
        return intention.isPresent();
    }

    /**
     * The accepted intention, or a descriptive exception for callers that have
     * already established success and want a direct accessor.
     */
    public CitizenIntention orThrow() {
        // The message names the reason, e.g. "intention was rejected: MALFORMED_JSON".
        return intention.orElseThrow(
                () -> new IllegalStateException("intention was rejected: " + rejection));
    }
}
