package com.daltaren.minecoloniesai.mind;

/**
 * Where a citizen is in the mind lifecycle. The phase keeps a slow model call from
 * overlapping with a later request for the same citizen.
 *
 * <ul>
 *   <li>{@link #IDLE} — free to take part in a new decision.</li>
 *   <li>{@link #GENERATING} — an asynchronous intention request is in flight; no
 *       new decision may start until it completes.</li>
 *   <li>{@link #EXECUTING} — the main-thread continuation is resolving validation
 *       and execution and recording the observation; a transient handoff state.</li>
 * </ul>
 */
public enum CitizenMindPhase {
    IDLE,
    /**
     * Set before dispatch and checked on completion; a result arriving in any other phase is
     * discarded.
     */
    GENERATING,
    EXECUTING
}
