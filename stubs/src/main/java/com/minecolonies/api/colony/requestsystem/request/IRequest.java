// Stand-in for MineColonies' IRequest: just what the mod calls (see README).
package com.minecolonies.api.colony.requestsystem.request;

import net.minecraft.network.chat.Component;

public interface IRequest<R> {
    RequestState getState();

    Component getShortDisplayString();
}
