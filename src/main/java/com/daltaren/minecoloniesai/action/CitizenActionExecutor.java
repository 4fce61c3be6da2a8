/*
 * Turns a parsed action into behaviour in the world; only MOVE_TO is carried out. A move first
 * claims the citizen through the action arbitrator, at player priority when a requesting player is
 * given and at autonomous priority otherwise. It then hands the coordinates to the move-to handler
 * and gives the claim back whenever the start fails. The query methods read the handler's current
 * move-to state.
 */
package com.daltaren.minecoloniesai.action;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

import java.util.Optional;
import java.util.logging.Logger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Executes citizen actions in the game world.
 */
public final class CitizenActionExecutor {

    private static final Logger LOGGER = Logger.getLogger(CitizenActionExecutor.class.getName());

    private CitizenActionExecutor() {
        // Utility class
    }

    public static boolean executeAction(AbstractEntityCitizen citizen, CitizenAction action) {
        return executeAction(citizen, action, null);
    }

    public static boolean executeAction(AbstractEntityCitizen citizen, CitizenAction action, ServerPlayer requester) {
        if (citizen == null || action == null) {
            return false;
        }
        if (action.getType() != CitizenActionType.MOVE_TO) {
            return false;
        }
        // Relies on every action that reports MOVE_TO being a CitizenMoveToAction.
        return executeMoveToAction(citizen, (CitizenMoveToAction) action, requester);
    }

    private static boolean executeMoveToAction(AbstractEntityCitizen citizen, CitizenMoveToAction moveToAction, ServerPlayer requester) {
        if (citizen == null || moveToAction == null) {
            return false;
        }
        int x = moveToAction.getX();
        int y = moveToAction.getY();
        int z = moveToAction.getZ();
        BlockPos target = new BlockPos(x, y, z);

        // A squared block distance under 4 counts as already there, so the call succeeds without
        // claiming or moving; for example, a target 1 block off on x and 1 on z gives 2.
        if (citizen.blockPosition().distSqr(target) < 4) {
            return true;
        }
        // A player requester gives PLAYER priority, which no other claim outranks.
        CitizenActionArbitrator.Priority priority = requester == null
                ? CitizenActionArbitrator.Priority.AUTONOMOUS
                : CitizenActionArbitrator.Priority.PLAYER;
        if (!CitizenActionArbitrator.tryAcquire(citizen, priority)) {
            LOGGER.fine("MOVE_TO rejected by action arbitration for citizen " + citizen.getUUID());
            return false;
        }
        try {
            boolean success = CitizenMoveToActionHandler.start(citizen, x, y, z, requester == null ? null : requester.getUUID());
            // Releasing here keeps the claim from outliving a move that never began.
            if (!success) {
                CitizenActionArbitrator.release(citizen, priority);
            }
            return success;
        } catch (RuntimeException | LinkageError failure) {
            // A failed start must not leave the citizen's movement claimed.
            CitizenActionArbitrator.release(citizen, priority);
            return false;
        }
    }

    public static CitizenActionType getActionType(AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return CitizenActionType.UNKNOWN;
        }
        // Reports MOVE_TO only while the handler has a move in progress; following and escorting
        // read as UNKNOWN here.
        return CitizenMoveToActionHandler.isMovingTo(citizen) ? CitizenActionType.MOVE_TO : CitizenActionType.UNKNOWN;
    }

    public static Optional<BlockPos> getTargetPosition(AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return Optional.empty();
        }
        return CitizenMoveToActionHandler.getTargetPosition(citizen);
    }

    public static Optional<CitizenMoveToActionHandler.MoveToState> getActionState(AbstractEntityCitizen citizen) {
        return CitizenMoveToActionHandler.getActionState(citizen);
    }
}
