package com.daltaren.minecoloniesai.citizen.snapshot;

import java.util.Objects;

/**
 * Facts about a citizen's current work. An {@link Ownership#OWNED_ACTIVE_WORK_ORDER} requires a
 * non-blank project and a {@link Source#MINECOLONIES_WORK_ORDER} source; otherwise the project
 * facts are cleared and ownership becomes {@link Ownership#NONE}. Occupation-only facts keep the
 * occupation with no project.
 */
public record CitizenWorkFacts(
        String citizenKey,
        String citizenName,
        String occupation,
        String activeProject,
        String projectStage,
        String workstation,
        Ownership ownership,
        Source source) {

    /** What kind of build-like work the citizen owned, if any, at collection time. */
    public enum Ownership {
        /** The citizen holds a current work order declaring {@link #activeProject}. */
        OWNED_ACTIVE_WORK_ORDER,
        /** No proof of an owned active work order. */
        NONE
    }

    /** Where the facts came from. */
    public enum Source {
        MINECOLONIES_WORK_ORDER,
        /** No source was readable at collection time. */
        NONE
    }

    /**
     * Nulls become "" or NONE and every string is stripped, so accessors never return null.
     */
    public CitizenWorkFacts {
        citizenKey = citizenKey == null ? "" : citizenKey.strip();
        citizenName = citizenName == null ? "" : citizenName.strip();
        occupation = occupation == null ? "" : occupation.strip();
        activeProject = activeProject == null ? "" : activeProject.strip();
        projectStage = projectStage == null ? "" : projectStage.strip();
        workstation = workstation == null ? "" : workstation.strip();
        ownership = ownership == null ? Ownership.NONE : ownership;
        source = source == null ? Source.NONE : source;
        // Fail closed: one missing field voids the whole ownership claim.
        if (activeProject.isEmpty()
                || ownership != Ownership.OWNED_ACTIVE_WORK_ORDER
                || source != Source.MINECOLONIES_WORK_ORDER) {
            // Clearing resets ownership and source together, so a work-order source without a
            // project ends as NONE/NONE. Identity, occupation and workstation survive.
            activeProject = "";
            projectStage = "";
            ownership = Ownership.NONE;
            source = Source.NONE;
        }
    }

    /** Jobless: no occupation, no order facts. */
    public static CitizenWorkFacts jobless(String citizenKey, String citizenName) {
        return new CitizenWorkFacts(citizenKey, citizenName, "", "", "", "", Ownership.NONE, Source.NONE);
    }

    /** Occupation with no proven work order: the occupation stays, the project stays empty. */
    public static CitizenWorkFacts occupationOnly(String citizenKey, String citizenName, String occupation, String workstation) {
        // The workstation is kept even though no work order backs it.
        return new CitizenWorkFacts(citizenKey, citizenName, occupation, "", "", workstation, Ownership.NONE, Source.NONE);
    }

    /**
     * A current owned active work order. A blank project forfeits the claim and yields
     * occupation-only facts.
     */
    public static CitizenWorkFacts activeOrder(
            String citizenKey, String citizenName, String occupation, String workstation, String project, String projectStage) {
        // A null project throws NullPointerException, while a blank one degrades to
        // occupation-only facts.
        Objects.requireNonNull(project, "project is required for an active order");
        if (project.isBlank()) {
            return occupationOnly(citizenKey, citizenName, occupation, workstation);
        }
        return new CitizenWorkFacts(citizenKey, citizenName, occupation, project, projectStage, workstation,
                Ownership.OWNED_ACTIVE_WORK_ORDER, Source.MINECOLONIES_WORK_ORDER);
    }

    /** True only when a project is backed by an owned active work order. */
    public boolean hasAuthoritativeProject() {
        // The constructor makes these three conditions hold together or not at all, so after
        // construction any one of them gives the same answer.
        return ownership == Ownership.OWNED_ACTIVE_WORK_ORDER
                && source == Source.MINECOLONIES_WORK_ORDER
                && !activeProject.isEmpty();
    }

    /** True when an occupation is available. */
    public boolean hasOccupation() {
        return !occupation.isEmpty();
    }

    /** Copy with a different identity key and name. */
    public CitizenWorkFacts withIdentity(String key, String name) {
        // This goes back through the constructor, so the new key and name are stripped, null
        // becomes "", and the work facts carry over.
        return new CitizenWorkFacts(key, name, occupation, activeProject, projectStage, workstation, ownership, source);
    }
}
