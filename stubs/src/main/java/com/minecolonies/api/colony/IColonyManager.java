// Stand-in for MineColonies' IColonyManager: just what the mod calls (see README).
package com.minecolonies.api.colony;

import com.minecolonies.core.colony.ColonyManager;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface IColonyManager {
    static IColonyManager getInstance() { return ColonyManager.INSTANCE; }

    List<IColony> getAllColonies();

    IColony getColonyByPosFromWorld(Level level, BlockPos pos);

    IColony getColonyByWorld(int id, Level level);
}
