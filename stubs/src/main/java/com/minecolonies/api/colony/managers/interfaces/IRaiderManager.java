// Stand-in for MineColonies' IRaiderManager: just what the mod calls (see README).
package com.minecolonies.api.colony.managers.interfaces;

public interface IRaiderManager {
    boolean isRaided();

    boolean willRaidTonight();

    int getColonyRaidLevel();

    int getNightsSinceLastRaid();

    int getLostCitizen();
}
