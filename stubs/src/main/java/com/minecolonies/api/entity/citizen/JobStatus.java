// Stand-in for MineColonies' citizen job status: just what the mod calls (see README).
package com.minecolonies.api.entity.citizen;

public enum JobStatus { IDLE, WORKING, NEEDS_ITEM, STUCK }
