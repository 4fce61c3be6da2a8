package com.daltaren.minecoloniesai.citizen.snapshot;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenObserver;

/**
 * Reads a citizen's work facts: a job yields an occupation, and only a structure builder holding a
 * work order with a readable project yields an active order. Everything else (non-builder jobs,
 * missing orders, read failures) keeps occupation-only facts with no project.
 */
public final class CitizenWorkFactsCollector {
    private CitizenWorkFactsCollector() {
    }

    /** Occupation + any current MineColonies work order, read from the live citizen data. */
    public static CitizenWorkFacts fromJob(ICitizenData citizenData) {
        // Null data yields entirely empty facts, with a blank key and name.
        if (citizenData == null) {
            return CitizenWorkFacts.jobless("", "");
        }
        String citizenKey = citizenKey(citizenData);
        String citizenName = citizenName(citizenData);
        String occupation = CitizenObserver.displayJob(safeJobKey(citizenData));
        // Without an occupation the job's building is never read, so the result has no workstation
        // either.
        if (occupation.isBlank()) {
            // No readable job: identity only.
            return CitizenWorkFacts.jobless(citizenKey, citizenName);
        }
        String workstation = "";
        // A runtime or linkage failure from here on keeps whatever workstation was already read
        // and returns occupation-only facts.
        try {
            IJob<?> job = citizenData.getJob();
            IBuilding work = job == null ? null : job.getWorkBuilding();
            if (work != null) {
                workstation = clean(work.getBuildingDisplayName());
            }
            // Only structure-builder buildings can yield a project. Every other work building
            // leaves occupation-only facts.
            if (work instanceof AbstractBuildingStructureBuilder builder) {
                IBuilderWorkOrder order = builder.getWorkOrder();
                if (order != null) {
                    // The display name is preferred, and the file name is used when the display
                    // text is null or blank after cleaning.
                    String project = clean(order.getDisplayName() == null ? null : order.getDisplayName().getString());
                    if (project.isBlank()) {
                        project = clean(order.getFileName());
                    }
                    // An order with no stage gives an empty stage but still counts as active.
                    String stage = order.getStage() == null ? "" : order.getStage().name();
                    // If both names are blank there is no proven project.
                    if (!project.isBlank()) {
                        return CitizenWorkFacts.activeOrder(citizenKey, citizenName, occupation, workstation, project, stage);
                    }
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Degrade to occupation-only facts with no project.
        }
        return CitizenWorkFacts.occupationOnly(citizenKey, citizenName, occupation, workstation);
    }

    /** The MineColonies citizen id as an identity key ({@code citizen:<id>}), or {@code ""}. */
    public static String citizenKey(ICitizenData citizenData) {
        try {
            // For example, id 12 gives "citizen:12".
            return "citizen:" + citizenData.getId();
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    private static String citizenName(ICitizenData citizenData) {
        try {
            String name = citizenData.getName();
            return name == null ? "" : name;
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    private static String safeJobKey(ICitizenData citizenData) {
        try {
            return CitizenIntegration.jobKeyOf(citizenData);
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    private static String clean(String value) {
        // Runs of whitespace, tabs and newlines included, collapse to one space, so " Town   Hall
        // " becomes "Town Hall".
        return value == null ? "" : value.replaceAll("\\s+", " ").strip();
    }
}
