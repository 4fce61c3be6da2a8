package com.daltaren.minecoloniesai.action;

/**
 * Types of actions a citizen can perform.
 */
public enum CitizenActionType {
    FOLLOW,
    STOP_FOLLOWING,
    MOVE_TO,
    TALK,
    SOCIAL_INTERACTION,
    RETURN_HOME,
    WORK,
    REST,
    SOCIAL,
    EXPLORATION,
    INVESTIGATION,
    RETURN_TO_BUILDING,
    /**
     * Fallback when a command does not parse or no action is active.
     */
    UNKNOWN
}
