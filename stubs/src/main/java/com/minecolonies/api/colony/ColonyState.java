// Stand-in for MineColonies' colony state: just what the mod calls (see README).
package com.minecolonies.api.colony;

public enum ColonyState { ACTIVE, INACTIVE, UNLOADED }
