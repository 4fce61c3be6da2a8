// Stand-in for MineColonies' IWorkOrder: just what the mod calls (see README).
package com.minecolonies.api.colony.workorders;

public interface IWorkOrder {
    int getPriority();

    boolean isClaimed();
}
