package com.daltaren.minecoloniesai.action;

import java.util.Map;

/**
 * Action for citizens to return to their home building.
 */
public class CitizenReturnHomeAction implements CitizenAction {

    @Override
    public CitizenActionType getType() {
        return CitizenActionType.RETURN_HOME;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Returning home needs no target, so this is always an empty immutable map.
        return Map.of();
    }

    @Override
    public boolean isValid() {
        return true; // Return home is always a valid action
    }

    @Override
    public String getDescription() {
        return "Return to home building";
    }
}
