/*
 * Builds a bounded, cleaned-up snapshot of a citizen's work state from MineColonies citizen data.
 * capture reads the job, job status, AI state and the job's async request tokens, and looks up
 * each token through the colony's request manager. It skips requests in a finished state and folds
 * the rest into one request posture plus at most three display strings. The compact constructor
 * cleans every text field and caps the description list, so directly built values get the same
 * bounds as captured ones. A runtime or linkage failure while reading returns the shared empty
 * snapshot instead of propagating.
 */
package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Bounded snapshot of what MineColonies says a citizen is trying to do right now. */
public record CitizenOperationalContext(
        CitizenOperationalContext.WorkPosture posture,
        String jobStatus,
        String aiState,
        boolean hasWorkBuilding,
        int actionsDone,
        CitizenOperationalContext.RequestPosture requestPosture,
        int activeRequestCount,
        List<String> requestDescriptions,
        String explanation
) {
    public static final int MAX_REQUEST_DESCRIPTIONS = 3;
    public static final int MAX_REQUEST_DESCRIPTION_CHARS = 140;
    public static final int MAX_EXPLANATION_CHARS = 180;

    /**
     * Shared instance returned for a null citizen and on any failure; it goes through the compact
     * constructor like any other value.
     */
    private static final CitizenOperationalContext EMPTY = new CitizenOperationalContext(
            WorkPosture.UNKNOWN, "", "", false, 0, RequestPosture.NONE, 0, List.of(), "");

    /**
     * Null enums fall back to UNKNOWN and NONE, and negative counts clamp to zero. jobStatus and
     * aiState are flattened and cut to 80 characters.
     */
    public CitizenOperationalContext {
        posture = posture == null ? WorkPosture.UNKNOWN : posture;
        jobStatus = clean(jobStatus, 80);
        aiState = clean(aiState, 80);
        actionsDone = Math.max(0, actionsDone);
        activeRequestCount = Math.max(0, activeRequestCount);
        requestPosture = requestPosture == null ? RequestPosture.NONE : requestPosture;
        requestDescriptions = boundDescriptions(requestDescriptions);
        explanation = clean(explanation, MAX_EXPLANATION_CHARS);
    }

    public static CitizenOperationalContext empty() {
        return EMPTY;
    }

    public static CitizenOperationalContext capture(ICitizenData citizen) {
        if (citizen == null) {
            return EMPTY;
        }
        try {
            IJob<?> job = citizen.getJob();
            // Stores the status enum's name, or an empty string when MineColonies reports none.
            String status = citizen.getJobStatus() == null ? "" : citizen.getJobStatus().name();
            String ai = CitizenIntegration.bestEffortAiStateOf(citizen).orElse("");
            // Checked in order: no job comes first, then isWorking, then isIdleAtJob. A citizen
            // with a job that matches neither check is NOT_WORKING.
            WorkPosture posture;
            if (job == null) {
                posture = WorkPosture.NO_JOB;
            } else if (citizen.isWorking()) {
                posture = WorkPosture.WORKING;
            } else if (citizen.isIdleAtJob()) {
                posture = WorkPosture.IDLE_AT_JOB;
            } else {
                posture = WorkPosture.NOT_WORKING;
            }
            boolean workBuilding = citizen.getWorkBuilding() != null;
            int actionsDone = Math.max(0, job == null ? 0 : job.getActionsDone());

            List<String> descriptions = new ArrayList<>();
            RequestPosture requestPosture = RequestPosture.NONE;
            int active = 0;
            // Only requests not in a finished state count as active. For example, tokens in states
            // ASSIGNED, COMPLETED and FAILED give active 2 and posture FAILED.
            if (job != null && !job.getAsyncRequests().isEmpty()) {
                IRequestManager manager = citizen.getColony().getRequestManager();
                for (IToken<?> token : job.getAsyncRequests()) {
                    // A token the manager cannot resolve, or whose lookup throws, yields null and
                    // is skipped.
                    IRequest<?> request = safeRequest(manager, token);
                    if (request == null) {
                        continue;
                    }
                    RequestState state = request.getState();
                    if (state == RequestState.RESOLVED
                            || state == RequestState.COMPLETED
                            || state == RequestState.CANCELLED
                            || state == RequestState.OVERRULED) {
                        continue;
                    }
                    active++;
                    requestPosture = mergeRequestPosture(requestPosture, state);
                    // Only three descriptions are kept, but active keeps counting every open
                    // request, so activeRequestCount can exceed the list size. Blank display
                    // strings do not use up a slot.
                    if (descriptions.size() < MAX_REQUEST_DESCRIPTIONS) {
                        try {
                            String text = request.getShortDisplayString().getString();
                            if (text != null && !text.isBlank()) {
                                descriptions.add(clean(text, MAX_REQUEST_DESCRIPTION_CHARS));
                            }
                        } catch (RuntimeException ignored) {
                            // Request display is advisory; token/job state remains the source of truth.
                        }
                    }
                }
            }
            // Case-insensitive match on the status name, used only when no open request was found.
            if (active == 0 && status.toUpperCase(Locale.ROOT).contains("NEEDS_ITEM")) {
                requestPosture = RequestPosture.NEEDS_ITEM_NO_VISIBLE_REQUEST;
            }

            String explanation = explanation(posture, status, requestPosture, active);
            return new CitizenOperationalContext(
                    posture, status, ai, workBuilding, actionsDone, requestPosture, active, descriptions, explanation);
        } catch (RuntimeException | LinkageError failure) {
            return EMPTY;
        }
    }

    private static IRequest<?> safeRequest(IRequestManager manager, IToken<?> token) {
        try {
            return manager == null || token == null ? null : manager.getRequestForToken(token);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * FAILED, IN_PROGRESS or ASSIGNED set the posture directly, so the latest such state wins.
     * FAILED then ASSIGNED gives IN_PROGRESS, while ASSIGNED then FAILED gives FAILED. Any other
     * open state gives WAITING only when neither of those postures is held yet.
     */
    private static RequestPosture mergeRequestPosture(RequestPosture current, RequestState state) {
        if (state == RequestState.FAILED) {
            return RequestPosture.FAILED;
        }
        if (state == RequestState.IN_PROGRESS || state == RequestState.ASSIGNED) {
            return RequestPosture.IN_PROGRESS;
        }
        return current == RequestPosture.IN_PROGRESS || current == RequestPosture.FAILED
                ? current
                : RequestPosture.WAITING;
    }

    /**
     * Request posture is checked before work posture. NO_JOB, NOT_WORKING and UNKNOWN fall through
     * to the last line, which returns empty only with no active requests and a blank status.
     */
    private static String explanation(
            WorkPosture posture, String status, RequestPosture requestPosture, int activeRequests) {
        if (requestPosture == RequestPosture.FAILED) {
            return "A MineColonies worker request is currently reported as failed.";
        }
        if (requestPosture == RequestPosture.IN_PROGRESS) {
            return "A MineColonies worker request is currently being processed.";
        }
        if (requestPosture == RequestPosture.WAITING) {
            return "Normal work has an outstanding MineColonies request.";
        }
        if (requestPosture == RequestPosture.NEEDS_ITEM_NO_VISIBLE_REQUEST) {
            return "MineColonies reports NEEDS_ITEM, but no visible async request was found.";
        }
        if (posture == WorkPosture.IDLE_AT_JOB) {
            return "The citizen is assigned to a job but is currently idle at work.";
        }
        if (posture == WorkPosture.WORKING) {
            return "The citizen is currently working normally.";
        }
        return activeRequests == 0 && status.isBlank() ? "" : "No active worker request is currently visible.";
    }

    /**
     * Collapses every whitespace run, including newlines, to one space, strips the ends, then cuts
     * to max characters. For example, "  need\n  logs " gives "need logs".
     */
    private static String clean(String value, int max) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String flattened = value.replaceAll("\\s+", " ").strip();
        return flattened.length() > max ? flattened.substring(0, max) : flattened;
    }

    /**
     * Re-cleans each entry, skips blanks and stops at three. It returns an unmodifiable copy, so
     * the record's list cannot be changed through the caller's list.
     */
    private static List<String> boundDescriptions(List<String> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String value : raw) {
            if (out.size() >= MAX_REQUEST_DESCRIPTIONS) {
                break;
            }
            String clean = clean(value, MAX_REQUEST_DESCRIPTION_CHARS);
            if (!clean.isBlank()) {
                out.add(clean);
            }
        }
        return List.copyOf(out);
    }

    public enum WorkPosture {
        WORKING,
        IDLE_AT_JOB,
        NOT_WORKING,
        NO_JOB,
        UNKNOWN
    }

    public enum RequestPosture {
        NONE,
        WAITING,
        IN_PROGRESS,
        FAILED,
        NEEDS_ITEM_NO_VISIBLE_REQUEST
    }
}
