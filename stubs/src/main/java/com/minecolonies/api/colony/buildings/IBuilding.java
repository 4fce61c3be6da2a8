// Stand-in for MineColonies' IBuilding: just what the mod calls (see README).
package com.minecolonies.api.colony.buildings;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import java.util.Set;
import net.minecraft.core.BlockPos;

public interface IBuilding {
    BuildingEntry getBuildingType();

    BlockPos getPosition();

    String getBuildingDisplayName();

    int getBuildingLevel();

    boolean isBuilt();

    Set<ICitizenData> getAllAssignedCitizen();

    boolean hasWorkerOpenRequests(int citizenId);
}
