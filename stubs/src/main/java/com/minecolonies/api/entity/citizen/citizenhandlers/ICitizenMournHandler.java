// Stand-in for MineColonies' ICitizenMournHandler: just what the mod calls (see README).
package com.minecolonies.api.entity.citizen.citizenhandlers;

public interface ICitizenMournHandler {
    boolean isMourning();
}
