// Stand-in for MineColonies' permission Action: just what the mod calls (see README).
package com.minecolonies.api.colony.permissions;

public enum Action { ACCESS_HUTS, MANAGE_HUTS }
