package com.daltaren.minecoloniesai.social;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A derived, read-only view of what one colony collectively thinks of other colony-mates - a
 * projection of each citizen's outbound affinity view, never a new source of truth and never editable.
 *
 * <p>Each target gets a score (mean of everyone's current affinity toward the target) plus a
 * contributor count.</p>
 */
public final class ReputationIndex {

    /** Score reported for a target nobody has an opinion on. */
    public static final int NEUTRAL = 0;

    /**
     * @param targetKey     the person being thought about, as an affinity-map key (e.g. "citizen:42")
     * @param score         mean of current outbound affinity toward the target, -100..100
     * @param contributors  how many colony-mates have any opinion of them at all
     */
    public record TargetReputation(String targetKey, int score, int contributors) {
    }

    private final int colonyId;
    private final Map<String, TargetReputation> byTarget;

    private ReputationIndex(int colonyId, Map<String, TargetReputation> byTarget) {
        this.colonyId = colonyId;
        this.byTarget = byTarget;
    }

    public static ReputationIndex empty(int colonyId) {
        return new ReputationIndex(colonyId, Map.of());
    }

    /**
     * Projects a reputation index from every colony-mate's outbound affinity view. Entries are
     * aggregate statistics only.
     */
    public static ReputationIndex build(int colonyId, List<Map<String, Integer>> outboundAffinityViews) {
        // Sums are held in a long so that many views cannot overflow before averaging.
        Map<String, long[]> acc = new TreeMap<>();           // targetKey -> [sum, count]
        if (outboundAffinityViews != null) {
            for (Map<String, Integer> view : outboundAffinityViews) {
                if (view == null) {
                    continue;
                }
                for (Map.Entry<String, Integer> entry : view.entrySet()) {
                    String target = entry.getKey();
                    // Null or blank target keys are dropped entirely and add no contributor.
                    if (target == null || target.isBlank()) {
                        continue;
                    }
                    // Each value is clamped to -100..100 before summing. A null value counts as 0
                    // but still adds a contributor.
                    int affinity = Math.max(-100, Math.min(100,
                            entry.getValue() == null ? 0 : entry.getValue()));
                    long[] slot = acc.computeIfAbsent(target, k -> new long[2]);
                    slot[0] += affinity;
                    slot[1]++;
                }
            }
        }
        Map<String, TargetReputation> byTarget = new TreeMap<>();
        for (Map.Entry<String, long[]> entry : acc.entrySet()) {
            long[] slot = entry.getValue();
            // The mean is rounded half up. Example: 100, 50 and -20 give 130 / 3 = 43.3, which
            // becomes 43. A mean of -2.5 becomes -2.
            int score = slot[1] == 0 ? NEUTRAL : (int) Math.max(-100, Math.min(100, Math.round((double) slot[0] / slot[1])));
            byTarget.put(entry.getKey(), new TargetReputation(entry.getKey(), score, (int) slot[1]));
        }
        // The stored map is immutable. Its order does not matter because ranked() sorts on its
        // own.
        return new ReputationIndex(colonyId, Map.copyOf(byTarget));
    }

    public int colonyId() {
        return colonyId;
    }

    /** The colony's mean feeling about {@code targetKey}, or {@link #NEUTRAL} if nobody has expressed one. */
    public int reputationOf(String targetKey) {
        // A known target with score 0 and an unknown target both return 0; use knows() to tell
        // them apart.
        TargetReputation entry = targetKey == null ? null : byTarget.get(targetKey);
        return entry == null ? NEUTRAL : entry.score();
    }

    public boolean knows(String targetKey) {
        return targetKey != null && byTarget.containsKey(targetKey);
    }

    /** Everything the colony has an opinion on, strongest opinions first. */
    public List<TargetReputation> ranked() {
        List<TargetReputation> all = new ArrayList<>(byTarget.values());
        // Ranking is by distance from neutral, so -80 comes before 60. Equal strengths fall back
        // to key order.
        all.sort(Comparator.comparingInt((TargetReputation r) -> -Math.abs(r.score()))
                .thenComparing(TargetReputation::targetKey));
        return List.copyOf(all);
    }

    public int size() {
        return byTarget.size();
    }
}
