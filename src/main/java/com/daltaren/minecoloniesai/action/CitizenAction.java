package com.daltaren.minecoloniesai.action;

import java.util.Map;

/**
 * Base interface for all citizen actions.
 */
public interface CitizenAction {
    /**
     * Get the type of this action.
     */
    CitizenActionType getType();

    /**
     * Get the parameters of this action.
     */
    Map<String, Object> getParameters();

    /**
     * Check if this action is valid.
     */
    boolean isValid();

    /**
     * Get a human-readable description of this action.
     */
    String getDescription();
}
