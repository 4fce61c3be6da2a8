package com.daltaren.minecoloniesai.mind;

/**
 * Why a decision is being considered — the driver's trigger signal.
 */
public enum DecisionOpportunity {

    /** The citizen has no current actionable assignment. */
    BECAME_IDLE,

    /** A governed action ended — ask for the next one. */
    ACTION_COMPLETED,

    /** The current governed action was classified invalid — ask for a replacement. */
    ACTION_INVALIDATED,

    /** A periodic re-sweep over citizens that should be deciding but have not started. */
    PERIODIC_SWEEP,

    /** A trigger raised from outside the driver. */
    EXTERNAL_HOOK
}
