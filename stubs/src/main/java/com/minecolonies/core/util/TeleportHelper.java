// Stand-in for MineColonies' TeleportHelper: just citizen teleport (see README).
package com.minecolonies.core.util;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class TeleportHelper {
    private TeleportHelper() {}

    /** Puts the citizen next to {@code pos} in the same level; fails across levels. */
    public static boolean teleportCitizen(AbstractEntityCitizen citizen, Level level, BlockPos pos) {
        if (citizen == null || pos == null || citizen.level() != level) return false;
        citizen.getNavigation().stop();
        citizen.setPos(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5);
        return true;
    }
}
