package com.daltaren.minecoloniesai.citizen;

import java.util.Objects;

/**
 * Small immutable outcome-driven goal.
 *
 * <h3>Progress buckets, not raw numbers</h3>
 * Progress is a single 0..100 int, clamped by the compact constructor. The
 * band exposed to render is {@code 0|1|2|3|4} and maps to
 * {@code (0..24, 25..49, 50..74, 75..99, 100)}.
 *
 * <h3>Anchor</h3>
 * The anchor is a single {@code long}, interpreted per goal type:
 *
 * <ul>
 *   <li>{@link GoalType#IMPROVE_AT_WORK} - anchor = total skill XP at
 *       creation, rounded to a long. {@code -1L} means "unanchored"
 *       (XP unavailable at creation).</li>
 *   <li>{@link GoalType#SETTLE_AT_HOME} - anchor is unused; the goal is
 *       created with {@link Long#MIN_VALUE} as a marker.</li>
 * </ul>
 */
public record CitizenGoal(
        GoalType type,
        GoalStatus status,
        int progress,
        long createdGameTime,
        long lastEvaluatedGameTime,
        long anchor
) {

    /** Anchor value when no baseline was available. */
    public static final long UNANCHORED = -1L;

    /** Sentinel equal to {@link Long#MIN_VALUE}. */
    public static final long SETTLE_NEVER = Long.MIN_VALUE;

    public CitizenGoal {
        Objects.requireNonNull(type, "goal type is required");
        Objects.requireNonNull(status, "goal status is required");
        // Progress is clamped before it is stored, so 130 becomes 100 and -5 becomes 0.
        progress = clampProgress(progress);
    }

    /** Factory for a freshly created (ACTIVE, 0, anchor-bearing) goal. */
    public static CitizenGoal created(GoalType type, long gameTime, long anchor) {
        // A fresh goal has equal creation and evaluation times.
        return new CitizenGoal(type, GoalStatus.ACTIVE, 0, gameTime, gameTime, anchor);
    }

    /** Clamp helper for progress into {@code [0, 100]}. */
    public static int clampProgress(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /** Band 0..4: (0..24, 25..49, 50..74, 75..99, 100). */
    public int progressBand() {
        return band(progress);
    }

    public static int band(int progressValue) {
        int p = clampProgress(progressValue);
        // Only exactly 100 reaches band 4; 99 stays in 3, 74 is 2 and 75 is 3.
        if (p >= 100) return 4;
        if (p >= 75) return 3;
        if (p >= 50) return 2;
        if (p >= 25) return 1;
        return 0;
    }

    /** True if the goal is still in-play. */
    public boolean isActive() {
        return status == GoalStatus.ACTIVE;
    }

    /** True once the status is terminal. */
    public boolean isTerminal() {
        return status.isTerminal();
    }

    /**
     * Return a copy with {@code lastEvaluatedGameTime} moved to {@code gameTime};
     * returns this goal when the time is unchanged.
     */
    public CitizenGoal evaluatedAt(long gameTime) {
        // Returning this when nothing moved keeps equals() true, so the caller sees no update.
        return gameTime == lastEvaluatedGameTime ? this
                : new CitizenGoal(type, status, progress, createdGameTime, gameTime, anchor);
    }

    /** Copy helper to move to a new status. */
    public CitizenGoal withStatus(GoalStatus newStatus, long gameTime) {
        // This always builds a new goal and stamps gameTime, even when the status is unchanged.
        return new CitizenGoal(type, newStatus, progress,
                createdGameTime, gameTime, anchor);
    }

    /**
     * True when the slice of state that warrants a persistence write differs:
     * type, status, creation time, anchor or progress band. Ignores
     * {@code lastEvaluatedGameTime} and progress changes within a band.
     */
    boolean persistenceSignatureDiffers(CitizenGoal other) {
        // Progress going from 30 to 45 stays in band 1 and needs no write. Going from 49 to 50
        // crosses into band 2 and does.
        return other == null
                || type != other.type
                || status != other.status
                || createdGameTime != other.createdGameTime
                || anchor != other.anchor
                || progressBand() != other.progressBand();
    }
}
