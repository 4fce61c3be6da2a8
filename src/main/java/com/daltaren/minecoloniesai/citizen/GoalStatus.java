package com.daltaren.minecoloniesai.citizen;

import java.util.Locale;
import java.util.Optional;

/**
 * Lifecycle of a {@link CitizenGoal}. A goal starts {@link #ACTIVE} and ends either
 * {@link #COMPLETED} or {@link #FAILED}; both end states are terminal and never change again.
 */
public enum GoalStatus {
    ACTIVE,
    COMPLETED,
    FAILED;

    /** True for COMPLETED and FAILED, the states a goal never leaves. */
    public boolean isTerminal() {
        return this != ACTIVE;
    }

    /** Parses a status name case-insensitively (trimmed), or empty if unknown. */
    public static Optional<GoalStatus> fromName(final String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            // Same parsing as GoalType.fromName: trimmed, upper-cased in the root locale.
            return Optional.of(GoalStatus.valueOf(value.strip().toUpperCase(Locale.ROOT)));
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
