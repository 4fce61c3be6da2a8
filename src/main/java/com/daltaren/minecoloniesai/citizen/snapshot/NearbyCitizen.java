package com.daltaren.minecoloniesai.citizen.snapshot;

import java.util.Optional;

/**
 * A nearby colonist in the inspected citizen's sensory bubble. Keep relational facts concrete:
 * {@code familyRelation} is empty when there is none.
 */
public record NearbyCitizen(
        String name,
        Optional<String> job,
        int relationshipScore,
        Optional<String> familyRelation,
        double distance,
        // Where they work + what they're building + its state. Names, never raw ids.
        Optional<String> workstation,
        Optional<String> currentProject,
        Optional<String> projectState) {

    /**
     * For callers without work details. Workstation, project and project state become empty, never
     * null.
     */
    public NearbyCitizen(String name, Optional<String> job, int relationshipScore,
                         Optional<String> familyRelation, double distance) {
        this(name, job, relationshipScore, familyRelation, distance, Optional.empty(), Optional.empty(),
                Optional.empty());
    }
}
