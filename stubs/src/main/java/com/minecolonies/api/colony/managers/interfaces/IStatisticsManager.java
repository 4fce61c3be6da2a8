// Stand-in for MineColonies' IStatisticsManager: just what the mod calls (see README).
package com.minecolonies.api.colony.managers.interfaces;

public interface IStatisticsManager {
    int getStatsInPeriod(String id, int fromDay, int toDay);
}
