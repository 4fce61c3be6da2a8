/*
 * Runs move-to requests for colony citizens by spawning an invisible, unsaved armor stand at the
 * target and steering the citizen's navigation toward it on every server tick. start clears any
 * earlier move through stop, then records the new one in ACTIVE_MOVES. onServerTick walks that map
 * and drops an entry when tickMoveAction returns false, which happens on arrival, death, a lost
 * citizen or a lost stand. Finished moves leave COMPLETED or FAILED in TERMINAL_RESULTS for
 * getActionState. A requesting player who is online is told the outcome in chat.
 */
package com.daltaren.minecoloniesai.action;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.social.SocialConversationManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registered on the event bus so the static onServerTick receives every post-tick server event;
 * all state is static and keyed by citizen UUID, so it is shared across levels and lost on
 * restart.
 */
@EventBusSubscriber
@SuppressWarnings("removal")
public class CitizenMoveToActionHandler {
    private static final Logger LOGGER = Logger.getLogger(CitizenMoveToActionHandler.class.getName());
    /**
     * Passed to the citizen's navigation moveTo on every tick while a move is active.
     */
    private static final double MOVE_SPEED = 1.0;
    /**
     * Compared with squared distance, so a citizen within 2 blocks of the target block's centre
     * counts as arrived.
     */
    private static final double ARRIVAL_DISTANCE_SQUARED = 4.0;
    
    /**
     * Holds one entry per citizen with a running move; a second start for the same citizen
     * replaces the first through stop.
     */
    private static final Map<UUID, MoveToData> ACTIVE_MOVES = new ConcurrentHashMap<>();
    /**
     * Keeps only the final outcome, COMPLETED or FAILED, of each citizen's last move; IN_PROGRESS
     * is never stored here and is derived from ACTIVE_MOVES instead.
     */
    private static final Map<UUID, MoveToState> TERMINAL_RESULTS = new ConcurrentHashMap<>();

    public enum MoveToState {
        IN_PROGRESS,
        COMPLETED,
        FAILED
    }

    /**
     * Starts a move_to action for a citizen to the specified coordinates.
     * Creates an invisible entity at the target position for pathfinding.
     * 
     * @param citizen The citizen entity to move
     * @param targetX Target X coordinate
     * @param targetY Target Y coordinate
     * @param targetZ Target Z coordinate
     * @return true if the move was initiated successfully, false otherwise
     */
    public static boolean start(AbstractEntityCitizen citizen, double targetX, double targetY, double targetZ) {
        // A null requester means notifyRequester sends no chat message for this move.
        return start(citizen, targetX, targetY, targetZ, null);
    }

