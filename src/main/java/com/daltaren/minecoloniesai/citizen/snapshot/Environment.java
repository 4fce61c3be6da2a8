package com.daltaren.minecoloniesai.citizen.snapshot;

/**
 * World environment context. {@code timeOfDayTicks} is the tick within the current day;
 * {@code moonPhase} is -1 when unreadable.
 */
public record Environment(
        long timeOfDayTicks,
        DayPhase dayPhase,
        boolean raining,
        boolean thundering,
        int moonPhase) {
}
