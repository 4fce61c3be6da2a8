// Stand-in for MineColonies' ICitizenManager: just what the mod calls (see README).
package com.minecolonies.api.colony.managers.interfaces;

import com.minecolonies.api.colony.ICitizenData;
import java.util.List;

public interface ICitizenManager {
    List<ICitizenData> getCitizens();

    int getCurrentCitizenCount();

    int getMaxCitizens();

    int getPotentialMaxCitizens();
}