    /**
     * Starts a move_to action for a citizen to the specified coordinates.
     * Creates an invisible entity at the target position for pathfinding.
     */
    public static boolean start(AbstractEntityCitizen citizen, double targetX, double targetY, double targetZ, UUID requesterId) {
        // A null citizen returns false without recording anything, since there is no UUID to key a
        // result on.
        if (citizen == null || !citizen.isAlive()) {
            LOGGER.warning("MOVE_TO start failed: citizen is null or dead");
            if (citizen != null) {
                TERMINAL_RESULTS.put(citizen.getUUID(), MoveToState.FAILED);
            }
            return false;
        }

        UUID citizenId = citizen.getUUID();
        // Returns true before the level check, so a repeated request for the same block leaves the
        // running move, its stand and its requester untouched.
        if (isSameActiveTarget(citizenId, targetX, targetY, targetZ)) {
            LOGGER.fine("MOVE_TO start: identical target already active for citizen " + citizenId + "; no-op");
            return true;
        }

        if (!(citizen.level() instanceof ServerLevel serverLevel)) {
            LOGGER.warning("MOVE_TO start failed: citizen level is not ServerLevel");
            TERMINAL_RESULTS.put(citizenId, MoveToState.FAILED);
            return false;
        }
        // Clears the previous outcome so getActionState does not report a stale COMPLETED or
        // FAILED for the new move.
        TERMINAL_RESULTS.remove(citizenId);

        try {
            // Passes the citizen's identity to the social conversation manager; skipped when the
            // citizen has no citizen data.
            if (citizen.getCitizenData() != null) {
                SocialConversationManager.notifyPlayerEngaged(CitizenIdentity.from(citizen.getCitizenData()));
            }
        } catch (RuntimeException exception) {
            // Social cancellation is best-effort and must not block movement.
        }

        // Discards any earlier move's stand before a new one is spawned, so each citizen has at
        // most one stand.
        stop(citizen);

        LOGGER.info("MOVE_TO start: citizen=" + citizenId + " target=(" + targetX + ", " + targetY + ", " + targetZ + ")");

        ArmorStand targetEntity = null;
        try {
            targetEntity = new ArmorStand(EntityType.ARMOR_STAND, serverLevel) {
                @Override
                public boolean shouldBeSaved() {
                    // The move state lives only in memory, so the stand is never written with the chunk.
                    return false;
                }
            };
            // The stand sits at the horizontal centre of the block; for target (10, 64, -3) it is
            // placed at (10.5, 64, -2.5).
            targetEntity.setPos(targetX + 0.5, targetY, targetZ + 0.5);
            targetEntity.setInvisible(true);
            targetEntity.setNoGravity(true);
            targetEntity.setInvulnerable(true);
            targetEntity.setSilent(true);
            targetEntity.setNoBasePlate(true);
            
            // The stand must be in the level before the tick can find it through getEntity; a
            // missing stand ends the move as FAILED.
            serverLevel.addFreshEntity(targetEntity);
            
            UUID targetEntityId = targetEntity.getUUID();
            LOGGER.info("MOVE_TO target entity created: " + targetEntityId);

            MoveToData moveData = new MoveToData(targetEntityId, targetX, targetY, targetZ, requesterId);
            ACTIVE_MOVES.put(citizenId, moveData);
            LOGGER.info("MOVE_TO action registered for citizen: " + citizenId);

            // Only cancels the current path; the new path to the stand is issued by the next
            // server tick.
            citizen.getNavigation().stop();

            return true;

        } catch (Exception e) {
            LOGGER.severe("Exception creating MOVE_TO target entity: " + e.getMessage());
            LOGGER.severe("Exception type: " + e.getClass().getName());
            
            // The stand may already be in the level, so it is discarded here to avoid leaving an
            // orphan.
            if (targetEntity != null) {
                try {
                    LOGGER.info("MOVE_TO cleanup: discarding entity after exception");
                    targetEntity.discard();
                } catch (Exception cleanupException) {
                    LOGGER.warning("Exception during emergency cleanup: " + cleanupException.getMessage());
                }
            }
            TERMINAL_RESULTS.put(citizenId, MoveToState.FAILED);
            return false;
        }
    }

    /**
     * Stops the currently active move_to action for the citizen.
     * Cleans up the temporary target entity and movement data.
     * 
     * @param citizen The citizen whose movement should be stopped
     * @return true if a move_to action was stopped, false if none was active
     */
    public static boolean stop(AbstractEntityCitizen citizen) {
        // Records no terminal state, so a move ended here reports neither COMPLETED nor FAILED.
        if (citizen == null) {
            return false;
        }

        UUID citizenId = citizen.getUUID();
        MoveToData moveData = ACTIVE_MOVES.remove(citizenId);
        
        if (moveData != null) {
            LOGGER.info("MOVE_TO stop: citizen=" + citizenId);

            citizen.getNavigation().stop();

            // May be null; cleanupTargetEntity then only logs and leaves the stand in place.
            ServerLevel level = getCitizenServerLevel(citizen);
            cleanupTargetEntity(level, moveData.targetEntityId);
            
            return true;
        }
        
        return false;
    }

    /**
     * Checks if the citizen is currently performing a move_to action.
     * 
     * @param citizen The citizen to check
     * @return true if the citizen is moving to a target, false otherwise
     */
    public static boolean isMovingTo(AbstractEntityCitizen citizen) {
        return citizen != null && ACTIVE_MOVES.containsKey(citizen.getUUID());
    }

    /**
     * Coordinates are cast to int, truncating toward zero, so targets 10.2 and 10.9 count as the
     * same block.
     */
    static boolean isSameActiveTarget(UUID citizenId, double targetX, double targetY, double targetZ) {
        MoveToData active = citizenId == null ? null : ACTIVE_MOVES.get(citizenId);
        return active != null
                && (int) active.targetX == (int) targetX
                && (int) active.targetY == (int) targetY
                && (int) active.targetZ == (int) targetZ;
    }

    /**
     * Gets the target position for the citizen's active move_to action.
     * 
     * @param citizen The citizen to query
     * @return Optional containing the target position, empty if no active move_to action
     */
    public static Optional<BlockPos> getTargetPosition(AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return Optional.empty();
        }

