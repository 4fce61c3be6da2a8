package com.daltaren.minecoloniesai.citizen;

import com.daltaren.minecoloniesai.intention.CitizenIntentionType;

import java.util.Locale;
import java.util.Optional;

/**
 * The kind of long-term personal objective a citizen can carry. Each type names the behavioural
 * {@link CitizenIntentionType} it steers toward and renders a short, third-person, gender-free phrase
 * for the prompt. The phrase carries a {@link GoalStatus} qualifier and a coarse {@code band} (0-4)
 * toward the goal: the band names a REGISTER, the model phrases the particulars in character.
 */
public enum GoalType {

    /** "get better at my job" &mdash; earn experience in the citizen's own job. Anchors at the citizen's
     *  total skill XP; progress is how much of the target XP has been added since. */
    IMPROVE_AT_WORK(CitizenIntentionType.CONTINUE_WORK),

    /** "settle into a routine of sleeping at home" &mdash; spend the night at home/asleep. Inherently
     *  multi-evening: counts DISTINCT evening nights, so two evenings on one game-day count once. */
    SETTLE_AT_HOME(CitizenIntentionType.RETURN_HOME);

    private final CitizenIntentionType associatedIntention;

    GoalType(final CitizenIntentionType associatedIntention) {
        this.associatedIntention = associatedIntention;
    }

    /** The intention associated with this goal while it is active. */
    public CitizenIntentionType associatedIntention() {
        return associatedIntention;
    }

    /**
     * Renders the neutral, third-person, gender-free clause for the prompt, given the goal's
     * {@code status} and the coarse {@code band} (0-4, clamped) of progress toward it. The band names a
     * REGISTER (just started &rarr; on the verge), never an exact percentage &mdash; the model phrases the
     * specifics in character. A status of COMPLETED or FAILED ignores the band. A {@code null} status
     * renders as an empty string.
     */
    public String render(final GoalStatus status, final int band) {
        // A null status returns before the nested switches, which would throw on a null enum.
        if (status == null) {
            return "";
        }
        return switch (this) {
            // The status switch has no default, so adding a GoalStatus constant will not compile
            // until every goal type renders it.
            case IMPROVE_AT_WORK -> switch (status) {
                // The band is clamped first, e.g. -3 reads as 0 and 9 as 4.
                case ACTIVE -> switch (Math.max(0, Math.min(4, band))) {
                    case 0 -> "wants to get better at their job and is only just getting started";
                    case 1 -> "is working to get better at their job and making early progress";
                    case 2 -> "is steadily getting better at their job";
                    case 3 -> "is close to their goal of getting notably better at their job";
                    case 4 -> "has reached their goal of getting notably better at their job";
                    // Unreachable after the clamp, but an int switch expression must be
                    // exhaustive, so the default repeats band 4.
                    default -> "has reached their goal of getting notably better at their job";
                };
                // The completion text matches the top active band, so a goal reads the same
                // whether it sits at band 4 or is marked completed.
                case COMPLETED -> "has reached their goal of getting notably better at their job";
                case FAILED -> "has set aside their goal of improving at their job";
            };
            case SETTLE_AT_HOME -> switch (status) {
                case ACTIVE -> switch (Math.max(0, Math.min(4, band))) {
                    case 0 -> "wants to get into the habit of heading home to sleep each night";
                    case 1 -> "is starting to keep a routine of sleeping at home";
                    case 2 -> "is building a routine of spending the night at home";
                    case 3 -> "has nearly settled into sleeping at home every night";
                    case 4 -> "has settled into a steady routine of spending the night at home";
                    default -> "has settled into a steady routine of spending the night at home";
                };
                case COMPLETED -> "has settled into a steady routine of spending the night at home";
                // This matches the evaluator's only failure path for this type: a home that cannot
                // be resolved.
                case FAILED -> "has no home to return to right now";
            };
        };
    }

    /** Parses a goal-type name case-insensitively (trimmed), or empty if unknown. */
    public static Optional<GoalType> fromName(final String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            // Same parsing as EmotionKind.fromName: the name is trimmed and upper-cased in the
            // root locale, and an unknown name gives empty.
            return Optional.of(GoalType.valueOf(value.strip().toUpperCase(Locale.ROOT)));
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
