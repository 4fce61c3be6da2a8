// Stand-in for MineColonies' IQuestParticipant: just what the mod calls (see README).
package com.minecolonies.api.quests;

public interface IQuestParticipant {
    String getName();
}
