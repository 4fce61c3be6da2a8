package com.daltaren.minecoloniesai.citizen.snapshot;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRaiderManager;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenDiseaseHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenHappinessHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenMournHandler;
import com.minecolonies.api.quests.IQuestParticipant;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenObserver;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelTimeAccess;

/**
 * THE single entry point that builds a {@link CitizenWorldSnapshot} from the live world. On-tick
 * callable; isolated from MineColonies internals:
 *
 * <ul>
 *   <li>MineColonies state is read behind the {@link CitizenIntegration} adapter, and every read is
 *       {@code try/catch}-ed independently into its {@code Optional}/fallback — a throw in one
 *       field never discards the others.</li>
 *   <li>The {@link CitizenIdentity} is always placed in the snapshot; if it cannot be built, a
 *       fallback carrying at least the citizen id is used.</li>
 * </ul>
 *
 * <p>Position uses the live entity position when loaded, otherwise the last-known anchor with the
 * {@code positionStale} flag. Home/work coords are extracted so advisory logic can reference
 * workstations by exact location. Nearby players and threats are sensory summaries only.
 */
public final class CitizenWorldSnapshotCollector {

    private CitizenWorldSnapshotCollector() {
    }

    /** Capture a fresh, immutable snapshot for {@code citizen} using the server's live clock and world. */
    public static CitizenWorldSnapshot capture(ServerLevel requestLevel, ICitizenData citizen) {
        // The colony may be null here; colonyOf then returns sentinel info with id -1, and the
        // level falls back to requestLevel.
        IColony colony = safe(citizen::getColony).orElse(null);

        // Prefer the COLONY's own dimension level for game-time reads. SurroundingsCollector uses the
        // SAME resolved level so their clocks match.
        ServerLevel level = CitizenIntegration.colonyServerLevel(colony).orElse(requestLevel);

        // Critical identity FIRST — guaranteed present in every snapshot.
        CitizenIdentity identity = identityOf(citizen);

        // A failed read counts as not loaded, so locationOf uses the last-known position instead.
        boolean entityLoaded = safeBool(() -> citizen.getEntity().isPresent(), false);

        // Arguments are positional and must follow the component order of CitizenWorldSnapshot.
        return new CitizenWorldSnapshot(
                identity,
                bioOf(citizen),
                colonyOf(colony),
                occupationOf(citizen),
                activityOf(citizen),
                vitalsOf(citizen, entityLoaded),
                locationOf(citizen, entityLoaded),
                environmentOf(level),
                SurroundingsCollector.capture(level, citizen),
                // Game time falls back to 0 when there is no level or the clock read throws.
                level == null ? 0L : safeLong(level::getGameTime, 0L));
    }

    // -------------------------------------------------------------------------------------------
    // Critical identity (MANDATORY — built first, cannot be lost).
    // -------------------------------------------------------------------------------------------

    private static CitizenIdentity identityOf(ICitizenData citizen) {
        // A throw here must not escape, or the whole snapshot would be lost.
        try {
            return CitizenIdentity.from(citizen);
        } catch (RuntimeException | LinkageError e) {
            // Last-ditch: keep at least the citizen id so EVERY snapshot carries identity.
            return new CitizenIdentity("", -1, safeInt(citizen::getId).orElse(-1));
        }
    }

    // -------------------------------------------------------------------------------------------
    // Bio / colony / occupation / activity / vitals / location
    // -------------------------------------------------------------------------------------------

    private static Bio bioOf(ICitizenData citizen) {
        // Read once, so the child flag and the age stage always agree.
        boolean child = safeBool(citizen::isChild, false);
        return new Bio(
                safe(((IQuestParticipant) citizen)::getName).orElse(""),
                safeBool(citizen::isFemale, false),
                child,
                CitizenWorldSnapshots.ageStage(child));
    }

    /**
     * A null colony gives id -1, blank name and dimension, empty optionals, and raidInfoAvailable
     * false.
     */
    private static ColonyInfo colonyOf(IColony colony) {
        if (colony == null) {
            return new ColonyInfo(-1, "", "", OptionalInt.empty(), OptionalDouble.empty(),
                    false, false, OptionalInt.empty(), OptionalInt.empty());
        }
        // These defaults stand whenever the raid manager is null or a read throws.
        boolean raidInfoAvailable = false;
        boolean raided = false;
        OptionalInt raidLevel = OptionalInt.empty();
        OptionalInt nightsSinceLastRaid = OptionalInt.empty();
        // isRaided is not guarded on its own. If it throws, the whole raid block is reported as
        // unavailable, not just that flag.
        try {
            IRaiderManager raiderManager = colony.getRaiderManager();
            if (raiderManager != null) {
                raided = raiderManager.isRaided();
                raidLevel = safeInt(raiderManager::getColonyRaidLevel);
                nightsSinceLastRaid = safeInt(raiderManager::getNightsSinceLastRaid);
                // Set last, so it is true only when every read above completed.
                raidInfoAvailable = true;
            }
        } catch (RuntimeException | LinkageError ignored) {
            raidInfoAvailable = false; // raid API unreadable
        }
        // The id falls back to -1 and the strings to "" when unreadable.
        return new ColonyInfo(
                safeInt(colony::getID).orElse(-1),
                safe(colony::getName).orElse(""),
                safe(() -> colony.getDimension().location().toString()).orElse(""),
                safeInt(colony::getDay),
                safeDouble(colony::getOverallHappiness),
                raidInfoAvailable, raided, raidLevel, nightsSinceLastRaid);
    }

