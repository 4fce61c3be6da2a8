package com.daltaren.minecoloniesai.colony;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns a {@link ColonyAssessment} into a SHORT human-readable phrase (e.g. "stable and growing", "under pressure - defense and food",
 * "on the back foot - raid"). Pure derivation from the already-ranked assessment — no I/O, no MineColonies call, so it can be called every turn
 * for free.
 *
 * <p>Deterministic priority order (highest first):
 * <ol>
 *   <li>{@code on the back foot - raid} — an active-threat need is present;</li>
 *   <li>{@code stable and growing} / {@code stable} — no needs or a zero pressure score, growing when there is expansion, housing or idle-worker
 *       headroom;</li>
 *   <li>{@code under pressure - <top-2 categories>} — a HIGH-or-worse need or a pressure score of at least 25;</li>
 *   <li>{@code strained - <top-2 categories>} — otherwise.</li>
 * </ol>
 *
 * <p>The result is bounded to {@link #MAX_LENGTH} and never empty. A null assessment yields the fail-safe {@code "unknown"}.
 */
public final class ColonyPosture {

    /** Hard cap on the posture phrase length. */
    public static final int MAX_LENGTH = 64;

    private ColonyPosture() {
    }

    /**
     * Returns the short posture phrase for {@code assessment}. Null-safe: a null assessment yields {@code "unknown"}. The result is length-capped and
     * never null or blank.
     */
    public static String describe(ColonyAssessment assessment) {
        if (assessment == null) {
            return "unknown";
        }
        String phrase = classify(assessment);
        // The current phrases fit well within the cap. The longest, "under pressure - construction
        // and workforce", is 43 characters.
        return phrase.length() <= MAX_LENGTH ? phrase : phrase.substring(0, MAX_LENGTH);
    }

    /** Applies the priority order documented on the class. Pure. */
    private static String classify(ColonyAssessment a) {
        List<ColonyAssessment.Finding> needs = a.needs();

        // 1) An active raid is the most urgent posture fact.
        if (hasKind(needs, ColonyNeedKind.ACTIVE_THREAT)) {
            return "on the back foot - raid";
        }

        int score = a.pressureScore();
        // A score of 0 reads as stable even when needs are present.
        if (needs.isEmpty() || score == 0) {
            // No pressing needs: growing if there is headroom, plain stable otherwise.
            return growing(a) ? "stable and growing" : "stable";
        }

        List<String> categories = topCategories(needs, 2);
        // The tail is empty when no need names a known kind, which leaves a bare "under pressure"
        // or "strained".
        String tail = categories.isEmpty() ? "" : " - " + String.join(" and ", categories);
        boolean anyHigh = needs.stream().anyMatch(f -> f.severity().atLeast(Severity.HIGH));

        // A HIGH-or-worse need or an elevated score reads as "under pressure".
        if (anyHigh || score >= 25) {
            return "under pressure" + tail;
        }
        // Otherwise the colony is "strained".
        return "strained" + tail;
    }

    /** {@code true} when a finding of {@code kind} is present. */
    private static boolean hasKind(List<ColonyAssessment.Finding> findings, ColonyNeedKind kind) {
        // This matches on the enum constant name, not on the label.
        return findings.stream().anyMatch(f -> f.kind().equals(kind.name()));
    }

    /** Up to {@code limit} distinct short category labels of the top-ranked findings, preserving rank order. */
    private static List<String> topCategories(List<ColonyAssessment.Finding> needs, int limit) {
        // Insertion order keeps rank order while dropping repeated labels. For example,
        // GUARD_SHORTAGE, RAID_INCOMING, FOOD_PRESSURE gives "defense and food".
        Set<String> labels = new LinkedHashSet<>();
        for (ColonyAssessment.Finding f : needs) {
            ColonyNeedKind kind = kindOf(f.kind());
            if (kind != null) {
                labels.add(kind.shortLabel());
            }
            if (labels.size() >= limit) {
                break;
            }
        }
        return new ArrayList<>(labels);
    }

    /** The matching {@link ColonyNeedKind}, or {@code null} for an unknown kind string (fail safe). */
    private static ColonyNeedKind kindOf(String name) {
        // An unknown or null name returns null instead of throwing as valueOf would.
        for (ColonyNeedKind kind : ColonyNeedKind.values()) {
            if (kind.name().equals(name)) {
                return kind;
            }
        }
        return null;
    }

    /** {@code true} when there is expansion, housing or idle-worker headroom worth calling the colony growing. */
    private static boolean growing(ColonyAssessment a) {
        // PRODUCTION_HEADROOM and SOCIAL_COHESION do not count toward "growing".
        return a.opportunities().stream().anyMatch(f ->
                f.kind().equals(ColonyOpportunityKind.EXPANSION_CAPACITY.name())
                        || f.kind().equals(ColonyOpportunityKind.HOUSING_HEADROOM.name())
                        || f.kind().equals(ColonyOpportunityKind.IDLE_WORKERS.name()));
    }
}
