package com.daltaren.minecoloniesai.citizen;

import java.util.Locale;
import java.util.Optional;

/**
 * The four emotions a citizen carries. Each has a {@link #baseline()} it drifts back toward and a
 * {@link #defaultHalfLifeTicks()}: how long an excursion of that emotion takes to halve once it stops
 * being fed. Values are on a single 0-100 scale with {@link #MIN}..{@link #MAX}; the resting point
 * (baseline) is always 0, so a pure number unambiguously means "how far from calm", and the two
 * "negative-pull" emotions ({@link #ANGER}, {@link #FEAR}) simply pin their baseline at 0 too. That
 * keeps the math uniform ({@code deviation = value - baseline} is just {@code value}).
 *
 * <p>Half-lives are in in-game ticks (a full day is 24000): stress lingers longest, then happiness,
 * then fear; anger fades the fastest. These are defaults used by {@link EmotionDecay}.</p>
 */
public enum EmotionKind {
    /**
     * Half-lives as multiples of a 24000-tick day: ANGER at 6000 is a quarter day, FEAR half a
     * day, HAPPINESS one day, and STRESS two days.
     */
    HAPPINESS(0, 24_000L),
    ANGER(0, 6_000L),
    FEAR(0, 12_000L),
    STRESS(0, 48_000L);

    /** Inclusive lower bound of every emotion value. */
    public static final int MIN = 0;
    /** Inclusive upper bound of every emotion value. */
    public static final int MAX = 100;

    private final int baseline;
    private final long defaultHalfLifeTicks;

    EmotionKind(final int baseline, final long defaultHalfLifeTicks) {
        this.baseline = baseline;
        this.defaultHalfLifeTicks = defaultHalfLifeTicks;
    }

    /** The resting value this emotion drifts back toward (always 0). */
    public int baseline() {
        return baseline;
    }

    /** Default decay half-life, in in-game ticks. */
    public long defaultHalfLifeTicks() {
        return defaultHalfLifeTicks;
    }

    /** Clamps an emotion value into the allowed {@code [MIN, MAX]} range. */
    public static int clamp(final int value) {
        // Any out-of-range input is pinned, e.g. -5 becomes 0 and 130 becomes 100.
        return Math.max(MIN, Math.min(MAX, value));
    }

    /** Parses an emotion name case-insensitively (trimmed), or empty if it is not an emotion. */
    public static Optional<EmotionKind> fromName(final String value) {
        // Blank input is rejected up front, so it never reaches valueOf.
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            // Locale.ROOT keeps upper-casing independent of the server's default locale. " fear "
            // parses as FEAR, while an unknown name makes valueOf throw, which is caught below and
            // returned as empty.
            return Optional.of(EmotionKind.valueOf(value.strip().toUpperCase(Locale.ROOT)));
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
