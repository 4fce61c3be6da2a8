/*
 * Carries out the mind layer's requested actions on the live MineColonies citizen held by this
 * gateway. Each public method resolves what it needs (the citizen's entity, its colony, or the
 * server) and answers false as soon as something is missing. Otherwise it either reports a fact or
 * starts or stops a follow, conversation or move. Every move request goes through
 * startAutonomousMove, which takes the AUTONOMOUS lease before navigating and hands it back if
 * navigation does not start. releaseToMineColonies undoes this module's follow, escort and move
 * and drops that lease. No world state is cached, so each call reads the citizen afresh.
 */
package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.daltaren.minecoloniesai.action.CitizenActionArbitrator;
import com.daltaren.minecoloniesai.action.CitizenFollowAction;
import com.daltaren.minecoloniesai.action.CitizenMoveToActionHandler;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshots;
import com.daltaren.minecoloniesai.mind.MindExecutionGateway;
import com.daltaren.minecoloniesai.reality.BuildingSemantics;
import com.daltaren.minecoloniesai.social.SocialConversationManager;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Live MineColonies implementation of {@link MindExecutionGateway}.
 *
 * <p>Every backing read or mutation runs under a {@link RuntimeException} and
 * {@link LinkageError} guard that turns a failure into {@code false}. Autonomous
 * moves acquire the {@link CitizenActionArbitrator} AUTONOMOUS lease and do not
 * override a higher-priority action.</p>
 */
public final class McMindExecutionGateway implements MindExecutionGateway
{
    /**
     * May be null; the two conversation starters then refuse, and server() falls back to the
     * colony's world.
     */
    private final ServerLevel level;
    private final ICitizenData citizen;

    /**
     * @param level the server level used to resolve players and start social
     *              conversations
     * @param citizen the citizen it executes for
     */
    public McMindExecutionGateway(final ServerLevel level, final ICitizenData citizen)
    {
        // Only the citizen is required; a null level is accepted here and handled by each method
        // that needs it.
        this.level = level;
        this.citizen = Objects.requireNonNull(citizen, "citizen is required");
    }

    @Override
    public boolean citizenAliveAndLoaded()
    {
        // An unloaded citizen yields an empty Optional and so false; a loaded but dead entity also
        // answers false.
        return guard(() -> citizen.getEntity().map(LivingEntity::isAlive).orElse(false));
    }

    @Override
    public boolean playerConnected(final UUID playerId)
    {
        // A null id is rejected before any server lookup is attempted.
        if (playerId == null)
        {
            return false;
        }
        return guard(() ->
        {
            // server() is null when neither the dispatch level nor the colony world yields a
            // server, which reads as "not connected".
            final MinecraftServer server = server();
            return server != null && server.getPlayerList().getPlayer(playerId) != null;
        });
    }

    @Override
    public boolean colonyCitizenExists(final int citizenId)
    {
        // Ids that are zero or negative are rejected without looking up the colony.
        if (citizenId <= 0)
        {
            return false;
        }
        return guard(() ->
        {
            final IColony colony = citizen.getColony();
            return colony != null
                && CitizenIntegration.findCitizenData(colony, citizenId).isPresent();
        });
    }

    @Override
    public boolean releaseToMineColonies()
    {
        return guard(() ->
        {
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            // With no loaded entity there is no follow, move or lease on it to undo, so the
            // release counts as done.
            if (entity == null)
            {
                return true; // nothing to release — already in MineColonies' hands
            }
            // Leave a higher-priority action alone; otherwise stop this module's
            // follow, escort and move, and release the AUTONOMOUS lease.
            if (!CitizenActionArbitrator.isBlockedByHigherPriority(entity, CitizenActionArbitrator.Priority.AUTONOMOUS))
            {
                // Follow, escort and move are stopped before the lease is released, so the lease
                // is dropped only after the actions it covered are gone.
                CitizenFollowAction.stopAnyFollow(entity);
                CitizenFollowAction.stopEscort(entity);
                CitizenMoveToActionHandler.stop(entity);
                CitizenActionArbitrator.release(entity, CitizenActionArbitrator.Priority.AUTONOMOUS);
            }
            // True is returned even when a higher-priority action blocked the stops. True
            // therefore means nothing more is needed from this module, not that the citizen was
            // stopped.
            return true;
        });
    }

    @Override
    public boolean startFollowingPlayer(final UUID playerId)
    {
        return guard(() ->
        {
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            // Both a loaded entity and a resolvable server are needed before the player can be
            // looked up.
            final MinecraftServer server = server();
            if (entity == null || server == null)
            {
                return false;
            }
            // getPlayer returns null for a player not on the server; otherwise
            // CitizenFollowAction.startAutonomous decides whether the follow actually begins.
            final ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            return player != null && CitizenFollowAction.startAutonomous(entity, player);
        });
    }