    /**
     * hasJob is derived from the job key. A failed read yields "", which means no job.
     */
    private static Occupation occupationOf(ICitizenData citizen) {
        String jobKey = safe(() -> CitizenIntegration.jobKeyOf(citizen)).orElse("");
        boolean hasJob = !jobKey.isBlank();
        // Called even for a blank key; a blank result becomes an empty display name.
        String display = CitizenObserver.displayJob(jobKey);
        IBuilding workBuilding = safe(citizen::getWorkBuilding).orElse(null);
        return new Occupation(
                hasJob,
                hasJob ? Optional.of(jobKey) : Optional.empty(),
                display.isBlank() ? Optional.empty() : Optional.of(display),
                safeBool(citizen::isWorking, false),
                safeBool(citizen::isIdleAtJob, false),
                safe(() -> {
                    // A null status becomes an empty Optional through safe's ofNullable.
                    var status = citizen.getJobStatus();
                    return status == null ? null : status.name();
                }),
                safeInt(citizen::getLeisureTime),
                workBuilding == null ? Optional.empty()
                        : coord(safe(workBuilding::getPosition).orElse(null)),
                workBuilding == null ? OptionalInt.empty() : safeInt(workBuilding::getBuildingLevel),
                // Job-specific read-only work context.
                Optional.of(CitizenWorkFactsCollector.fromJob(citizen)));
    }

    /**
     * The boolean mirrors whether the best-effort AI state was available.
     */
    private static Activity activityOf(ICitizenData citizen) {
        Optional<String> aiState = CitizenIntegration.bestEffortAiStateOf(citizen);
        return new Activity(
                CitizenIntegration.visibleStatusKeyOf(citizen),
                aiState,
                aiState.isPresent());
    }

    /**
     * Each vital is read independently, so one failing handler leaves the rest intact.
     */
    private static Vitals vitalsOf(ICitizenData citizen, boolean entityLoaded) {
        // A negative ratio or a failed read means health is unknown -> empty.
        float healthRatio;
        try {
            healthRatio = CitizenIntegration.healthRatioOf(citizen);
        } catch (RuntimeException | LinkageError ignored) {
            healthRatio = -1F;
        }
        // Zero is kept as a real reading; only negative values mean unknown.
        OptionalDouble health = healthRatio < 0F ? OptionalDouble.empty() : OptionalDouble.of(healthRatio);
        OptionalDouble saturation = safeDouble(citizen::getSaturation);
        // With the cap of 60, a saturation of 15 gives ratio 0.25, which is "hungry".
        int maxSaturation = maxSaturation();
        // NaN stands in for a missing saturation, and nourishmentLabel maps it to "unknown".
        String nourishment = CitizenWorldSnapshots.nourishmentLabel(saturation.orElse(Double.NaN), maxSaturation);
        return new Vitals(
                entityLoaded,
                health,
                saturation,
                maxSaturation,
                nourishment, // direct food-state cue instead of raw saturation points
                citizenHappinessOf(citizen),
                diseaseFlag(citizen, true),   // sick
                diseaseFlag(citizen, false),  // hurt
                mourningFlag(citizen),
                safeBool(citizen::isAsleep, false));
    }

    /**
     * Prefers the live block position and falls back to the stored last position.
     */
    private static Location locationOf(ICitizenData citizen, boolean entityLoaded) {
        // Live coords only when physically loaded.
        Optional<Coord> live = entityLoaded
                ? coord(safe(() -> citizen.getEntity().map(Entity::blockPosition).orElse(null)).orElse(null))
                : Optional.empty();
        Optional<Coord> position;
        if (live.isPresent()) {
            position = live;
        } else {
            BlockPos last = safe(citizen::getLastPosition).orElse(null);
            // A last position at the origin is treated as a placeholder and yields no position at
            // all.
            position = (last == null || CitizenWorldSnapshots.isOriginPlaceholder(last.getX(), last.getY(), last.getZ()))
                    ? Optional.empty() : Optional.of(new Coord(last.getX(), last.getY(), last.getZ()));
        }
        // False when the position is live, and also false when there is no position at all.
        boolean stale = position.isPresent() && live.isEmpty(); // last-known, not live
        return new Location(
                entityLoaded,
                position,
                stale,
                coord(safe(citizen::getHomePosition).orElse(null)),
                workPositionOf(citizen));
    }

