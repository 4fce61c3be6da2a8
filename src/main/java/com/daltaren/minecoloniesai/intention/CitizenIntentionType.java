package com.daltaren.minecoloniesai.intention;

import java.util.Locale;
import java.util.Optional;

/**
 * The fixed vocabulary of intentions a citizen's AI <em>behavior</em> model may
 * request as structured data.
 *
 * <p>The intention parser accepts only values listed here and rejects any other
 * intention name (see {@code CitizenIntentionParser}).
 *
 * <p>{@link ExecutionSupport} records whether an intention can execute with the
 * current runtime or is only recognised.
 */
public enum CitizenIntentionType {

    /** Resume the citizen's current assigned work. */
    CONTINUE_WORK(TargetRule.NONE),

    /** Return to the assigned colony workplace. */
    RETURN_TO_WORK(TargetRule.NONE),

    /** A request to gather or collect materials; recognised only. */
    GATHER(TargetRule.NONE),

    /** A request to fetch a resource for a player; recognised only. */
    FETCH_RESOURCE(TargetRule.NONE),

    /** Eat a meal. */
    EAT(TargetRule.NONE),

    /** Obtain food. */
    GET_FOOD(TargetRule.NONE),

    /** Rest. */
    REST(TargetRule.NONE),

    /** Sleep. */
    SLEEP(TargetRule.NONE),

    /** Move to a location target. */
    MOVE_TO(TargetRule.REQUIRED_LOCATION),

    /** Visit a specific citizen. */
    VISIT(TargetRule.REQUIRED_CITIZEN),

    /** Follow a specific player. */
    FOLLOW_PLAYER(TargetRule.REQUIRED_PLAYER),

    /** Follow a specific citizen. */
    FOLLOW_CITIZEN(TargetRule.REQUIRED_CITIZEN),

    /** Stop following. */
    STOP_FOLLOWING(TargetRule.NONE),

    /** Return to the citizen's own home. */
    RETURN_HOME(TargetRule.NONE),

    /** Socialize, optionally with a target. */
    SOCIALIZE(TargetRule.OPTIONAL),

    /** Help a specific citizen (requires a citizen target). */
    HELP_CITIZEN(TargetRule.REQUIRED_CITIZEN),

    /** Invite someone into an activity; recognised only. */
    INVITE_ACTIVITY(TargetRule.OPTIONAL),

    /** Accept an activity invitation; recognised only. */
    ACCEPT_ACTIVITY(TargetRule.NONE),

    /** Decline an activity invitation. */
    DECLINE_ACTIVITY(TargetRule.NONE),

    /** Assist a specific citizen; recognised only. */
    ASSIST(TargetRule.REQUIRED_CITIZEN),

    /** Do nothing (a target-less fallback). */
    IDLE(TargetRule.NONE);

    /** Whether an intention can execute with the current runtime. */
    public enum ExecutionSupport {
        SUPPORTED,
        /** Recognized only; no execution is available yet. */
        FRAMEWORK_ONLY
    }

    /** How an intention's target must be treated. */
    public enum TargetRule {
        /** No target is required. */
        NONE,
        /** A target is allowed but not required. */
        OPTIONAL,
        /** A player target is required. */
        REQUIRED_PLAYER,
        /** A citizen target is required. */
        REQUIRED_CITIZEN,
        /** A location target is required. */
        REQUIRED_LOCATION
    }

    private final TargetRule targetRule;

    CitizenIntentionType(final TargetRule targetRule) {
        this.targetRule = targetRule;
    }

    /** The target constraint this intention imposes. */
    public TargetRule targetRule() {
        return targetRule;
    }

    /**
     * Only the cases listed here are FRAMEWORK_ONLY. Every other constant falls to the default, so
     * a new constant is SUPPORTED unless it is added here.
     */
    public ExecutionSupport executionSupport() {
        switch (this) {
            case GATHER -> {
                return ExecutionSupport.FRAMEWORK_ONLY;
            }
            case FETCH_RESOURCE -> {
                return ExecutionSupport.FRAMEWORK_ONLY;
            }
            case INVITE_ACTIVITY, ACCEPT_ACTIVITY -> {
                return ExecutionSupport.FRAMEWORK_ONLY;
            }
            case ASSIST -> {
                return ExecutionSupport.FRAMEWORK_ONLY;
            }
            default -> {
                return ExecutionSupport.SUPPORTED;
            }
        }
    }

    /**
     * True for every constant not listed as FRAMEWORK_ONLY in executionSupport.
     */
    public boolean hasSupportedExecution() {
        return executionSupport() == ExecutionSupport.SUPPORTED;
    }

    /** Whether this intention cannot be meaningfully produced without a target. */
    public boolean requiresTarget() {
        // The switch has no default, so adding a TargetRule constant stops compilation until this
        // switch and requiredTargetKind handle it.
        return switch (targetRule) {
            case REQUIRED_PLAYER, REQUIRED_CITIZEN, REQUIRED_LOCATION -> true;
            case NONE, OPTIONAL -> false;
        };
    }

    /** The {@link IntentionTarget.Kind} an accompanying target must be, when required. */
    public Optional<IntentionTarget.Kind> requiredTargetKind() {
        // NONE and OPTIONAL give empty, so a target supplied for an OPTIONAL type is never
        // kind-checked.
        return switch (targetRule) {
            case REQUIRED_PLAYER -> Optional.of(IntentionTarget.Kind.PLAYER);
            case REQUIRED_CITIZEN -> Optional.of(IntentionTarget.Kind.CITIZEN);
            case REQUIRED_LOCATION -> Optional.of(IntentionTarget.Kind.LOCATION);
            case NONE, OPTIONAL -> Optional.empty();
        };
    }

    /**
     * Resolves a name to an intention type, case-insensitively and after
     * trimming surrounding whitespace. Returns empty — never throws — for
     * {@code null}, blank, or any name not in this vocabulary.
     */
    public static Optional<CitizenIntentionType> fromName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        // Locale.ROOT keeps "idle" becoming "IDLE" whatever the default locale. A blank name
        // strips to a string that matches no constant.
        String normalised = name.strip().toUpperCase(Locale.ROOT);
        // Compares names directly instead of calling valueOf, so an unknown name gives empty
        // rather than an exception.
        for (CitizenIntentionType type : values()) {
            if (type.name().equals(normalised)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