        MoveToData moveData = ACTIVE_MOVES.get(citizen.getUUID());
        if (moveData == null) {
            return Optional.empty();
        }

        // Uses the raw requested coordinates truncated to int, not the centred stand position.
        return Optional.of(new BlockPos((int) moveData.targetX, (int) moveData.targetY, (int) moveData.targetZ));
    }

    /**
     * Gets the state of the most recent move_to action for one citizen.
     */
    public static Optional<MoveToState> getActionState(AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return Optional.empty();
        }
        UUID citizenId = citizen.getUUID();
        // An active move wins over any stored result, so the state reads IN_PROGRESS until the
        // tick removes the entry.
        if (ACTIVE_MOVES.containsKey(citizenId)) {
            return Optional.of(MoveToState.IN_PROGRESS);
        }
        return Optional.ofNullable(TERMINAL_RESULTS.get(citizenId));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        
        // tickMoveAction returns false to end a move, and removeIf drops that entry while
        // iterating the concurrent map.
        ACTIVE_MOVES.entrySet().removeIf(entry -> {
            UUID citizenId = entry.getKey();
            MoveToData moveData = entry.getValue();
            
            return !tickMoveAction(server, citizenId, moveData);
        });
    }

    /**
     * Returns true to keep the move running; each false path stores a terminal result and tells
     * the requester before returning.
     */
    private static boolean tickMoveAction(MinecraftServer server, UUID citizenId, MoveToData moveData) {
        AbstractEntityCitizen citizen = findCitizen(server, citizenId);
        if (citizen == null || !citizen.isAlive()) {
            LOGGER.info("MOVE_TO tick failed: citizen is null or dead (uuid=" + citizenId + ")");
            TERMINAL_RESULTS.put(citizenId, MoveToState.FAILED);
            // The citizen's level is unknown here, so every level is searched for the stand.
            cleanupTargetEntityAcrossAllLevels(server, moveData.targetEntityId);
            notifyRequester(server, moveData, MoveToState.FAILED);
            return false;
        }

        ServerLevel level = getCitizenServerLevel(citizen);
        if (level == null) {
            LOGGER.info("MOVE_TO tick failed: citizen level is not ServerLevel");
            TERMINAL_RESULTS.put(citizenId, MoveToState.FAILED);
            citizen.getNavigation().stop();
            cleanupTargetEntityAcrossAllLevels(server, moveData.targetEntityId);
            notifyRequester(server, moveData, MoveToState.FAILED);
            return false;
        }

        // When the stand is gone there is nothing to discard, so only navigation is stopped.
        Entity targetEntity = level.getEntity(moveData.targetEntityId);
        if (targetEntity == null) {
            LOGGER.warning("MOVE_TO tick failed: target entity not found (uuid=" + moveData.targetEntityId + ")");
            TERMINAL_RESULTS.put(citizenId, MoveToState.FAILED);
            citizen.getNavigation().stop();
            notifyRequester(server, moveData, MoveToState.FAILED);
            return false;
        }

        // Measured to the block centre; a citizen at (11.5, 64, -1.5) with target (10, 64, -3) is
        // 1+0+1 = 2 squared blocks away, under 4, so the move completes.
        double distToTargetSquared = citizen.distanceToSqr(moveData.targetX + 0.5, moveData.targetY, moveData.targetZ + 0.5);
        
        LOGGER.fine("MOVE_TO tick: citizen=" + citizenId + " distance=" + Math.sqrt(distToTargetSquared) + 
                   " target=(" + moveData.targetX + ", " + moveData.targetY + ", " + moveData.targetZ + ")");

        if (distToTargetSquared <= ARRIVAL_DISTANCE_SQUARED) {
            LOGGER.info("MOVE_TO completed: citizen=" + citizenId + " distance=" + Math.sqrt(distToTargetSquared));
            TERMINAL_RESULTS.put(citizenId, MoveToState.COMPLETED);
            citizen.getNavigation().stop();
            cleanupTargetEntity(level, moveData.targetEntityId);
            notifyRequester(server, moveData, MoveToState.COMPLETED);
            return false;
        }

        // Puts the stand back on the block centre if anything has moved it, keeping the path goal
        // fixed.
        if (targetEntity.getX() != moveData.targetX + 0.5 ||
            targetEntity.getY() != moveData.targetY ||
            targetEntity.getZ() != moveData.targetZ + 0.5) {
            
            targetEntity.setPos(moveData.targetX + 0.5, moveData.targetY, moveData.targetZ + 0.5);
        }

        // Re-issues the path every tick so the citizen keeps heading for the stand after other
        // navigation changes.
        citizen.getNavigation().moveTo(targetEntity, MOVE_SPEED);
        return true;
    }

    /**
     * Sends nothing when there is no requester or the requester is not online.
     */
    private static void notifyRequester(MinecraftServer server, MoveToData moveData, MoveToState state) {
        if (server == null || moveData.requesterId == null) {
            return;
        }
        ServerPlayer requester = server.getPlayerList().getPlayer(moveData.requesterId);
        if (requester == null) {
            return;
        }
        String message = state == MoveToState.COMPLETED
                ? "MOVE_TO complete: reached " + (int) moveData.targetX + ", " + (int) moveData.targetY + ", " + (int) moveData.targetZ + "."
                : "MOVE_TO failed: could not reach " + (int) moveData.targetX + ", " + (int) moveData.targetY + ", " + (int) moveData.targetZ + ".";
        requester.sendSystemMessage(Component.literal(message));
    }

    /**
     * Returns the first citizen found with this UUID across all levels, or null if none is loaded.
     */
    private static AbstractEntityCitizen findCitizen(MinecraftServer server, UUID citizenId) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(citizenId);
            if (entity instanceof AbstractEntityCitizen) {
                return (AbstractEntityCitizen) entity;
            }
        }
        return null;
    }

    private static ServerLevel getCitizenServerLevel(AbstractEntityCitizen citizen) {
        if (citizen.level() instanceof ServerLevel serverLevel) {
            return serverLevel;
        }
        return null;
    }

    /**
     * Exceptions are logged and swallowed so cleanup never interrupts stop or the tick loop.
     */
    private static void cleanupTargetEntity(ServerLevel level, UUID targetEntityId) {
        try {
            if (level == null) {
                LOGGER.warning("MOVE_TO cleanup: cannot cleanup target entity (null level), uuid=" + targetEntityId);
                return;
            }

            Entity targetEntity = level.getEntity(targetEntityId);
            if (targetEntity != null) {
                LOGGER.info("MOVE_TO cleanup: removing target entity " + targetEntityId);
                targetEntity.discard();
            } else {
                LOGGER.fine("MOVE_TO cleanup: target entity already removed, uuid=" + targetEntityId);
            }
        } catch (Exception e) {
            LOGGER.warning("Exception during target entity cleanup: " + e.getMessage());
        }
    }
    
    /**
     * Cleanup helper that searches for the target entity across all levels if we don't have the level reference.
     */
    private static void cleanupTargetEntityAcrossAllLevels(MinecraftServer server, UUID targetEntityId) {
        try {
            if (server == null) {
                LOGGER.warning("MOVE_TO cleanup: cannot cleanup target entity (null server), uuid=" + targetEntityId);
                return;
            }

            // Loops until a level holding the stand is found; only that first match is discarded.
            Iterator<ServerLevel> iterator = server.getAllLevels().iterator();

            ServerLevel level;
            Entity targetEntity;
            do {
                if (!iterator.hasNext()) {
                    LOGGER.fine("MOVE_TO cleanup: target entity not found in any level, uuid=" + targetEntityId);
                    return;
                }

                level = iterator.next();
                targetEntity = level.getEntity(targetEntityId);
            } while (targetEntity == null);

            LOGGER.info("MOVE_TO cleanup: removing target entity " + targetEntityId + " from level " + String.valueOf(level.dimension()));
            targetEntity.discard();
            return;

        } catch (Exception e) {
            LOGGER.warning("Exception during target entity cleanup across all levels: " + e.getMessage());
        }
    }

    /**
     * Keeps the raw requested coordinates, not the centred stand position; requesterId may be
     * null.
     */
    private static class MoveToData {
        final UUID targetEntityId;
        final double targetX;
        final double targetY;
        final double targetZ;
        final UUID requesterId;

        MoveToData(UUID targetEntityId, double targetX, double targetY, double targetZ, UUID requesterId) {
            this.targetEntityId = targetEntityId;
            this.targetX = targetX;
            this.targetY = targetY;
            this.targetZ = targetZ;
            this.requesterId = requesterId;
        }
    }
}
