package com.daltaren.minecoloniesai.reality;

import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFacts;

import java.util.Optional;

/**
 * Per-citizen reality: name, job, workplace and the captured work facts.
 * A current work activity is claimed only when the work facts hold an
 * authoritative project.
 */
public record CitizenReality(
        int citizenId,
        String name,
        String occupation,
        Optional<WorkplaceRef> workplace,
        CitizenWorkFacts workFacts
) {
    public CitizenReality {
        name = name == null ? "" : name.strip();
        occupation = occupation == null ? "" : occupation.strip();
        workplace = workplace == null ? Optional.empty() : workplace;
        // Missing work facts become a jobless record keyed like citizenKey(), "citizen:" plus the
        // id.
        workFacts = workFacts == null ? CitizenWorkFacts.jobless("citizen:" + citizenId, name == null ? "" : name)
                : workFacts;
    }

    /**
     * Unemployed means the occupation is empty after stripping, so a whitespace-only occupation
     * also counts.
     */
    public boolean isUnemployed() {
        return occupation.isEmpty();
    }

    public boolean hasWorkplace() {
        return workplace.isPresent();
    }

    /**
     * True only when the worker has an authoritative project in hand.
     */
    public boolean hasAuthoritativeActiveWork() {
        return workFacts.hasAuthoritativeProject();
    }

    /**
     * A grounded phrase for what the worker is doing right now, or nothing.
     * Returns empty whenever there is no authoritative project.
     */
    public Optional<String> currentActivity() {
        if (!workFacts.hasAuthoritativeProject()) {
            return Optional.empty();
        }
        final String project = workFacts.activeProject();
        final String stage = workFacts.projectStage();
        // Project "house" with a blank stage gives "working on house"; with stage "walls" it gives
        // "working on house (walls)".
        return Optional.of(stage.isBlank()
                ? "working on " + project
                : "working on " + project + " (" + stage + ")");
    }

    public String citizenKey() {
        return "citizen:" + citizenId;
    }

    /** A workplace: its registry id, display name and position. */
    public record WorkplaceRef(
            String registryId,
            String displayName,
            int x,
            int y,
            int z
    ) {
        public WorkplaceRef {
            registryId = registryId == null ? "" : registryId.strip();
            // A blank display name falls back to the stripped registry id; whitespace runs
            // collapse, so " Town   Hall " becomes "Town Hall".
            displayName = displayName == null || displayName.isBlank()
                    ? registryId
                    : displayName.replaceAll("\\s+", " ").strip();
        }

        /**
         * Same format as ColonyBuilding.token, so a workplace and its building give equal tokens
         * for the same position.
         */
        public String token() {
            return "location:" + x + "," + y + "," + z;
        }
    }
}
