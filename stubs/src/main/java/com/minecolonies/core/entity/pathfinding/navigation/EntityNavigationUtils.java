// Stand-in for MineColonies' EntityNavigationUtils: just the random walk (see README).
package com.minecolonies.core.entity.pathfinding.navigation;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.BlockPos;

public final class EntityNavigationUtils {
    private EntityNavigationUtils() {}

    /** Starts a walk to a random spot within {@code radius} blocks (flat) of {@code center}. */
    public static boolean walkToRandomPosAround(AbstractEntityCitizen citizen, BlockPos center, int radius, double speed) {
        if (citizen == null || center == null || radius <= 0) return false;
        ThreadLocalRandom r = ThreadLocalRandom.current();
        int x = center.getX() + r.nextInt(-radius, radius + 1), z = center.getZ() + r.nextInt(-radius, radius + 1);
        return citizen.getNavigation().moveTo(x + 0.5, center.getY(), z + 0.5, speed);
    }
}
