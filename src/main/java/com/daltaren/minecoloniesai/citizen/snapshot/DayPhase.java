package com.daltaren.minecoloniesai.citizen.snapshot;

/** Coarse time-of-day buckets useful as the LLM's temporal context. */
public enum DayPhase {
    /**
     * Declared in chronological order from dawn. The tick boundaries are set in
     * CitizenWorldSnapshots.dayPhase.
     */
    DAWN, MORNING, AFTERNOON, EVENING, NIGHT
}
