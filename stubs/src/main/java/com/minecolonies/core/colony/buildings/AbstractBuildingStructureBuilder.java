// Stand-in for MineColonies' builder hut base: a building whose work order is the one it has claimed (see README).
package com.minecolonies.core.colony.buildings;

import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import com.minecolonies.core.colony.Colony;
import net.minecraft.core.BlockPos;

public class AbstractBuildingStructureBuilder extends Building {
    public AbstractBuildingStructureBuilder(Colony colony, String type, BlockPos position, String displayName, int level, boolean built) {
        super(colony, type, position, displayName, level, built);
    }

    public IBuilderWorkOrder getWorkOrder() {
        for (IWorkOrder order : colony.workOrders.values()) {
            if (order instanceof Colony.WorkOrder w && getPosition().equals(w.claimedBy())) return w;
        }
        return null;
    }
}
