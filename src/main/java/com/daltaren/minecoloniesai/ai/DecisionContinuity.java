package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.mind.DecisionObservation;

/**
 * A bounded outcome the character already lived, carried forward so the next model call can
 * continue in character: what was decided, how it turned out, and in what words.
 *
 * <p>Derived from a {@link DecisionObservation}; this record bounds the detail again at
 * construction because continuity text is read back into later prompts.
 *
 * @param intention the proposed intention type name, or empty when none was available
 * @param outcome   the outcome name
 * @param detail    what happened, bounded
 */
public record DecisionContinuity(String intention, String outcome, String detail) {

    /**
     * Longer details are cut to 240 characters plus "…", e.g. a 300-character detail becomes 241
     * characters.
     */
    private static final int MAX_DETAIL_CHARS = 240;

    /**
     * Nulls become empty strings and all fields are stripped. Only detail is length-bounded.
     */
    public DecisionContinuity {
        intention = intention == null ? "" : intention.strip();
        outcome = outcome == null ? "" : outcome.strip();
        detail = bound(detail);
    }

    public static DecisionContinuity empty() {
        return new DecisionContinuity("", "", "");
    }

    /**
     * Lifts an existing observation into continuity form; a null observation yields {@link #empty()}.
     */
    public static DecisionContinuity from(DecisionObservation observation) {
        if (observation == null) {
            return empty();
        }
        return new DecisionContinuity(
                observation.proposedTypeOptional().map(Enum::name).orElse(""),
                observation.outcome().name(),
                observation.detail());
    }

    public boolean isEmpty() {
        return intention.isBlank() && outcome.isBlank() && detail.isBlank();
    }

    private static String bound(String value) {
        // Null or blank input becomes "", so isEmpty() can rely on non-null fields.
        if (value == null || value.isBlank()) {
            return "";
        }
        String trimmed = value.strip();
        return trimmed.length() <= MAX_DETAIL_CHARS ? trimmed : trimmed.substring(0, MAX_DETAIL_CHARS) + "…";
    }
}
