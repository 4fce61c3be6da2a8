package com.daltaren.minecoloniesai.action;

import java.util.Map;

/**
 * Action for unknown or invalid actions.
 */
public class CitizenUnknownAction implements CitizenAction {

    @Override
    public CitizenActionType getType() {
        return CitizenActionType.UNKNOWN;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Nothing is parsed for an unknown action, so the parameter map is always empty.
        return Map.of();
    }

    @Override
    public boolean isValid() {
        return false; // Unknown actions are always invalid
    }

    @Override
    public String getDescription() {
        return "Unknown action";
    }
}
