package com.daltaren.minecoloniesai.action;

import java.util.Map;

/**
 * Action for citizens to take a rest/break.
 */
public class CitizenRestAction implements CitizenAction {

    @Override
    public CitizenActionType getType() {
        return CitizenActionType.REST;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Rest takes no parameters, so this is always an empty immutable map.
        return Map.of();
    }

    @Override
    public boolean isValid() {
        return true; // Rest is always a valid action
    }

    @Override
    public String getDescription() {
        return "Take a rest or break";
    }
}
