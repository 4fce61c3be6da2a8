// Stand-in for MineColonies' permission Rank: just what the mod calls (see README).
package com.minecolonies.api.colony.permissions;

import java.util.Set;

/**
 * Each rank's set of actions is fixed here; in MineColonies a colony can change which actions each
 * rank may take in its permission settings.
 */
public record Rank(String name, Set<Action> actions) {
    public static final Rank OWNER = new Rank("Owner", Set.of(Action.values()));
    public static final Rank OFFICER = new Rank("Officer", Set.of(Action.values()));
    public static final Rank FRIEND = new Rank("Friend", Set.of(Action.ACCESS_HUTS));
    public static final Rank NEUTRAL = new Rank("Neutral", Set.of());
    public static final Rank HOSTILE = new Rank("Hostile", Set.of());

    @Override
    public String toString() { return name; }
}
