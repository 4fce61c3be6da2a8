// Stand-in for MineColonies' ICitizen: just what the mod calls (see README).
package com.minecolonies.api.colony;

public interface ICitizen {
    int getId();

    IColony getColony();
}
