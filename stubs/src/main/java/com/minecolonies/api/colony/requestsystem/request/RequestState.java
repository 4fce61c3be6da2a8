// Stand-in for MineColonies' RequestState: just what the mod calls (see README).
package com.minecolonies.api.colony.requestsystem.request;

public enum RequestState { CREATED, ASSIGNED, IN_PROGRESS, RESOLVED, COMPLETED, CANCELLED, OVERRULED, FAILED }