    // -------------------------------------------------------------------------------------------
    // Derived facts.
    // -------------------------------------------------------------------------------------------

    private static Environment environmentOf(ServerLevel level) {
        // Only reachable when requestLevel was null and no colony level resolved. dayPhase(0) is
        // DAWN.
        if (level == null) {
            // No level to read: neutral defaults, moon phase unknown.
            return new Environment(0L, CitizenWorldSnapshots.dayPhase(0L), false, false, -1);
        }
        // dayTime accumulates forever; reduce to a single cycle so "time of day" is meaningful.
        long dayTime = safeLong(level::getDayTime, 0L);
        // floorMod keeps the value in 0..23999 even if dayTime is negative; for example 50000
        // becomes 2000. dayPhase gets the raw value and reduces it itself.
        return new Environment(
                Math.floorMod(dayTime, 24000L),
                CitizenWorldSnapshots.dayPhase(dayTime),
                safeBool(level::isRaining, false),
                safeBool(level::isThundering, false),
                safeInt(((LevelTimeAccess) level)::getMoonPhase).orElse(-1));
    }

    /** The citizen's assigned work-building position, or empty when unemployed / unknown. */
    private static Optional<Coord> workPositionOf(ICitizenData citizen) {
        IBuilding workBuilding = safe(citizen::getWorkBuilding).orElse(null);
        return workBuilding == null ? Optional.empty()
                : coord(safe(workBuilding::getPosition).orElse(null));
    }

    /** {@code sick==true} reads the sick flag; {@code sick==false} reads the hurt flag. */
    private static boolean diseaseFlag(ICitizenData citizen, boolean sick) {
        // A null handler or a failed read reports the flag as false.
        try {
            ICitizenDiseaseHandler handler = citizen.getCitizenDiseaseHandler();
            if (handler == null) {
                return false;
            }
            return sick ? handler.isSick() : handler.isHurt();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean mourningFlag(ICitizenData citizen) {
        try {
            ICitizenMournHandler handler = citizen.getCitizenMournHandler();
            // A null handler counts as not mourning.
            return handler != null && handler.isMourning();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * A null handler or any throw yields unknown happiness, not zero.
     */
    private static OptionalDouble citizenHappinessOf(ICitizenData citizen) {
        try {
            ICitizenHappinessHandler handler = citizen.getCitizenHappinessHandler();
            if (handler == null) {
                return OptionalDouble.empty();
            }
            // The colony is read again here; a throw from that read also yields empty.
            return OptionalDouble.of(handler.getHappiness(citizen.getColony(), citizen));
        } catch (RuntimeException | LinkageError ignored) {
            return OptionalDouble.empty();
        }
    }

    /**
     * Saturation cap used to grade nourishment.
     */
    private static int maxSaturation() {
        // Must stay positive, or every nourishment label becomes "unknown".
        return 60;
    }

    private static Optional<Coord> coord(BlockPos pos) {
        return pos == null ? Optional.empty() : Optional.of(new Coord(pos.getX(), pos.getY(), pos.getZ()));
    }

    // -------------------------------------------------------------------------------------------
    // Guarded reads — every fallible MineColonies/Minecraft access funnels through here so the
    // snapshot never throws.
    // -------------------------------------------------------------------------------------------

    private static <T> Optional<T> safe(Supplier<T> read) {
        // A null result and a throw both give empty, so callers cannot tell them apart.
        try {
            return Optional.ofNullable(read.get());
        } catch (RuntimeException | LinkageError ignored) {
            // LinkageError covers a missing/renamed MineColonies or Minecraft API surfacing as a
            // NoSuchMethod/NoClassDef Error rather than a RuntimeException — still a drift to survive.
            return Optional.empty();
        }
    }

    /**
     * The fallback is returned on any throw, so it should be the value that claims the least.
     */
    private static boolean safeBool(BooleanSupplier read, boolean fallback) {
        try {
            return read.getAsBoolean();
        } catch (RuntimeException | LinkageError ignored) {
            return fallback;
        }
    }

    private static OptionalInt safeInt(IntSupplier read) {
        try {
            return OptionalInt.of(read.getAsInt());
        } catch (RuntimeException | LinkageError ignored) {
            return OptionalInt.empty();
        }
    }

    private static OptionalDouble safeDouble(DoubleSupplier read) {
        try {
            return OptionalDouble.of(read.getAsDouble());
        } catch (RuntimeException | LinkageError ignored) {
            return OptionalDouble.empty();
        }
    }

    private static long safeLong(LongSupplier read, long fallback) {
        try {
            return read.getAsLong();
        } catch (RuntimeException | LinkageError ignored) {
            return fallback;
        }
    }

}
