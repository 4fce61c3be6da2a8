package com.daltaren.minecoloniesai.mind;

import com.daltaren.minecoloniesai.citizen.MemoryCategory;
import com.daltaren.minecoloniesai.citizen.MemoryConfidence;

import java.util.Locale;
import java.util.Optional;

/**
 * Converts a {@link DecisionObservation} into a first-person personal-experience
 * draft. Pure: derived from the recorded {@link DecisionObservation.Outcome}, the
 * proposed intention type and a sanitised detail line.
 *
 * <p>Only {@code EXPERIENCE} records are producible here. Non-adoption (model
 * unavailable / generation or parser rejection) produces no record.
 */
public final class DecisionExperienceMemory {

    /** Hard ceiling on a draft's text. */
    public static final int MAX_TEXT_CHARS = 180;

    /** Hard ceiling on the sanitised detail quote. */
    public static final int MAX_DETAIL_CHARS = 60;

    /** Importance for a routine executed/completed record (low-ish). */
    public static final int ROUTINE_IMPORTANCE = 16;
    /** Importance for a setback (validation/world-change/unsupported/failure) record. */
    public static final int SETBACK_IMPORTANCE = 26;

    private DecisionExperienceMemory() {
    }

    /**
     * A grounded draft ready to write as an {@code OBSERVED}
     * {@code EXPERIENCE} record.
     */
    public record GroundedExperience(
            MemoryCategory category,
            String subject,
            String text,
            int importance,
            MemoryConfidence confidence) {
    }

    /** Draft a personal-experience record from a recorded exchange outcome, or empty. */
    public static Optional<GroundedExperience> draftFrom(DecisionObservation observation) {
        if (observation == null) {
            return Optional.empty();
        }
        DecisionObservation.Outcome outcome = observation.outcome();
        // Non-adoption outcomes stop here, so a citizen keeps no memory of failed model calls.
        if (outcome == null || !recordable(outcome)) {
            return Optional.empty();
        }
        // Type names become words, e.g. RETURN_TO_WORK becomes "return to work"; empty when no
        // type was proposed.
        String intent = observation.proposedTypeOptional()
                .map(t -> t.name().toLowerCase(Locale.ROOT).replace('_', ' '))
                .orElse("");
        String outcomePhrase = phraseFor(outcome);

        StringBuilder text = new StringBuilder();
        if (intent.isBlank()) {
            text.append("Previously made an autonomous decision; recorded outcome: ")
                    .append(outcomePhrase).append('.');
        } else {
            text.append("Previously chose to ").append(intent)
                    .append("; recorded outcome: ").append(outcomePhrase).append('.');
        }
        String detail = sanitiseDetail(observation.detail());
        if (!detail.isBlank()) {
            text.append(" (recorded detail: ").append(detail).append(')');
        }
        // Cuts to 179 chars, drops trailing whitespace and appends a one-char ellipsis, so the
        // text never exceeds MAX_TEXT_CHARS. Example: a 200-char draft becomes at most 180 chars.
        String bounded = text.length() > MAX_TEXT_CHARS
                ? text.substring(0, MAX_TEXT_CHARS - 1).stripTrailing() + "…"
                : text.toString();

        int importance = isSetback(outcome) ? SETBACK_IMPORTANCE : ROUTINE_IMPORTANCE;
        return Optional.of(new GroundedExperience(
                MemoryCategory.EXPERIENCE, "self", bounded, importance, MemoryConfidence.OBSERVED));
    }

    /** Outcomes that produce a personal-experience record. */
    private static boolean recordable(DecisionObservation.Outcome outcome) {
        // No default branch: adding an Outcome constant fails to compile until it is classified
        // here.
        return switch (outcome) {
            case ABORTED_WORLD_CHANGED,
                 UNSUPPORTED_EXECUTION,
                 EXECUTED,
                 EXECUTION_FAILED,
                 EXECUTION_COMPLETED,
                 VALIDATION_REJECTED -> true;
            // Non-adoption / no usable intention: nothing to record.
            case MODEL_UNAVAILABLE, GENERATION_ERROR, PARSER_REJECTED -> false;
        };
    }

    public static boolean isSetback(DecisionObservation.Outcome outcome) {
        // Uses default, so a new Outcome counts as routine unless listed; a null outcome throws
        // NullPointerException.
        return switch (outcome) {
            case ABORTED_WORLD_CHANGED,
                 UNSUPPORTED_EXECUTION,
                 EXECUTION_FAILED,
                 VALIDATION_REJECTED -> true;
            default -> false;
        };
    }

    private static String phraseFor(DecisionObservation.Outcome outcome) {
        // Exhaustive like recordable; the non-adoption phrase is never reached from draftFrom
        // because those outcomes are filtered out first.
        return switch (outcome) {
            case EXECUTED -> "it was started";
            case EXECUTION_COMPLETED -> "it was carried out";
            case EXECUTION_FAILED -> "the attempt to carry it out failed";
            case ABORTED_WORLD_CHANGED -> "the situation had changed and it was not carried out";
            case UNSUPPORTED_EXECUTION -> "there was no way to carry it out";
            case VALIDATION_REJECTED -> "it was rejected by validation";
            case MODEL_UNAVAILABLE, GENERATION_ERROR, PARSER_REJECTED -> "no usable result";
        };
    }

    /**
     * Character whitelist + length cap over the detail quote: stripped to a
     * readable allow-set (letters, digits, underscore, hyphen, space) and cut
     * to {@link #MAX_DETAIL_CHARS}.
     */
    private static String sanitiseDetail(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        // Each disallowed character becomes a space and whitespace runs collapse, e.g. "target:
        // gone!" becomes "target gone". Letters and digits of any script are kept.
        String cleaned = raw.strip().replaceAll("[^\\p{L}\\p{N}_\\- ]", " ").replaceAll("\\s+", " ").strip();
        if (cleaned.isBlank()) {
            return "";
        }
        // The strip after cutting removes a space left at the cut point.
        return cleaned.length() > MAX_DETAIL_CHARS
                ? cleaned.substring(0, MAX_DETAIL_CHARS).strip() : cleaned;
    }
}
