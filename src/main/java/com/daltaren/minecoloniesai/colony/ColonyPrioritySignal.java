package com.daltaren.minecoloniesai.colony;

import java.util.EnumMap;
import java.util.Map;

/**
 * A {@link ColonyAssessment} collapsed into a small, stable "what is this colony short of, and how much" signal, split across the
 * {@link ColonyPressure} domains.
 *
 * <h2>Defensive by construction</h2>
 *
 * The compact constructor copies {@link #components} into an immutable map, clamps every component and {@link #overallPressure} into
 * {@code [0,100]}, fills any missing domain with {@code 0} (so a {@link #component} lookup can never {@code NPE}), derives a missing
 * {@link #dominant} from the components, and bounds {@link #explain} — so a hand-built instance can never carry an out-of-range value or an
 * exploding explanation.
 */
public record ColonyPrioritySignal(
        Map<ColonyPressure, Integer> components,
        ColonyPressure dominant,
        int overallPressure,
        String explain) {

    /**
     * Maximum length of the one-line explanation. Longer text is truncated so the signal payload stays bounded.
     */
    public static final int MAX_EXPLAIN_CHARS = 120;

    public ColonyPrioritySignal {
        components = normalise(components);
        // The dominant is derived from the already-clamped components. A caller-supplied dominant
        // is kept even if another component is higher.
        dominant = dominant == null ? dominantOf(components) : dominant;
        overallPressure = Math.max(0, Math.min(100, overallPressure));
        // A null explanation becomes "", and anything longer than 120 characters keeps its first
        // 120.
        explain = explain == null ? "" : explain.length() > MAX_EXPLAIN_CHARS
                ? explain.substring(0, MAX_EXPLAIN_CHARS) : explain;
    }

    /**
     * The <b>neutral</b> signal: every domain {@code 0}, {@code overallPressure 0}, the dominant defaulting to the first domain, an empty
     * explanation — the safe fallback when a colony is unknown.
     */
    public static ColonyPrioritySignal neutral() {
        // values()[0] is DEFENSE, the same domain dominantOf returns when every component is 0.
        return new ColonyPrioritySignal(zeroComponents(), ColonyPressure.values()[0], 0, "");
    }

    /**
     * The projection from an assessment to the signal. Pure and read-only: it iterates the assessment's ranked needs, resolves each
     * {@link ColonyAssessment.Finding#kind() kind string} by name matching, and adds the finding's {@link Severity#pressureWeight() pressure}
     * to the matching domain. Unknown kind strings contribute nothing (fail safe). {@code overallPressure} carries the assessment's
     * {@link ColonyAssessment#pressureScore()}; {@code explain} is the first non-blank evidence line of the needs.
     */
    public static ColonyPrioritySignal from(ColonyAssessment assessment) {
        if (assessment == null) {
            return neutral();
        }
        EnumMap<ColonyPressure, Integer> raw = zeroComponents();
        for (ColonyAssessment.Finding need : assessment.needs()) {
            ColonyNeedKind kind = needKindOrNull(need.kind());
            if (kind == null) {
                continue;
            }
            // Weights of needs in the same domain add up. For example, two defense needs weighing
            // 40 and 70 sum to 110 before the clamp below.
            raw.merge(pressureFor(kind), need.severity().pressureWeight(), Integer::sum);
        }
        for (ColonyPressure pressure : ColonyPressure.values()) {
            // This clamp brings such a sum to 100; the constructor clamps again, with no further
            // effect.
            raw.put(pressure, Math.max(0, Math.min(100, raw.get(pressure))));
        }
        // overallPressure is the assessment's score, not a sum of the components, so the two can
        // disagree.
        return new ColonyPrioritySignal(raw, dominantOf(raw), assessment.pressureScore(),
                explainOf(assessment));
    }

    /** The pressure component for {@code pressure}, or {@code 0} for a {@code null} key. */
    public int component(ColonyPressure pressure) {
        // normalise fills every domain, so the default only covers a null key.
        return pressure == null ? 0 : this.components.getOrDefault(pressure, 0);
    }

    /** {@code true} when the overall pressure and every component are zero. */
    public boolean isNeutral() {
        if (overallPressure != 0) {
            return false;
        }
        for (int value : this.components.values()) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // Exhaustive classification — no default arm (compile-enforced totality)
    // ---------------------------------------------------------------------

    /**
     * The need→pressure classification. An <b>exhaustive enum-switch expression with no {@code default}</b>: adding a {@link ColonyNeedKind}
     * without an arm here is a compile error, so every need is always counted into its domain.
     */
    public static ColonyPressure pressureFor(ColonyNeedKind kind) {
        // A null kind would throw here; from() only passes kinds resolved by needKindOrNull.
        return switch (kind) {
            case ACTIVE_THREAT, RAID_INCOMING, GUARD_SHORTAGE, RECENT_LOSSES -> ColonyPressure.DEFENSE;
            case FOOD_PRESSURE -> ColonyPressure.FOOD;
            case HOUSING_SHORTAGE -> ColonyPressure.HOUSING;
            case BUILDER_BOTTLENECK, CONSTRUCTION_BACKLOG -> ColonyPressure.CONSTRUCTION;
            case UNEMPLOYMENT, WORKER_SHORTAGE, UNDERUSED_INFRASTRUCTURE, REQUEST_BACKLOG -> ColonyPressure.LABOR;
            case SICKNESS_WAVE, LOW_HAPPINESS -> ColonyPressure.HEALTH;
            case SOCIAL_INSTABILITY -> ColonyPressure.SOCIAL;
        };
    }

    /**
     * Resolves a stored need kind <em>name</em> to its {@link ColonyNeedKind}, or {@code null} when it is null, empty or names no kind. A linear
     * name match, so an unknown name never throws.
     */
    static ColonyNeedKind needKindOrNull(String name) {
        // Null and empty names both resolve to null and add no pressure.
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (ColonyNeedKind kind : ColonyNeedKind.values()) {
            if (kind.name().equals(name)) {
                return kind;
            }
        }
        return null;
    }

    private static EnumMap<ColonyPressure, Integer> zeroComponents() {
        EnumMap<ColonyPressure, Integer> map = new EnumMap<>(ColonyPressure.class);
        for (ColonyPressure pressure : ColonyPressure.values()) {
            map.put(pressure, 0);
        }
        return map;
    }

    private static Map<ColonyPressure, Integer> normalise(Map<ColonyPressure, Integer> raw) {
        EnumMap<ColonyPressure, Integer> map = new EnumMap<>(ColonyPressure.class);
        for (ColonyPressure pressure : ColonyPressure.values()) {
            // A null map or a missing domain becomes 0, and out-of-range values clamp, so -5
            // becomes 0 and 150 becomes 100.
            Integer value = raw == null ? null : raw.get(pressure);
            int safe = value == null ? 0 : value;
            map.put(pressure, Math.max(0, Math.min(100, safe)));
        }
        // Map.copyOf is unmodifiable, but its iteration order is unspecified. Code that needs
        // domain order should walk ColonyPressure.values().
        return Map.copyOf(map);
    }

    private static ColonyPressure dominantOf(Map<ColonyPressure, Integer> components) {
        ColonyPressure best = ColonyPressure.values()[0];
        int bestValue = components.getOrDefault(best, 0);
        for (ColonyPressure pressure : ColonyPressure.values()) {
            int value = components.getOrDefault(pressure, 0);
            // The strict comparison keeps the earliest domain on ties, so all-zero components give
            // DEFENSE.
            if (value > bestValue) {
                best = pressure;
                bestValue = value;
            }
        }
        return best;
    }

    private static String explainOf(ColonyAssessment assessment) {
        // Needs are scanned in rank order, and a need whose evidence is all blank is passed over.
        for (ColonyAssessment.Finding need : assessment.needs()) {
            for (String line : need.evidence()) {
                if (line != null && !line.isBlank()) {
                    // The line is stripped before the length check, so surrounding whitespace does
                    // not count toward the 120-character limit.
                    String trimmed = line.strip();
                    return trimmed.length() > MAX_EXPLAIN_CHARS
                            ? trimmed.substring(0, MAX_EXPLAIN_CHARS) : trimmed;
                }
            }
        }
        return "";
    }
}
