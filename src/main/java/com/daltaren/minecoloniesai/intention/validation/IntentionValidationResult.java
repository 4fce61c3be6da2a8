package com.daltaren.minecoloniesai.intention.validation;

import com.daltaren.minecoloniesai.intention.CitizenIntention;

import java.util.Objects;

/**
 * The outcome of validating one {@link CitizenIntention}. Pairs the original intention with an
 * enumerated {@link Rejection} reason, so callers can drop rejected intentions and tests can
 * assert the <em>exact</em> rejection cause.
 *
 * <p>This is a pure data holder. A {@link Rejection#NONE NONE} result means the intention is
 * <em>structurally possible</em> against the snapshot — never that the server will honor it.</p>
 */
public record IntentionValidationResult(CitizenIntention intention, Rejection rejection) {
    /** Why an intention was accepted or rejected. */
    public enum Rejection {
        /** Accepted: structurally possible against the current snapshot. */
        NONE,
        /** The target reference is missing, malformed, of the wrong kind, or the actor itself. */
        INVALID_TARGET,
        /** A targeted citizen/player/location could not be found. */
        TARGET_NOT_FOUND,
        /** The citizen's current state makes this activity impossible or a no-op. */
        IMPOSSIBLE_IN_CURRENT_STATE,
        /** A colony-wide or higher-priority self state (raid, sickness, mourning, …) blocks it. */
        BLOCKED_BY_HIGHER_PRIORITY_STATE,
        /** A required condition is missing (no job, no bed, no home, …). */
        MISSING_REQUIRED_CONDITION,
        /** The colony has no building that can serve food. */
        NO_EAT_CAPABLE_BUILDING,
        /** The intention type is not validatable. */
        UNSUPPORTED_INTENTION
    }

    /**
     * The constructor accepts any non-null reason, including NONE. Only rejected() forbids NONE,
     * so accepted() and rejected() always agree with isAccepted().
     */
    public IntentionValidationResult {
        Objects.requireNonNull(intention, "intention is required");
        Objects.requireNonNull(rejection, "rejection is required (use Rejection.NONE for accepted)");
    }

    /** An accepted result for {@code intention}. */
    public static IntentionValidationResult accepted(CitizenIntention intention) {
        return new IntentionValidationResult(intention, Rejection.NONE);
    }

    /** A rejected result with the given {@code reason} (must not be {@link Rejection#NONE}). */
    public static IntentionValidationResult rejected(CitizenIntention intention, Rejection reason) {
        // A null reason throws NullPointerException before the NONE comparison, because
        // requireNonNull returns its argument inside the same expression.
        if (Objects.requireNonNull(reason, "reason is required") == Rejection.NONE) {
            throw new IllegalArgumentException("a rejection needs a non-NONE reason");
        }
        return new IntentionValidationResult(intention, reason);
    }

    /** True when this intention is accepted (structurally possible). */
    public boolean isAccepted() {
        // Accepted means exactly NONE; every other reason counts as rejected.
        return rejection == Rejection.NONE;
    }
}
