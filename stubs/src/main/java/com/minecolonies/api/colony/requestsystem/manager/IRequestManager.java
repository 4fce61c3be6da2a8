// Stand-in for MineColonies' IRequestManager: just what the mod calls (see README).
package com.minecolonies.api.colony.requestsystem.manager;

import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.token.IToken;

public interface IRequestManager {
    IRequest<?> getRequestForToken(IToken<?> token);
}
