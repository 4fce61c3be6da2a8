package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.entity.ai.statemachine.states.CitizenAIState;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.daltaren.minecoloniesai.action.CitizenFollowAction;
import com.daltaren.minecoloniesai.action.CitizenMoveToActionHandler;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshots;
import com.daltaren.minecoloniesai.intention.validation.IntentionWorldGateway;
import com.daltaren.minecoloniesai.reality.BuildingSemantics;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Implements {@link IntentionWorldGateway} against the <strong>live</strong>
 * MineColonies world for one citizen.
 *
 * <p>Read failures are swallowed and collapsed to {@code false} (there is no
 * error channel on {@link IntentionWorldGateway}), which for the positive-fact
 * predicates means "cannot confirm".
 *
 * <ul>
 *   <li>{@link #selfEntityLoaded()} — {@link ICitizenData#getEntity()} is empty
 *       when the citizen's entity is not currently in the world.</li>
 *   <li>{@link #colonyUnderRaid()} — the colony raid manager's raid flag;
 *       {@link #selfInCriticalAiState()} reads the citizen's
 *       {@link CitizenAIState} for critical states.</li>
 *   <li>{@link #selfAsleep()} / {@link #selfSick()} / {@link #selfMourning()} /
 *       {@link #selfNeedsFood()} / {@link #selfHasHome()} / {@link #selfHasBed()}
 *       / {@link #selfHasWorkAssignment()} read {@link ICitizenData} accessors
 *       and the citizen's health handlers.</li>
 *   <li>{@link #nightAtColony()} — {@link Level#isNight()} on the colony's world,
 *       falling back to the gateway's own {@link ServerLevel} (see {@link #colonyWorld()}).</li>
 *   <li>{@link #selfIsFollowingPlayer()} — a live {@link CitizenFollowAction} on
 *       this citizen's entity.</li>
 *   <li>{@link #isPlayerConnected(UUID)} — the server player list holds that player.</li>
 *   <li>{@link #colonyCitizenExists(int)} — the colony has citizen data for that id.</li>
 *   <li>{@link #locationIsReal(int, int, int)} — a built, positioned colony
 *       building lies near the given coordinate.</li>
 *   <li>{@link #colonyHasFoodBuilding()} — a built building recognised as a
 *       food-serving building by {@link BuildingSemantics}.</li>
 *   <li>{@link #selfHasWorkBuildingPosition()} — the assigned work building has a
 *       real (non-origin) position.</li>
 *   <li>{@link #selfAtOrHeadingToWork()} — the loaded citizen stands within
 *       {@link #AT_WORK_RADIUS_SQ} of its work building, or its
 *       {@link CitizenMoveToActionHandler} navigation targets that building.</li>
 *   <li>{@link #colonyCitizenHasPosition(int)} — that citizen's entity is loaded.</li>
 * </ul>
 *
 * <p>A {@link RuntimeException} or {@link LinkageError} thrown by the backing
 * API is caught so it cannot escape into the caller's tick.
 */
public final class McIntentionWorldGateway implements IntentionWorldGateway
{
    /** A slot counts as needing food once saturation drops below this. */
    private static final double NEEDS_FOOD_BELOW_SATURATION = 10.0D;

    /** Squared distance within which the citizen counts as at its home. */
    private static final double AT_HOME_RADIUS_SQ = 64.0D;

    /** Squared distance within which a move target counts as the home position. */
    private static final double SAME_HOME_TARGET_RADIUS_SQ = 9.0D;

    /** The citizen this gateway grounds read-only checks for. */
    private final ICitizenData citizen;
    /**
     * The {@link ServerLevel} the request was dispatched in — the fallback for
     * the colony world (see {@link #colonyWorld()}). May be {@code null}.
     */
    private final ServerLevel requestLevel;

    /** Squared distance within which a building counts as being at a spoken location. */
    private static final double LOCATION_RESOLVE_RADIUS_SQ = 9.0D;

    /**
     * Squared distance within which the citizen counts as already AT its
     * assigned work building for {@link #selfAtOrHeadingToWork()}.
     */
    private static final double AT_WORK_RADIUS_SQ = 64.0D;

    /**
     * The citizen is required and a null one fails here at construction. The request level may be
     * null; it is only a fallback for colonyWorld() and server().
     */
    public McIntentionWorldGateway(final ServerLevel requestLevel, final ICitizenData citizen)
    {
        this.citizen = Objects.requireNonNull(citizen, "citizen is required");
        this.requestLevel = requestLevel;
    }

    @Override
    public boolean selfEntityLoaded()
    {
        // The Optional is empty while the citizen's entity is not in the world. An unloaded
        // citizen therefore reads as not loaded rather than failing.
        return guard(() -> citizen.getEntity().isPresent());
    }

    @Override
    public boolean colonyUnderRaid()
    {
        return guard(() ->
        {
            final IColony colony = citizen.getColony();
            // Both a missing colony and a missing raider manager answer false, so isRaided() is
            // only reached when both exist.
            return colony != null && colony.getRaiderManager() != null && colony.getRaiderManager().isRaided();
        });
    }

    @Override
    public boolean selfAsleep()
    {
        return guard(citizen::isAsleep);
    }

    @Override
    public boolean selfSick()
    {
        return guard(() -> citizen.getCitizenDiseaseHandler() != null && citizen.getCitizenDiseaseHandler().isSick());
    }

    @Override
    public boolean selfMourning()
    {
        return guard(() -> citizen.getCitizenMournHandler() != null && citizen.getCitizenMournHandler().isMourning());
    }

    @Override
    public boolean selfInCriticalAiState()
    {
        // This method uses its own try instead of guard(), with the same failure handling: any
        // throwing read answers false.
        try
        {
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            // Only a concrete EntityCitizen exposes getCitizenAI(). An unloaded entity or any
            // other subclass reports "not critical".
            if (!(entity instanceof final EntityCitizen concreteCitizen))
            {
                return false;
            }

            final Object state = concreteCitizen.getCitizenAI().getState();
            if (!(state instanceof final CitizenAIState currentState))
            {
                // Any other state implementation is treated as non-critical.
                return false;
            }

            return switch (currentState)
            {
                // Only these five states count as critical. Adding or removing a case changes
                // which citizens the intention checks treat as busy.
                case EATING, SICK, SLEEP, MOURN, FLEE -> true;
                default -> false;
            };
        }
        catch (RuntimeException | LinkageError unreadable)
        {
            return false;
        }
    }

    @Override
    public boolean selfHasWorkAssignment()
    {
        // Either a job or a work building is enough; a citizen with only one of them still counts
        // as assigned.
        return guard(() -> citizen.getJob() != null || citizen.getWorkBuilding() != null);
    }

    @Override
    public boolean selfNeedsFood()
    {
        return guard(() ->
        {
            // Hunger is read from the visible EAT status or low saturation.
            if (citizen.getStatus() == VisibleCitizenStatus.EAT)
            {
                return true;
            }
            // The comparison is strictly less-than, so saturation of exactly 10.0 is not hungry,
            // while 9.9 is.
            return citizen.getSaturation() < NEEDS_FOOD_BELOW_SATURATION;
        });
    }

    @Override
    public boolean selfHasHome()
    {
        return guard(() ->
        {
            if (citizen.getHomeBuilding() != null)
            {
                return true;
            }
            // Without a home building, accept a home position unless it is the
            // (0,0,0) origin placeholder, which means no home is known.
            final BlockPos home = citizen.getHomePosition();
            return home != null
                && !CitizenWorldSnapshots.isOriginPlaceholder(home.getX(), home.getY(), home.getZ());
        });
    }

    @Override
    public boolean selfHasBed()
    {
        return guard(() ->
        {
            // A bed position at the origin placeholder is not a real bed.
            final BlockPos bed = citizen.getBedPos();
            return bed != null
                && !CitizenWorldSnapshots.isOriginPlaceholder(bed.getX(), bed.getY(), bed.getZ());
        });
    }

    @Override
    public boolean nightAtColony()
    {
        return guard(() ->
        {
            final Level world = colonyWorld();
            // This is false when the colony has no world and no request level was given.
            return world != null && world.isNight();
        });
    }

    @Override
    public boolean selfIsFollowingPlayer()
    {
        // True iff a live CitizenFollowAction is running on this citizen's entity.
        return guard(() -> citizen.getEntity().map(CitizenFollowAction::isFollowing).orElse(false));
    }

    @Override
    public boolean selfIsAtHome()
    {
        return guard(() ->
        {
            // Only the home position is used here, not the home building. A citizen whose home
            // building exists but whose position is the origin placeholder is never "at home".
            final BlockPos home = resolvableHome();
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            return home != null
                && entity != null
                && entity.blockPosition().distSqr(home) <= AT_HOME_RADIUS_SQ;
        });
    }

    @Override
    public boolean selfIsHeadingHome()
    {
        return guard(() ->
        {
            final BlockPos home = resolvableHome();
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            // The citizen must be loaded and have an active move action; a home alone is not
            // enough.
            if (home == null || entity == null
                || !CitizenMoveToActionHandler.isMovingTo(entity))
            {
                return false;
            }
            // The move target must lie within 3 blocks of home. For example, (2,2,0) gives 8 and
            // counts; (3,1,0) gives 10 and does not.
            return CitizenMoveToActionHandler.getTargetPosition(entity)
                .map(target -> target.distSqr(home) <= SAME_HOME_TARGET_RADIUS_SQ)
                .orElse(false);
        });
    }

    /**
     * This returns null for both a missing home and the (0,0,0) origin placeholder, so callers
     * need only one null check.
     */
    private BlockPos resolvableHome()
    {
        final BlockPos home = citizen.getHomePosition();
        if (home != null
            && !CitizenWorldSnapshots.isOriginPlaceholder(home.getX(), home.getY(), home.getZ()))
        {
            return home;
        }
        return null;
    }

    @Override
    public boolean isPlayerConnected(final UUID playerId)
    {
        // A null id is rejected before any server lookup.
        if (playerId == null)
        {
            return false;
        }
        return guard(() ->
        {
            final MinecraftServer server = server();
            return server != null && server.getPlayerList().getPlayer(playerId) != null;
        });
    }

    @Override
    public boolean colonyCitizenExists(final int citizenId)
    {
        // Non-positive ids are rejected without touching the colony.
        if (citizenId <= 0)
        {
            return false; // citizen ids are positive
        }
        return guard(() ->
        {
            final IColony colony = citizen.getColony();
            return colony != null
                && CitizenIntegration.findCitizenData(colony, citizenId).isPresent();
        });
    }

    @Override
    public boolean locationIsReal(final int x, final int y, final int z)
    {
        return guard(() ->
        {
            final IColony colony = citizen.getColony();
            if (colony == null)
            {
                return false;
            }
            // Every building is scanned on each call. A throw from any one building makes guard()
            // answer false for the whole call, even if a later building would match.
            for (final IBuilding building : colony.getServerBuildingManager().getBuildings().values())
            {
                if (building == null || !building.isBuilt() || building.getPosition() == null)
                {
                    continue;
                }
                // 9 squared means within 3 blocks of the spoken coordinate. For example, a
                // building 2 blocks away on each of two axes (8) counts.
                if (building.getPosition().distSqr(new BlockPos(x, y, z)) <= LOCATION_RESOLVE_RADIUS_SQ)
                {
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public boolean colonyHasFoodBuilding()
    {
        return guard(() ->
        {
            final IColony colony = citizen.getColony();
            if (colony == null)
            {
                return false;
            }
            for (final IBuilding building : colony.getServerBuildingManager().getBuildings().values())
            {
                if (building == null || !building.isBuilt())
                {
                    continue;
                }
                // Unbuilt buildings are skipped before the type lookup. Buildings without a
                // position are not skipped here, unlike locationIsReal().
                if (BuildingSemantics
                    .isEatingBuilding(building.getBuildingType().getRegistryName().getPath()))
                {
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public boolean selfHasWorkBuildingPosition()
    {
        return guard(() ->
        {
            final IBuilding work = citizen.getWorkBuilding();
            // A work building sitting at the origin placeholder does not count as having a
            // position.
            return work != null
                && work.getPosition() != null
                && !CitizenWorldSnapshots.isOriginPlaceholder(
                    work.getPosition().getX(), work.getPosition().getY(), work.getPosition().getZ());
        });
    }

    @Override
    public boolean selfAtOrHeadingToWork()
    {
        return guard(() ->
        {
            final IBuilding work = citizen.getWorkBuilding();
            final AbstractEntityCitizen entity = citizen.getEntity().orElse(null);
            if (work == null || work.getPosition() == null || entity == null)
            {
                return false;
            }

            final BlockPos workPos = work.getPosition();

            // Already at work: the (loaded) citizen stands within the radius.
            if (entity.blockPosition().distSqr(workPos) <= AT_WORK_RADIUS_SQ)
            {
                return true;
            }

            // Heading there: a live move action whose target is at the work building.
            return CitizenMoveToActionHandler.isMovingTo(entity)
                && CitizenMoveToActionHandler.getTargetPosition(entity)
                    .map(target -> target.distSqr(workPos) <= 9.0D)
                    .orElse(false);
        });
    }

    @Override
    public boolean colonyCitizenHasPosition(final int citizenId)
    {
        if (citizenId <= 0)
        {
            return false; // citizen ids are positive
        }
        return guard(() ->
        {
            final IColony colony = citizen.getColony();
            if (colony == null)
            {
                return false;
            }
            final ICitizenData target = CitizenIntegration
                .findCitizenData(colony, citizenId).orElse(null);
            // Only loading is checked: an unloaded target answers false even though its data
            // exists.
            return target != null && target.getEntity().isPresent();
        });
    }

    @Override
    public boolean selfIsFollowingCitizen()
    {
        return false;
    }

    /**
     * The {@link Level} the citizen's colony is clocked against, preferring the
     * colony's own world and falling back to the dispatch {@link #requestLevel}.
     * A failing colony read is treated as "no colony world".
     */
    private Level colonyWorld()
    {
        try
        {
            final IColony colony = citizen.getColony();
            if (colony != null && colony.getWorld() != null)
            {
                return colony.getWorld();
            }
        }
        catch (final RuntimeException | LinkageError unreadable)
        {
            // Fall through to the dispatch level.
        }
        // This may be null when the colony has no world and no request level was given.
        return requestLevel;
    }

    /**
     * The {@link MinecraftServer} via the colony's world, falling back to the
     * dispatch {@link #requestLevel}. Returns {@code null} when neither is
     * available, which makes {@link #isPlayerConnected(UUID)} answer {@code false}.
     */
    private MinecraftServer server()
    {
        final Level world = colonyWorld();
        // colonyWorld() already falls back to requestLevel. The branch below is reached when that
        // level is null or is not a ServerLevel.
        if (world instanceof final ServerLevel serverLevel)
        {
            return serverLevel.getServer();
        }
        return requestLevel == null ? null : requestLevel.getServer();
    }

    /**
     * Guard every MineColonies API read. Returns the value of {@code read} when it
     * completes, and {@code false} when it throws a {@link RuntimeException} or a
     * {@link LinkageError}.
     */
    private static boolean guard(final BooleanSupplier read)
    {
        try
        {
            // LinkageError covers failures such as NoSuchMethodError or NoClassDefFoundError.
            // Other Errors still propagate.
            return read.getAsBoolean();
        }
        catch (final RuntimeException | LinkageError unreadable)
        {
            // An unconfirmable fact reads as false.
            return false;
        }
    }
}
