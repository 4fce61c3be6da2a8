// Stand-in for MineColonies' ICitizenSkillHandler: just what the mod calls (see README).
package com.minecolonies.api.entity.citizen.citizenhandlers;

public interface ICitizenSkillHandler {
    double getTotalXP();
}
