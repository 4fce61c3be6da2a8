// Stand-in for MineColonies' IPermissions: just what the mod calls (see README).
package com.minecolonies.api.colony.permissions;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public interface IPermissions {
    UUID getOwner();

    Rank getRank(Player player);

    boolean hasPermission(Player player, Action action);
}
