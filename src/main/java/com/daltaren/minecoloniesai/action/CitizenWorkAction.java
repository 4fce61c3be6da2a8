package com.daltaren.minecoloniesai.action;

import java.util.Map;

/**
 * Action for citizens to perform work-related activities.
 */
public class CitizenWorkAction implements CitizenAction {

    @Override
    public CitizenActionType getType() {
        return CitizenActionType.WORK;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Work needs no parameters here, so this is always an empty immutable map.
        return Map.of();
    }

    @Override
    public boolean isValid() {
        return true; // Work is always a valid action
    }

    @Override
    public String getDescription() {
        return "Perform work-related activities";
    }
}
