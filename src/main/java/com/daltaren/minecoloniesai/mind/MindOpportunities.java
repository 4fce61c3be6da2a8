package com.daltaren.minecoloniesai.mind;

import java.util.Locale;
import java.util.Optional;

/**
 * Helpers that decide when a citizen may start an autonomous decision.
 */
public final class MindOpportunities {

    private MindOpportunities() {
    }

    /**
     * Whether a governed citizen may begin an autonomous decision right now,
     * judged from the citizen's own state:
     *
     * <ul>
     *   <li><b>Not loaded / mandatory MineColonies state — no.</b></li>
     *   <li><b>No job — yes.</b></li>
     *   <li><b>Has a job, idle at it — yes.</b></li>
     *   <li><b>Has a job and is working — no.</b></li>
     *   <li><b>Otherwise</b> only when the AI state name mentions IDLE or
     *       INACTIVE.</li>
     * </ul>
     *
     * @param hasJob      whether the citizen currently has a job
     * @param idleAtJob   whether the citizen is idle at its job
     * @param aiStateName the current AI state name, if any
     */
    public static boolean isDecisionOpportunity(
            boolean entityLoaded,
            boolean mandatoryMineColoniesState,
            boolean hasJob,
            boolean idleAtJob,
            boolean working,
            Optional<String> aiStateName) {
        // Checked first, so even a jobless citizen is blocked while unloaded or in a mandatory
        // state. The final fallback matches substrings of the upper-cased name, so any name
        // containing IDLE or INACTIVE counts; Locale.ROOT keeps that independent of the server
        // locale, and an empty name gives false.
        if (!entityLoaded || mandatoryMineColoniesState) {
            return false;
        }
        // No job: nothing assigned, so the citizen is free to decide.
        if (!hasJob) {
            return true;
        }
        // Idle at the job: let the mind offer something.
        if (idleAtJob) {
            // Comes before the working check, so being idle at the job wins when both flags are
            // true.
            return true;
        }
        // Busy with the assigned job — the colony's orders win.
        if (working) {
            return false;
        }
        // Neither working nor idle at the job: only an explicitly idle/inactive state counts.
        return aiStateName
                .map(name -> name.toUpperCase(Locale.ROOT))
                .map(name -> name.contains("IDLE") || name.contains("INACTIVE"))
                .orElse(false);
    }
}
