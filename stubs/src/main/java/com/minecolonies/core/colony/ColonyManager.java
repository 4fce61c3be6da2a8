// Stand-in for MineColonies' colony manager: the colonies the host loaded from the world file (see README).
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ColonyManager implements IColonyManager {
    public static final ColonyManager INSTANCE = new ColonyManager();
    private final List<IColony> colonies = new CopyOnWriteArrayList<>();

    // A newly loaded world's colony replaces one with the same id left from an earlier server in this process.
    public void register(Colony colony) {
        colonies.removeIf(c -> c.getID() == colony.getID());
        colonies.add(colony);
    }

    @Override
    public List<IColony> getAllColonies() { return List.copyOf(colonies); }

    @Override
    public IColony getColonyByPosFromWorld(Level level, BlockPos pos) {
        for (IColony c : colonies) {
            if (c.getWorld() == level && ((Colony) c).isCoordInColony(pos)) return c;
        }
        return null;
    }

    @Override
    public IColony getColonyByWorld(int id, Level level) {
        for (IColony c : colonies) {
            if (c.getID() == id && c.getWorld() == level) return c;
        }
        return null;
    }
}
