package com.daltaren.minecoloniesai.intention;

import java.util.Objects;
import java.util.Optional;

/**
 * A validated, structured intention produced by the AI <em>behavior</em> model.
 *
 * <p>It carries only a <em>requested</em> action: an action type, an optional
 * grounded target, and a priority. It performs no action by itself.
 *
 * <p>Instances are immutable. Every constructed instance satisfies these
 * invariants: the {@code type} is non-null; a {@code null} target becomes empty,
 * and when {@code type.requiresTarget()} the target is present and of the type's
 * {@linkplain CitizenIntentionType#requiredTargetKind() required kind}; the
 * {@code priority} is within {@link #MIN_PRIORITY}..{@link #MAX_PRIORITY}.
 * Violations are rejected eagerly via {@link IllegalArgumentException}.
 *
 * @param type     the requested intention type
 * @param target   the grounded target, if one was supplied
 * @param priority requested priority, {@link #MIN_PRIORITY}..{@link #MAX_PRIORITY}
 */
public record CitizenIntention(CitizenIntentionType type, Optional<IntentionTarget> target, int priority) {

    public static final int MIN_PRIORITY = 0;
    public static final int MAX_PRIORITY = 100;

    /** Priority applied when the model omits a priority. */
    public static final int DEFAULT_PRIORITY = 50;

    public CitizenIntention {
        Objects.requireNonNull(type, "intention type is required");
        // A null target becomes empty, so the checks below and hasTarget never see null.
        target = (target == null) ? Optional.empty() : target;
        // Both bounds are inclusive: 0 and 100 are accepted, 101 throws.
        if (priority < MIN_PRIORITY || priority > MAX_PRIORITY) {
            throw new IllegalArgumentException(
                    "priority out of range [" + MIN_PRIORITY + ", " + MAX_PRIORITY + "]: " + priority);
        }
        if (type.requiresTarget() && target.isEmpty()) {
            throw new IllegalArgumentException(type + " requires a target");
        }
        // target.get() is safe here because the empty case already threw above. Types with an
        // OPTIONAL or NONE rule accept a target of any kind.
        if (type.requiresTarget() && type.requiredTargetKind().isPresent()
                && target.get().kind() != type.requiredTargetKind().get()) {
            throw new IllegalArgumentException(type + " requires a "
                    + type.requiredTargetKind().get() + " target, got " + target.get().kind());
        }
    }

    /** A target-less intention (e.g. {@code IDLE}, {@code EAT}, {@code RETURN_HOME}). */
    public static CitizenIntention of(CitizenIntentionType type, int priority) {
        return new CitizenIntention(type, Optional.empty(), priority);
    }

    /** A targeted intention. {@code target} is required when {@code type.requiresTarget()}. */
    public static CitizenIntention of(CitizenIntentionType type, IntentionTarget target, int priority) {
        // ofNullable lets a null target reach the constructor, which throws
        // IllegalArgumentException if the type requires one.
        return new CitizenIntention(type, Optional.ofNullable(target), priority);
    }

    /** {@code true} when this intention carries a grounded target. */
    public boolean hasTarget() {
        return target.isPresent();
    }
}
