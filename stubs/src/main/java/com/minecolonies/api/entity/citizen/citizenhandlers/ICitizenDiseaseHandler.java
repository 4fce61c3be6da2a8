// Stand-in for MineColonies' ICitizenDiseaseHandler: just what the mod calls (see README).
package com.minecolonies.api.entity.citizen.citizenhandlers;

public interface ICitizenDiseaseHandler {
    boolean isSick();

    boolean isHurt();
}
