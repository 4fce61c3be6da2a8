// Stand-in for MineColonies' IToken: just what the mod calls (see README).
package com.minecolonies.api.colony.requestsystem.token;

public interface IToken<T> {
}
