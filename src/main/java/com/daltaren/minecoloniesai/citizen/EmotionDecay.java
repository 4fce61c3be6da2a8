package com.daltaren.minecoloniesai.citizen;

import java.util.EnumMap;
import java.util.Map;

/**
 * Models the elapsed-tick decay of emotion intensities. Each emotion drifts back toward its
 * baseline via exponential half-life decay:
 *
 * <pre>  intensity(t) = baseline + (intensity(0) - baseline) * 0.5^(elapsedTicks / halfLife)</pre>
 *
 * A scale factor multiplies each per-emotion half-life, and residuals within {@link #SNAP_EPS}
 * snap to the baseline so an emotion cannot asymptote just above it forever.
 *
 * <p>Pure (no Minecraft dependencies).
 */
public final class EmotionDecay
{
    /**
     * Residual distance from the baseline (in intensity points) at or below which the emotion snaps
     * to the baseline. Half-life decay only approaches the baseline asymptotically, so without this
     * an emotion could linger just off the baseline forever.
     */
    public static final int SNAP_EPS = 1;

    /**
     * Floor applied to each explicitly configured half-life, so a half-life of 0 (or a negative
     * value) clamps to "decay almost immediately".
     */
    public static final long MIN_HALF_LIFE_TICKS = 1L;

    private final Map<EmotionKind, Long> halfLifeTicks;

    private EmotionDecay(final Map<EmotionKind, Long> halfLifeTicks)
    {
        // The caller's map is copied into this model's own EnumMap, so later changes to it have no
        // effect here.
        this.halfLifeTicks = new EnumMap<>(halfLifeTicks);
    }

    /** Builds a model from the built-in per-emotion half-life defaults. */
    public static EmotionDecay defaults()
    {
        final Map<EmotionKind, Long> map = new EnumMap<>(EmotionKind.class);
        for (final EmotionKind kind : EmotionKind.values())
        {
            // Defaults are used as-is, without the MIN_HALF_LIFE_TICKS floor that of() applies.
            // decay still floors the scaled half-life at 1 tick.
            map.put(kind, kind.defaultHalfLifeTicks());
        }
        return new EmotionDecay(map);
    }

    /** Builds a model from explicit per-emotion half-lives, with each floored at {@link #MIN_HALF_LIFE_TICKS}. */
    public static EmotionDecay of(final long angerHalfLife, final long fearHalfLife, final long happinessHalfLife, final long stressHalfLife)
    {
        final Map<EmotionKind, Long> map = new EnumMap<>(EmotionKind.class);
        map.put(EmotionKind.ANGER, Math.max(MIN_HALF_LIFE_TICKS, angerHalfLife));
        map.put(EmotionKind.FEAR, Math.max(MIN_HALF_LIFE_TICKS, fearHalfLife));
        map.put(EmotionKind.HAPPINESS, Math.max(MIN_HALF_LIFE_TICKS, happinessHalfLife));
        map.put(EmotionKind.STRESS, Math.max(MIN_HALF_LIFE_TICKS, stressHalfLife));
        return new EmotionDecay(map);
    }

    /** @return the base (unscaled) half-life in ticks for {@code kind} */
    public long halfLifeTicks(final EmotionKind kind)
    {
        // Any kind missing from the map falls back to its default half-life.
        return halfLifeTicks.getOrDefault(kind, kind.defaultHalfLifeTicks());
    }

    /**
     * Decays one emotion intensity for the elapsed ticks, moving it back toward its baseline. The
     * result is bounded between the baseline and the starting intensity, then snapped to the
     * baseline once within {@link #SNAP_EPS}.
     *
     * @param kind           the emotion component
     * @param current        the stored intensity
     * @param elapsedTicks   ticks elapsed since the emotion state was last advanced
     * @param halfLifeScale  multiplier applied to the per-emotion half-life
     */
    public int decay(final EmotionKind kind, final int current, final long elapsedTicks, final double halfLifeScale)
    {
        final int baseline = kind.baseline();
        // Zero or negative elapsed time leaves the value unchanged.
        if (elapsedTicks <= 0L || current == baseline)
        {
            return current;
        }

        // The 1-tick floor keeps a zero or tiny scale from dividing by zero. For example, a
        // half-life of 200 with scale 0.5 gives 100 ticks.
        final double scaledHalfLife = Math.max(1.0, halfLifeTicks(kind) * halfLifeScale);
        // With baseline 0 and current 80, one half-life gives factor 0.5 and 40, and two
        // half-lives give 0.25 and 20.
        final double factor = Math.pow(0.5, (double) elapsedTicks / scaledHalfLife);

        // Value relaxes towards the baseline, never past it.
        long rounded = Math.round(baseline + (current - baseline) * factor);
        // Bound to [current, baseline] (handles values on either side of the baseline).
        final long low = Math.min(baseline, current);
        final long high = Math.max(baseline, current);
        rounded = Math.max(low, Math.min(high, rounded));

        // Snap a near-baseline residual onto the baseline.
        if (Math.abs(rounded - baseline) <= SNAP_EPS)
        {
            rounded = baseline;
        }

        // rounded always lies between two ints, so the cast cannot overflow before
        // EmotionKind.clamp.
        return EmotionKind.clamp((int) rounded);
    }
}
