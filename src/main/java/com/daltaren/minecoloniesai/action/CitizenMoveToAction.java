package com.daltaren.minecoloniesai.action;

import java.util.Map;

/**
 * Action for citizens to walk to a block position.
 */
public class CitizenMoveToAction implements CitizenAction {
    private final int x;
    private final int y;
    private final int z;

    public CitizenMoveToAction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public CitizenActionType getType() {
        return CitizenActionType.MOVE_TO;
    }

    @Override
    public Map<String, Object> getParameters() {
        return Map.of("x", x, "y", y, "z", z);
    }

    @Override
    public boolean isValid() {
        return true; // Any parsed position is valid; reachability is checked when the move starts
    }

    @Override
    public String getDescription() {
        return "Move to " + x + ", " + y + ", " + z;
    }
}
