package com.daltaren.minecoloniesai.citizen;

import java.util.EnumMap;
import java.util.Map;

/**
 * Pure, time-based relationship-decay policy. Decaying relationship dimensions drift back toward
 * their neutral baseline over <em>game time</em>, so a long-absent grudge or a remembered favor
 * slowly fades instead of persisting forever.
 *
 * <p>Decay is a half-life curve on the distance from baseline:
 * {@code value' = baseline + (value - baseline) * 0.5^(elapsed / halfLife)}, measured in elapsed
 * game ticks. Decay is <em>symmetric</em>: it pulls both positive and negative states toward
 * neutral, never overshoots the baseline, and snaps to it once within {@link #SNAP_EPS}.
 */
public final class RelationshipDecay {

    /** When a decayed value is within this distance of the baseline, snap to the baseline. */
    public static final int SNAP_EPS = 1;

    /** Floor for a configured half-life so the decay factor is always well-defined (no divide-by-zero). */
    public static final long MIN_HALF_LIFE_TICKS = 1L;

    private final Map<RelationshipDimension, Long> halfLifeTicks;

    private RelationshipDecay(Map<RelationshipDimension, Long> halfLifeTicks) {
        // The map is copied into its own EnumMap, so later changes to the caller's map have no
        // effect.
        this.halfLifeTicks = new EnumMap<>(halfLifeTicks);
    }

    /** Default decay using each dimension's built-in half-life. */
    public static RelationshipDecay defaults() {
        Map<RelationshipDimension, Long> half = new EnumMap<>(RelationshipDimension.class);
        for (RelationshipDimension dimension : RelationshipDimension.values()) {
            half.put(dimension, dimension.defaultHalfLifeTicks());
        }
        return new RelationshipDecay(half);
    }

    /** Decay using tunable half-lives for affinity and trust; familiarity gets a zero half-life. */
    public static RelationshipDecay of(long affinityHalfLifeTicks, long trustHalfLifeTicks) {
        Map<RelationshipDimension, Long> half = new EnumMap<>(RelationshipDimension.class);
        // Tuned half-lives are floored at 1 tick. Zero or negative input becomes 1.
        half.put(RelationshipDimension.AFFINITY, Math.max(MIN_HALF_LIFE_TICKS, affinityHalfLifeTicks));
        half.put(RelationshipDimension.TRUST, Math.max(MIN_HALF_LIFE_TICKS, trustHalfLifeTicks));
        // The 0 half-life is still floored to MIN_HALF_LIFE_TICKS inside decay if familiarity
        // decays.
        half.put(RelationshipDimension.FAMILIARITY, 0L);
        return new RelationshipDecay(half);
    }

    public long halfLifeTicks(RelationshipDimension dimension) {
        // Dimensions missing from the map use their built-in half-life.
        return halfLifeTicks.getOrDefault(dimension, dimension.defaultHalfLifeTicks());
    }

    /**
     * Decays {@code current} toward {@code dimension}'s baseline over {@code elapsedTicks} of game
     * time, clamping to the valid range. Returns {@code current} unchanged when the dimension does
     * not decay, when no time has elapsed, or when it is already at baseline.
     */
    public int decay(RelationshipDimension dimension, int current, long elapsedTicks) {
        int baseline = dimension.baseline();
        if (!dimension.decays() || elapsedTicks <= 0L || current == baseline) {
            return current;
        }
        double halfLife = Math.max(MIN_HALF_LIFE_TICKS, halfLifeTicks(dimension));
        // Example: current 40, baseline 0. One half-life gives 20, two give 10.
        double factor = Math.pow(0.5D, (double) elapsedTicks / halfLife);
        long decayed = Math.round(baseline + (current - baseline) * factor);
        // Never overshoot past the baseline (the half-life curve cannot cross it).
        long lo = Math.min(baseline, current);
        long hi = Math.max(baseline, current);
        // Keeps rounding from pushing the value past the baseline or beyond where it started.
        decayed = Math.max(lo, Math.min(hi, decayed));
        // For example, a decayed value of 1 over a baseline of 0 snaps to 0, so the value actually
        // reaches neutral.
        if (Math.abs(decayed - baseline) <= SNAP_EPS) {
            decayed = baseline;
        }
        return dimension.clamp((int) decayed);
    }

}
