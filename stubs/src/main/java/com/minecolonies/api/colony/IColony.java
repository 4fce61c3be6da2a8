// Stand-in for MineColonies' IColony: just what the mod calls (see README).
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.minecolonies.api.colony.managers.interfaces.IRaiderManager;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.managers.interfaces.IStatisticsManager;
import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.workorders.IWorkManager;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IColony {
    int getID();

    String getName();

    ResourceKey<Level> getDimension();

    Level getWorld();

    int getDay();

    double getOverallHappiness();

    boolean isColonyUnderAttack();

    boolean isActive();

    ColonyState getState();

    int getLoadedChunkCount();

    ICitizenManager getCitizenManager();

    IRaiderManager getRaiderManager();

    IRegisteredStructureManager getServerBuildingManager();

    IStatisticsManager getStatisticsManager();

    IWorkManager getWorkManager();

    IRequestManager getRequestManager();

    IPermissions getPermissions();
}
