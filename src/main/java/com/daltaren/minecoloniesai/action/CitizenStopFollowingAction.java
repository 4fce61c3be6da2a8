package com.daltaren.minecoloniesai.action;

import java.util.Map;

/**
 * Action for citizens to stop following a player.
 */
public class CitizenStopFollowingAction implements CitizenAction {

    @Override
    public CitizenActionType getType() {
        return CitizenActionType.STOP_FOLLOWING;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Stopping needs no player argument, so this is always an empty immutable map.
        return Map.of();
    }

    @Override
    public boolean isValid() {
        return true; // Stopping follow is always a valid action
    }

    @Override
    public String getDescription() {
        return "Stop following a player";
    }
}
