// Stand-in for MineColonies' IBuilderWorkOrder: just what the mod calls (see README).
package com.minecolonies.api.colony.workorders;

import net.minecraft.network.chat.Component;

public interface IBuilderWorkOrder extends IWorkOrder {
    enum Stage { CLEAR, BUILD, DECORATE, SPAWN, COMPLETE }

    Component getDisplayName();

    String getFileName();

    Stage getStage();
}
