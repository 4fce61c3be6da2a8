// Stand-in for MineColonies' building manager: just what the mod calls (see README).
package com.minecolonies.api.colony.managers.interfaces;

import com.minecolonies.api.colony.buildings.IBuilding;
import java.util.Map;
import net.minecraft.core.BlockPos;

public interface IRegisteredStructureManager {
    Map<BlockPos, IBuilding> getBuildings();

    IBuilding getHouseWithSpareBed();

    boolean hasWarehouse();
}
