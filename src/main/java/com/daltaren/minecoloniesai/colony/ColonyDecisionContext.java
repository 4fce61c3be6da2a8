package com.daltaren.minecoloniesai.colony;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounded, decision-facing summary of the colony rendered into a short block of text:
 * the dominant pressure and a few of the top colony needs. It carries no action values.
 *
 * @param dominant the dominant pressure (never {@code null}; empty when there is nothing to name)
 * @param lines    the short, bounded decision-facing lines
 */
public record ColonyDecisionContext(String dominant, List<String> lines) {

    public static final int MAX_LINES = 4;

    public static final int MAX_LINE_CHARS = 100;

    public static final int MAX_TOTAL_CHARS = 320;

    /** How many top colony needs to name alongside the dominant pressure. */
    public static final int DEFAULT_TOP_NEEDS = 2;

    public ColonyDecisionContext {
        dominant = dominant == null ? "" : dominant.strip();
        lines = boundLines(lines);
    }

    public static ColonyDecisionContext empty() {
        return new ColonyDecisionContext("", List.of());
    }

    /** {@code true} when there is no meaningful signal to show. */
    public boolean isEmpty() {
        // Only the lines decide emptiness. of() always adds the dominant line, unless boundLines
        // cuts it.
        return lines.isEmpty();
    }

    /**
     * Derives a decision-facing context from a priority signal and the assessment's top
     * needs. Returns {@link #empty()} for a null or neutral signal.
     *
     * @param signal        the weighted priority signal; may be {@code null}
     * @param topNeeds      the assessment's ranked needs; the strongest are surfaced as context
     * @param topNeedsToName how many of {@code topNeeds} to name alongside the dominant pressure
     */
    public static ColonyDecisionContext of(ColonyPrioritySignal signal,
                                           List<ColonyAssessment.Finding> topNeeds,
                                           int topNeedsToName) {
        if (signal == null || signal.isNeutral()) {
            return empty();
        }
        String dominantLabel = signal.dominant().shortLabel();
        List<String> out = new ArrayList<>();
        out.add("Dominant colony pressure right now: " + dominantLabel
                + " (overall colony pressure " + signal.overallPressure() + " of 100).");
        // One of the MAX_LINES slots is kept for the dominant line. A negative request names
        // nothing.
        int cap = Math.max(0, Math.min(topNeedsToName, MAX_LINES - 1));
        if (topNeeds != null && cap > 0) {
            int named = 0;
            for (ColonyAssessment.Finding need : topNeeds) {
                if (named >= cap) {
                    break;
                }
                String line = needLine(need);
                // Findings whose kind does not resolve to a ColonyNeedKind are skipped without
                // using a slot, so later needs can still be named.
                if (line == null) {
                    continue;
                }
                out.add(line);
                named++;
            }
        }
        return new ColonyDecisionContext(dominantLabel, out);
    }

    private static String needLine(ColonyAssessment.Finding need) {
        if (need == null) {
            return null;
        }
        ColonyNeedKind kind = ColonyPrioritySignal.needKindOrNull(need.kind());
        if (kind == null) {
            return null;
        }
        String evidence = firstEvidence(need);
        // "Colony need (label): " plus up to 120 evidence chars can exceed MAX_LINE_CHARS.
        // boundLines then cuts the line at 100.
        return evidence.isEmpty()
                ? "Colony need: " + kind.shortLabel() + "."
                : "Colony need (" + kind.shortLabel() + "): " + evidence;
    }

    /** The first non-blank evidence fact, or empty. Already bounded by the finding. */
    private static String firstEvidence(ColonyAssessment.Finding need) {
        for (String line : need.evidence()) {
            if (line != null && !line.isBlank()) {
                return line.strip();
            }
        }
        return "";
    }

    private static List<String> boundLines(List<String> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        int total = 0;
        for (String line : raw) {
            if (out.size() >= MAX_LINES) {
                break;
            }
            if (line == null || line.isBlank()) {
                continue;
            }
            String trimmed = line.strip();
            if (trimmed.length() > MAX_LINE_CHARS) {
                trimmed = trimmed.substring(0, MAX_LINE_CHARS);
            }
            // The first line that would exceed the total stops the loop, so shorter lines after it
            // are dropped too. Line order is kept.
            if (total + trimmed.length() > MAX_TOTAL_CHARS) {
                break;
            }
            out.add(trimmed);
            total += trimmed.length();
        }
        return List.copyOf(out);
    }
}
