// Stand-in for MineColonies' ICitizenDataView (client view of a citizen): just what the mod calls (see README).
package com.minecolonies.api.colony;

import net.minecraft.network.chat.Component;

public interface ICitizenDataView {
    int getColonyId();

    String getJob();

    Component getJobComponent();
}
