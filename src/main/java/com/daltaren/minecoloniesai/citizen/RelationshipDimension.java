/*
 * Defines three relationship scales, each with an inclusive range, a baseline of 0 and a default
 * half-life in ticks. It also clamps values into range and parses names leniently.
 */
package com.daltaren.minecoloniesai.citizen;

import java.util.Locale;
import java.util.Optional;

public enum RelationshipDimension {
    AFFINITY(-100, 100, 0, 240000L),
    FAMILIARITY(0, 100, 0, 0L),
    TRUST(-100, 100, 0, 336000L);

    private final int min;
    private final int max;
    private final int baseline;
    private final long defaultHalfLifeTicks;

    RelationshipDimension(int min, int max, int baseline, long defaultHalfLifeTicks) {
        this.min = min;
        this.max = max;
        this.baseline = baseline;
        this.defaultHalfLifeTicks = defaultHalfLifeTicks;
    }

    public int min() {
        return this.min;
    }

    public int max() {
        return this.max;
    }

    public int baseline() {
        return this.baseline;
    }

    public long defaultHalfLifeTicks() {
        return this.defaultHalfLifeTicks;
    }

    /**
     * Only FAMILIARITY is excluded, matching its zero half-life.
     */
    public boolean decays() {
        return this != FAMILIARITY;
    }

    /**
     * Pins a value into [min, max]; for example TRUST.clamp(150) gives 100 and
     * FAMILIARITY.clamp(-5) gives 0.
     */
    public int clamp(int value) {
        return Math.max(this.min, Math.min(this.max, value));
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so " trust " yields TRUST; null, blank or unknown
     * names yield empty instead of throwing.
     */
    public static Optional<RelationshipDimension> fromName(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(RelationshipDimension.valueOf(name.strip().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