    @Override
    public boolean stopFollowingPlayer()
    {
        return guard(() ->
        {
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            // The result of stopAnyFollow is passed straight through; a missing entity answers
            // false.
            return entity != null && CitizenFollowAction.stopAnyFollow(entity);
        });
    }

    @Override
    public boolean startSocialConversationWith(final int targetCitizenId)
    {
        return guard(() ->
        {
            final IColony colony = citizen.getColony();
            // The level is required because SocialConversationManager is given it to run the
            // conversation.
            if (colony == null || level == null)
            {
                return false;
            }
            // The target id is resolved within this citizen's own colony only; an unknown id
            // yields null.
            final ICitizenData target =
                CitizenIntegration.findCitizenData(colony, targetCitizenId).orElse(null);
            // Exclude self and reject an unknown citizen.
            return target != null && target.getId() != citizen.getId()
                && SocialConversationManager
                    .startCommandConversation(level, citizen, target).success();
        });
    }

    @Override
    public boolean startSocialConversationWithAnyCitizen()
    {
        return guard(() ->
        {
            final IColony colony = citizen.getColony();
            if (colony == null || level == null)
            {
                return false;
            }
            final AbstractEntityCitizen ownEntity = citizen.getEntity().orElse(null);
            if (ownEntity == null)
            {
                return false;
            }
            // Target the nearest other live citizen of this colony in the same level.
            final BlockPos ownPos = ownEntity.blockPosition();
            // Starting from null and the largest long means the first eligible candidate always
            // becomes the initial best.
            ICitizenData best = null;
            long bestDistance = Long.MAX_VALUE;
            for (final ICitizenData candidate
                : CitizenIntegration.citizensIn(colony))
            {
                if (candidate == null || candidate.getId() == citizen.getId())
                {
                    continue;
                }
                final AbstractEntityCitizen candidateEntity = candidate.getEntity().orElse(null);
                // Skipped candidates are unloaded, dead, or in a different level from this
                // gateway's level (compared by reference).
                if (candidateEntity == null || !candidateEntity.isAlive() || candidateEntity.level() != level)
                {
                    continue;
                }
                // Offsets are widened to long before squaring so large coordinates cannot
                // overflow. For example, dx=3, dy=0, dz=4 gives a distance of 25.
                final long dx = candidateEntity.getBlockX() - ownPos.getX();
                final long dy = candidateEntity.getBlockY() - ownPos.getY();
                final long dz = candidateEntity.getBlockZ() - ownPos.getZ();
                final long distance = dx * dx + dy * dy + dz * dz;
                // Strict less-than keeps the earlier candidate in citizensIn order when two are
                // equally near.
                if (distance < bestDistance)
                {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            // With no eligible candidate the conversation manager is never called.
            return best != null && SocialConversationManager
                .startCommandConversation(level, citizen, best).success();
        });
    }

    @Override
    public boolean startReturnHomeNavigation()
    {
        return guard(() ->
        {
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            if (entity == null)
            {
                return false;
            }
            // A null home or the (0,0,0) origin placeholder both mean no known home, so no move is
            // attempted.
            final BlockPos home = citizen.getHomePosition();
            if (home == null
                || CitizenWorldSnapshots.isOriginPlaceholder(
                    home.getX(), home.getY(), home.getZ()))
            {
                return false; // no resolvable home
            }
            return startAutonomousMove(entity, home.getX(), home.getY(), home.getZ());
        });
    }

    @Override
    public boolean startMoveTo(final int x, final int y, final int z)
    {
        return guard(() ->
        {
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            return entity != null && startAutonomousMove(entity, x, y, z);
        });
    }

    @Override
    public boolean startMoveToCitizen(final int targetCitizenId)
    {
        return guard(() ->
        {
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            final IColony colony = citizen.getColony();
            if (entity == null || colony == null)
            {
                return false;
            }
            final ICitizenData target =
                CitizenIntegration.findCitizenData(colony, targetCitizenId).orElse(null);
            // An unknown target id and an unloaded target both collapse to null here.
            final AbstractEntityCitizen targetEntity = target == null ? null : target.getEntity().orElse(null);
            if (targetEntity == null)
            {
                return false; // target unloaded — cannot walk to a non-existent entity
            }
            // Walk toward the target's current position.
            final BlockPos at = targetEntity.blockPosition();
            // The move is aimed at the target's position when the call is made; the coordinates
            // are passed as fixed values and not updated if the target walks away.
            return startAutonomousMove(entity, at.getX(), at.getY(), at.getZ());
        });
    }

    @Override
    public boolean startFollowingCitizen(final int targetCitizenId)
    {
        return guard(() ->
        {
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            final IColony colony = citizen.getColony();
            if (entity == null || colony == null)
            {
                return false;
            }
            final ICitizenData target =
                CitizenIntegration.findCitizenData(colony, targetCitizenId).orElse(null);
            final AbstractEntityCitizen targetEntity = target == null ? null : target.getEntity().orElse(null);
            // Following needs a live target in the same level.
            if (targetEntity == null || !targetEntity.isAlive() || targetEntity.level() != entity.level())
            {
                return false;
            }
            // Only the target's presence, liveness and level are checked here; whether the follow
            // starts is left to CitizenFollowAction.startAutonomousCitizen.
            return CitizenFollowAction.startAutonomousCitizen(entity, targetEntity);
        });
    }

    @Override
    public boolean startMoveToFoodBuilding()
    {
        return guard(() ->
        {
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            final IColony colony = citizen.getColony();
            if (entity == null || colony == null)
            {
                return false;
            }
            // Find the colony's nearest built food-serving building, using the same
            // BuildingSemantics.isEatingBuilding predicate as the intention gateway.
            final BlockPos from = entity.blockPosition();
            // The nearest match wins by squared distance. For example, buildings 5 and 12 blocks
            // away straight along x give 25 and 144, so the first is chosen.
            BlockPos foodPos = null;
            long bestDistSq = Long.MAX_VALUE;
            // Unbuilt buildings, buildings without a position, and buildings whose registry path
            // is not a food-serving type are all skipped.
            for (final IBuilding building : colony.getServerBuildingManager().getBuildings().values())
            {
                if (building == null || !building.isBuilt() || building.getPosition() == null)
                {
                    continue;
                }
                if (!BuildingSemantics
                    .isEatingBuilding(building.getBuildingType().getRegistryName().getPath()))
                {
                    continue;
                }
                final BlockPos pos = building.getPosition();
                final long dx = pos.getX() - from.getX();
                final long dy = pos.getY() - from.getY();
                final long dz = pos.getZ() - from.getZ();
                final long distSq = dx * dx + dy * dy + dz * dz;
                if (distSq < bestDistSq)
                {
                    bestDistSq = distSq;
                    foodPos = pos;
                }
            }
            // A colony with no built food-serving building answers false without touching the
            // lease.
            if (foodPos == null)
            {
                return false; // no food building
            }
            return startAutonomousMove(entity, foodPos.getX(), foodPos.getY(), foodPos.getZ());
        });
    }

    @Override
    public boolean startMoveToWorkBuilding()
    {
        return guard(() ->
        {
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            final IBuilding work = citizen.getWorkBuilding();
            if (entity == null || work == null || work.getPosition() == null)
            {
                return false; // no work building
            }
            final BlockPos at = work.getPosition();
            // A work building reported at the origin placeholder is treated as having no real
            // position.
            if (CitizenWorldSnapshots.isOriginPlaceholder(
                    at.getX(), at.getY(), at.getZ()))
            {
                return false;
            }
            return startAutonomousMove(entity, at.getX(), at.getY(), at.getZ());
        });
    }

    /** Shared lease-guarded navigation start; releases the lease if the move does not start. */
    private static boolean startAutonomousMove(
        final AbstractEntityCitizen entity, final int x, final int y, final int z)
    {
        // If the AUTONOMOUS lease cannot be acquired, nothing is started and no lease needs
        // handing back.
        if (!CitizenActionArbitrator.tryAcquire(entity, CitizenActionArbitrator.Priority.AUTONOMOUS))
        {
            return false;
        }
        final boolean started = CitizenMoveToActionHandler
            .start(entity, x, y, z, null);
        if (!started)
        {
            // Releasing on a failed start keeps a citizen that never moved from holding the
            // AUTONOMOUS lease.
            CitizenActionArbitrator.release(entity, CitizenActionArbitrator.Priority.AUTONOMOUS);
        }
        return started;
    }

    private MinecraftServer server()
    {
        // The dispatch level is preferred; the colony world is consulted only when no level was
        // given.
        if (level != null)
        {
            return level.getServer();
        }
        // Fallback: the colony world, when it is a server level.
        try
        {
            // The pattern variable binds only when the colony world is a ServerLevel; any other or
            // null world yields null.
            return citizen.getColony() != null && citizen.getColony().getWorld() instanceof ServerLevel colonyLevel
                ? colonyLevel.getServer() : null;
        }
        catch (final RuntimeException | LinkageError unreadable)
        {
            // A failing colony read is treated as having no server, so callers answer false.
            return null;
        }
    }

    /**
     * Run one MineColonies boundary operation under a guard that turns a
     * {@link RuntimeException} or {@link LinkageError} into {@code false}.
     */
    private static boolean guard(final BooleanSupplier action)
    {
        try
        {
            // Every public operation runs through here, so a boundary exception never escapes to
            // the caller.
            return action.getAsBoolean();
        }
        catch (final RuntimeException | LinkageError failure)
        {
            // A failed read or mutation reads as false, the same answer as a precondition that was
            // not met.
            return false;
        }
    }
}
