// Stand-in for MineColonies' IWorkManager: just what the mod calls (see README).
package com.minecolonies.api.colony.workorders;

import java.util.Map;

public interface IWorkManager {
    Map<Integer, IWorkOrder> getWorkOrders();
}
