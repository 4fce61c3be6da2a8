package com.daltaren.minecoloniesai.mind;

import java.util.UUID;

/**
 * The executor's narrow view of live world state, abstracted so execution can
 * be exercised without a running game. The optional capabilities default to
 * {@code false} (denied); implementations override the ones they support.
 */
public interface MindExecutionGateway {

    /** The citizen is alive and its entity is loaded. */
    boolean citizenAliveAndLoaded();

    /** A player identified by the intention target is currently connected. */
    boolean playerConnected(UUID playerId);

    /** A living citizen of the same colony holds this id. */
    boolean colonyCitizenExists(int citizenId);

    /** Hands control back to MineColonies. */
    boolean releaseToMineColonies();

    /** Starts following a player. */
    boolean startFollowingPlayer(UUID playerId);

    /** Stops following a player; false when nothing was actually being followed. */
    boolean stopFollowingPlayer();

    /** Requests a social conversation with a colony citizen. */
    boolean startSocialConversationWith(int citizenId);

    /** Target-less SOCIALIZE: the runtime chooses an available citizen itself. Denied by default. */
    default boolean startSocialConversationWithAnyCitizen() {
        // Left at false, target-less SOCIALIZE ends UNSUPPORTED in the deterministic adapter.
        return false;
    }

    /** Starts navigation back home. */
    boolean startReturnHomeNavigation();

    /** MOVE_TO: navigates to whole-block coordinates. Denied by default. */
    default boolean startMoveTo(int x, int y, int z) {
        // Left at false, every MOVE_TO ends FAILED in the deterministic adapter.
        return false;
    }

    /** VISIT: navigates to a colony citizen. Denied by default. */
    default boolean startMoveToCitizen(int targetCitizenId) {
        // Left at false, VISIT ends FAILED after the colony existence check has passed.
        return false;
    }

    /** GET_FOOD: navigates to the nearest building where the citizen can eat. Denied by default. */
    default boolean startMoveToFoodBuilding() {
        // Left at false, GET_FOOD ends UNSUPPORTED.
        return false;
    }

    /** RETURN_TO_WORK: navigates back to the citizen's work building. Denied by default. */
    default boolean startMoveToWorkBuilding() {
        // Left at false, RETURN_TO_WORK ends UNSUPPORTED.
        return false;
    }

    /** FOLLOW_CITIZEN: starts following a living colony citizen. Denied by default. */
    default boolean startFollowingCitizen(int targetCitizenId) {
        // Left at false, FOLLOW_CITIZEN ends FAILED after the colony existence check has passed.
        return false;
    }
}
