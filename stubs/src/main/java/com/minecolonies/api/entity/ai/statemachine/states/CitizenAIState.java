// Stand-in for MineColonies' CitizenAIState: just what the mod calls (see README).
package com.minecolonies.api.entity.ai.statemachine.states;

public enum CitizenAIState { IDLE, WORK, EATING, SICK, SLEEP, MOURN, FLEE }
