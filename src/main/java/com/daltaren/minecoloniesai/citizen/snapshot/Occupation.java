package com.daltaren.minecoloniesai.citizen.snapshot;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * Job/work state. Most fields are empty when unreadable (e.g. no job). {@code workBuildingPosition}
 * and {@code workBuildingLevel} describe the assigned building.
 *
 * <p>{@code workFacts} is the read-only, job-specific workstation/context summary; it is empty when
 * not supplied.
 */
public record Occupation(
        boolean hasJob,
        Optional<String> jobKey,
        Optional<String> jobDisplayName,
        boolean working,
        boolean idleAtJob,
        Optional<String> jobStatus,
        OptionalInt leisureTime,
        Optional<Coord> workBuildingPosition,
        OptionalInt workBuildingLevel,
        Optional<CitizenWorkFacts> workFacts) {

    /** A null {@code workFacts} becomes empty. */
    public Occupation {
        // Only workFacts is normalised. A null passed for the other Optional components stays
        // null.
        workFacts = workFacts == null ? Optional.empty() : workFacts;
    }

    /**
     * Nine-argument form for callers without work facts; it supplies an empty workFacts.
     */
    public Occupation(
            boolean hasJob,
            Optional<String> jobKey,
            Optional<String> jobDisplayName,
            boolean working,
            boolean idleAtJob,
            Optional<String> jobStatus,
            OptionalInt leisureTime,
            Optional<Coord> workBuildingPosition,
            OptionalInt workBuildingLevel) {
        this(hasJob, jobKey, jobDisplayName, working, idleAtJob, jobStatus, leisureTime,
                workBuildingPosition, workBuildingLevel, Optional.empty());
    }
}
