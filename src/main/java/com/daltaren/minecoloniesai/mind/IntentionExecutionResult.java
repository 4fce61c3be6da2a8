package com.daltaren.minecoloniesai.mind;

import java.util.Objects;

/**
 * The outcome of one execution attempt, kept separate from validation: a valid
 * intention may be unsupported by the executor or fail later (selected target
 * gone) — validation success never implies execution support, and
 * {@link Status#EXECUTED} is never reported for a deed that was not performed.
 */
public record IntentionExecutionResult(IntentionExecutionResult.Status status, String detail) {

    /**
     * EXECUTED and COMPLETED both mean something was done: EXECUTED started a long-running
     * behaviour, COMPLETED finished at once. The adapter picks between them per intention, e.g.
     * releasing to MineColonies is COMPLETED.
     */
    public enum Status {
        /** The executor handed the citizen to a long-running behaviour (navigation, follow, conversation). */
        EXECUTED,
        /** Immediate change completed by the executor itself. */
        COMPLETED,
        /** Valid intention with no executor support. */
        UNSUPPORTED,
        /** Adapter or plumbing failure. */
        FAILED,
        /** Selected target disappeared between planning and execution time. */
        TARGET_LOST,
        /** Not performed because something of higher priority took over. */
        ABORTED_HIGHER_PRIORITY
    }

    public IntentionExecutionResult {
        // Status must be non-null; a null detail becomes "", so detail() never returns null.
        Objects.requireNonNull(status, "status is required");
        detail = detail == null ? "" : detail;
    }

    public static IntentionExecutionResult executed(String detail) {
        return new IntentionExecutionResult(Status.EXECUTED, detail);
    }

    public static IntentionExecutionResult completed(String detail) {
        return new IntentionExecutionResult(Status.COMPLETED, detail);
    }

    public static IntentionExecutionResult unsupported(String detail) {
        return new IntentionExecutionResult(Status.UNSUPPORTED, detail);
    }

    public static IntentionExecutionResult failed(String detail) {
        return new IntentionExecutionResult(Status.FAILED, detail);
    }

    public static IntentionExecutionResult targetLost(String detail) {
        return new IntentionExecutionResult(Status.TARGET_LOST, detail);
    }

    public static IntentionExecutionResult abortedHigherPriority(String detail) {
        return new IntentionExecutionResult(Status.ABORTED_HIGHER_PRIORITY, detail);
    }
}
