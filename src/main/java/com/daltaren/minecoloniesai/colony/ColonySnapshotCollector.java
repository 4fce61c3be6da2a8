/*
 * Builds one ColonySnapshot from a live colony by reading MineColonies through wrappers that turn
 * any RuntimeException or LinkageError into a fallback value. capture first rejects null, unloaded
 * or level-less colonies. It then makes one pass over buildings and one over citizens to fill
 * BuildingTally and CitizenTally. Several section builders (population, employment, housing,
 * construction, defense, wellbeing, logistics, social) combine those tallies with direct colony
 * reads. Unknown values become -1, empty strings or false, so one failed read blanks only its own
 * field.
 */
package com.daltaren.minecoloniesai.colony;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.IRaiderManager;
import com.minecolonies.api.colony.managers.interfaces.IStatisticsManager;
import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.workorders.IWorkManager;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenDiseaseHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenHappinessHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenMournHandler;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.social.ColonySocialManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;

/**
 * Captures a {@link ColonySnapshot} from one live MineColonies colony.
 * Every external read is wrapped so that missing/changed MineColonies APIs degrade to an unknown
 * sentinel for that single field.
 */
public final class ColonySnapshotCollector {
    /**
     * Registry paths are lower-cased before lookup and must match an entry exactly; both built and
     * unbuilt houses are counted against this set.
     */
    private static final Set<String> HOUSE_PATHS = Set.of("citizenhut", "residence", "home", "apartment");
    /**
     * A store only stops a building from counting as an empty work building; warehouseCount counts
     * the exact "warehouse" path alone, not stash or postbox.
     */
    private static final Set<String> STORE_PATHS = Set.of("warehouse", "stash", "postbox");
    private static final String TOWNHALL_PATH = "townhall";
    /**
     * Any registry path that contains "guard" also counts as a guard building, besides these exact
     * names.
     */
    private static final Set<String> GUARD_PATHS = Set.of("archery", "barracks", "combatacademy", "guardtower");
    private static final String BUILDER_PATH = "builder";
    /**
     * Job keys are tested the same way: an exact name here, or any key containing "guard".
     */
    private static final Set<String> GUARD_JOBS = Set.of("knight", "ranger", "druid");
    /** Cap on built buildings scanned for open requests. */
    private static final int MAX_REQUEST_SCAN_BUILDINGS = 96;

    /**
     * Only static methods; no instances are made.
     */
    private ColonySnapshotCollector() {
    }

    /** Captures a snapshot of {@code colony}, or empty when it is unloaded/unresolvable. */
    public static Optional<ColonySnapshot> capture(ServerLevel requestLevel, IColony colony) {
        if (colony == null) {
            return Optional.empty();
        }
        // A null state or an unreadable one becomes the empty string, which passes the UNLOADED
        // check and is stored as the identity state.
        String state = safe(() -> colony.getState() == null ? null : colony.getState().name()).orElse("");
        if ("UNLOADED".equals(state)) {
            return Optional.empty();
        }
        // The level is only used for game time, but a colony with no resolvable level yields no
        // snapshot at all.
        ServerLevel level = resolveLevel(requestLevel, colony);
        if (level == null) {
            return Optional.empty();
        }
        List<ICitizenData> citizens = safe(() -> colony.getCitizenManager().getCitizens()).orElse(List.of());
        // Copied into a list so the tally loop iterates over a fixed sequence of building values.
        List<IBuilding> buildings = new ArrayList<>(safe(() -> colony.getServerBuildingManager().getBuildings())
                .orElse(Map.of()).values());
        // An unreadable day of -1 gives a window start of 0, and every windowed statistic later
        // reports -1.
        int day = safeInt(colony::getDay).orElse(-1);
        // The start is day minus STAT_WINDOW_DAYS, floored at 0, so in an early colony the window
        // covers every day from 0.
        int windowStart = day < 0 ? 0 : Math.max(0, day - ColonySnapshot.STAT_WINDOW_DAYS);

        // The tallies are built once here and shared by every section below, so each building and
        // citizen is read only once per capture.
        ColonySnapshot.ColonyIdentity identity = identityOf(colony, state);
        BuildingTally buildingTally = tallyBuildings(colony, buildings);
        CitizenTally citizenTally = tallyCitizens(colony, citizens);

        return Optional.of(new ColonySnapshot(
                identity,
                populationOf(colony, citizenTally),
                employmentOf(citizenTally, buildingTally),
                housingOf(colony, buildingTally, citizenTally),
                constructionOf(colony, buildingTally, citizenTally),
                defenseOf(colony, buildingTally, citizenTally),
                wellbeingOf(colony, citizenTally, day, windowStart),
                logisticsOf(colony, buildingTally, day, windowStart),
                socialOf(safeInt(colony::getID).orElse(-1)),
                safeLong(level::getGameTime)));
    }

    private static ColonySnapshot.ColonyIdentity identityOf(IColony colony, String state) {
        // Owner is the permissions owner's toString, or "" when permissions, the owner or the read
        // is missing.
        String owner = safe(() -> {
            IPermissions perms = colony.getPermissions();
            return perms != null && perms.getOwner() != null ? perms.getOwner().toString() : "";
        }).orElse("");
        return new ColonySnapshot.ColonyIdentity(
                safeInt(colony::getID).orElse(-1),
                safe(colony::getName).orElse(""),
                safe(() -> colony.getDimension().location().toString()).orElse(""),
                owner,
                safeInt(colony::getDay).orElse(-1),
                state,
                safeBool(colony::isActive, false),
                safeInt(colony::getLoadedChunkCount).orElse(-1));
    }

    /**
     * Counts from one pass over the buildings; openRequestBuildings covers only the buildings that
     * fell within the scan cap.
     */
    private record BuildingTally(int total, int built, int houseCount, int builtHouseCount, int warehouseCount,
                                 int guardBuildingsBuilt, int builderHutsBuilt, int emptyWorkBuildings,
                                 int openRequestBuildings) {
    }

    private static BuildingTally tallyBuildings(IColony colony, List<IBuilding> buildings) {
        int total = 0;
        int built = 0;
        int houseCount = 0;
        int builtHouseCount = 0;
        int warehouseCount = 0;
        int guardBuilt = 0;
        int builderBuilt = 0;
        int emptyWork = 0;
        int openReq = 0;
        // Counts built buildings checked for requests, so the cap applies in the map's iteration
        // order and later built buildings are never checked.
        int scanned = 0;
        for (IBuilding building : buildings) {
            if (building == null) {
                continue;
            }
            total++;
            String path = registryPath(building);
            // An unreadable built flag counts the building as unbuilt, which also keeps it out of
            // the staffed and request checks.
            boolean isBuilt = safeBool(building::isBuilt, false);
            if (isBuilt) {
                built++;
            }
            boolean house = HOUSE_PATHS.contains(path);
            boolean store = STORE_PATHS.contains(path);
            boolean townhall = TOWNHALL_PATH.equals(path);
            boolean guard = GUARD_PATHS.contains(path) || path.contains("guard");
            boolean builder = BUILDER_PATH.equals(path);

            if (house) {
                houseCount++;
                if (isBuilt) {
                    builtHouseCount++;
                }
            }
            if (path.equals("warehouse") && isBuilt) {
                warehouseCount++;
            }
            if (guard && isBuilt) {
                guardBuilt++;
            }
            if (builder && isBuilt) {
                builderBuilt++;
            }

            // Read for every building, since the empty-work test and the request scan both need
            // the assigned set.
            Set<ICitizenData> assigned = safe(building::getAllAssignedCitizen).orElse(Set.of());
            // "Staffable" = a non-residential, non-store, non-townhall work building.
            boolean staffable = isBuilt && !house && !store && !townhall;
            if (staffable && assigned.isEmpty()) {
                emptyWork++;
            }
            if (isBuilt && scanned < MAX_REQUEST_SCAN_BUILDINGS) {
                scanned++;
                // Example: with the cap of 96 and 120 built buildings, only the first 96 are
                // asked, so openReq is at most 96.
                if (buildingHasOpenRequest(building, assigned)) {
                    openReq++;
                }
            }
        }
        return new BuildingTally(total, built, houseCount, builtHouseCount, warehouseCount,
                guardBuilt, builderBuilt, emptyWork, openReq);
    }

    private static boolean buildingHasOpenRequest(IBuilding building, Set<ICitizenData> assigned) {
        // Stops at the first assigned citizen whose id reads as 0 or more and who has open worker
        // requests; an unreadable request flag counts as none.
        for (ICitizenData citizen : assigned) {
            int id = safeInt(citizen::getId).orElse(-1);
            if (id >= 0 && safeBool(() -> building.hasWorkerOpenRequests(id), false)) {
                return true;
            }
        }
        return false;
    }

    private static String registryPath(IBuilding building) {
        // A missing type, registry name or path gives "", which matches no set; it does still
        // count as staffable when the building is built.
        return safe(() -> building.getBuildingType().getRegistryName().getPath()).orElse("").toLowerCase(Locale.ROOT);
    }

    /**
     * Counts from one pass over the citizens; current is the raw list size, including null entries
     * that the loop skips.
     */
    private record CitizenTally(int current, int children, int adults, int employedAdults, int idleAtJob,
                                int working, int guardCitizens, int activeBuilders, int sick, int hurt, int mourning,
                                int lowSaturation, int needsBetterFood, int homeless, double happinessSum,
                                int happinessSamples, Map<String, Integer> jobHistogram) {
    }

    private static CitizenTally tallyCitizens(IColony colony, List<ICitizenData> citizens) {
        int children = 0;
        int adults = 0;
        int employedAdults = 0;
        int idle = 0;
        int working = 0;
        int guards = 0;
        int activeBuilders = 0;
        int sick = 0;
        int hurt = 0;
        int mourning = 0;
        int lowSat = 0;
        int needsBetter = 0;
        int homeless = 0;
        double happinessSum = 0.0D;
        int happinessSamples = 0;
        Map<String, Integer> histogram = new TreeMap<>();
        for (ICitizenData citizen : citizens) {
            if (citizen == null) {
                continue;
            }
            boolean child = safeBool(citizen::isChild, false);
            if (child) {
                children++;
            } else {
                adults++;
            }
            String jobPath = safe(() -> CitizenIntegration.jobKeyOf(citizen)).orElse("");
            // A citizen counts as employed when either the integration job key is non-blank or
            // getJob returns a non-null value, so a job with no readable key still counts.
            boolean hasJob = !jobPath.isBlank() || safe(citizen::getJob).isPresent();
            if (!child && hasJob) {
                employedAdults++;
            }
            // Only non-blank keys feed the histogram and the guard and builder counts.
            if (!jobPath.isBlank()) {
                histogram.merge(jobPath, 1, Integer::sum);
                if (GUARD_JOBS.contains(jobPath) || jobPath.contains("guard")) {
                    guards++;
                }
                if (BUILDER_PATH.equals(jobPath)) {
                    // An unreadable working flag still counts the builder as active.
                    if (safeBool(citizen::isWorking, true)) {
                        activeBuilders++;
                    }
                }
            }
            if (safeBool(citizen::isIdleAtJob, false)) {
                idle++;
            }
            if (safeBool(citizen::isWorking, false)) {
                working++;
            }
            // The same disease handler is read twice, once for sick and once for hurt; either read
            // failing counts as false.
            if (diseaseFlag(citizen, true)) {
                sick++;
            }
            if (diseaseFlag(citizen, false)) {
                hurt++;
            }
            if (mourningFlag(citizen)) {
                mourning++;
            }
            double saturation = safeDouble(citizen::getSaturation).orElse(Double.NaN);
            // A saturation below 10 counts as low, for adults only. An unreadable value is
            // skipped rather than counted.
            if (!child && !Double.isNaN(saturation) && saturation < ColonySnapshot.LOW_SATURATION_THRESHOLD) {
                lowSat++;
            }
            if (safeBool(citizen::needsBetterFood, false)) {
                needsBetter++;
            }
            // A missing home and an unreadable home both count the citizen as homeless, children
            // included.
            if (safe(citizen::getHomeBuilding).isEmpty()) {
                homeless++;
            }
            double happiness = citizenHappiness(colony, citizen);
            // Negative values, including the -1 failure value, are left out of both the sum and
            // the sample count.
            if (happiness >= 0.0D) {
                happinessSum += happiness;
                happinessSamples++;
            }
        }
        // Keep at most 32 job entries, in sorted order.
        Map<String, Integer> bounded = new LinkedHashMap<>();
        // The source is a TreeMap, so entries arrive in key order and the cap drops the
        // alphabetically last job keys. Those citizens still count as employed.
        for (Map.Entry<String, Integer> entry : histogram.entrySet()) {
            if (bounded.size() >= ColonySnapshot.MAX_JOB_HISTOGRAM) {
                break;
            }
            bounded.put(entry.getKey(), entry.getValue());
        }
        return new CitizenTally(citizens.size(), children, adults, employedAdults, idle, working, guards,
                activeBuilders, sick, hurt, mourning, lowSat, needsBetter, homeless, happinessSum,
                happinessSamples, bounded);
    }

    private static ColonySnapshot.Population populationOf(IColony colony, CitizenTally c) {
        // Prefers the manager's own count and falls back to the tally's list size only when that
        // read fails.
        int current = safeInt(() -> colony.getCitizenManager().getCurrentCitizenCount()).orElse(c.current());
        return new ColonySnapshot.Population(
                current,
                safeInt(() -> colony.getCitizenManager().getMaxCitizens()).orElse(-1),
                safeInt(() -> colony.getCitizenManager().getPotentialMaxCitizens()).orElse(-1),
                c.children(),
                c.adults());
    }

    private static ColonySnapshot.Employment employmentOf(CitizenTally c, BuildingTally b) {
        // employedAdults only counts adults, so the floor at 0 keeps the jobless count from going
        // negative if that ever changes.
        return new ColonySnapshot.Employment(c.employedAdults(), Math.max(0, c.adults() - c.employedAdults()),
                c.jobHistogram(), c.idleAtJob(), c.working(), b.emptyWorkBuildings());
    }

    private static ColonySnapshot.Housing housingOf(IColony colony, BuildingTally b, CitizenTally c) {
        // Gives 1 when a house with a spare bed is returned. A null result, or a failed read,
        // falls through to spareBedSignal.
        int freeBed = safe(() -> colony.getServerBuildingManager().getHouseWithSpareBed())
                .map(x -> 1) // a house with a spare bed exists
                .orElseGet(() -> spareBedSignal(colony));
        return new ColonySnapshot.Housing(b.houseCount(), b.builtHouseCount(), freeBed, c.homeless());
    }

    /**
     * Repeats the call to tell the two empty cases apart: a call that returns normally gives 0 (no
     * spare bed), a call that throws gives -1 (unknown).
     */
    private static int spareBedSignal(IColony colony) {
        try {
            // getHouseWithSpareBed returning null means no spare house exists/known.
            colony.getServerBuildingManager().getHouseWithSpareBed();
            // No exception: the empty result means there is no spare bed.
            return 0;
        } catch (RuntimeException | LinkageError ignored) {
            return -1;
        }
    }

    private static ColonySnapshot.Construction constructionOf(IColony colony, BuildingTally b, CitizenTally c) {
        int total = -1;
        int unclaimed = -1;
        int maxPriority = -1;
        try {
            IWorkManager wm = colony.getWorkManager();
            if (wm != null) {
                // A null map throws here and is caught below, which sets all three counts back to
                // -1.
                Map<Integer, ? extends IWorkOrder> orders = wm.getWorkOrders();
                total = orders.size();
                unclaimed = 0;
                // Priority starts at 0 when orders exist, so unreadable priorities (taken as 0)
                // cannot leave it below 0. Example: priorities 2 and an unreadable one give 2.
                maxPriority = orders.isEmpty() ? -1 : 0;
                for (IWorkOrder order : orders.values()) {
                    if (order == null) {
                        continue;
                    }
                    // An unreadable claimed flag counts the order as claimed, so unclaimed never
                    // counts an order it could not read.
                    if (!safeBool(order::isClaimed, true)) {
                        unclaimed++;
                    }
                    maxPriority = Math.max(maxPriority, safeInt(order::getPriority).orElse(0));
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            total = -1;
            unclaimed = -1;
            maxPriority = -1;
        }
        return new ColonySnapshot.Construction(total, unclaimed, b.builderHutsBuilt(),
                c.activeBuilders(), maxPriority);
    }

    private static ColonySnapshot.Defense defenseOf(IColony colony, BuildingTally b, CitizenTally c) {
        boolean raided = false;
        boolean raidTonight = false;
        int raidLevel = -1;
        int nights = -1;
        int lost = -1;
        // Each field has its own wrapper, so one failed raider read leaves the others intact; the
        // outer catch only covers getRaiderManager itself.
        try {
            IRaiderManager rm = colony.getRaiderManager();
            if (rm != null) {
                raided = safeBool(rm::isRaided, false);
                raidTonight = safeBool(rm::willRaidTonight, false);
                raidLevel = safeInt(rm::getColonyRaidLevel).orElse(-1);
                nights = safeInt(rm::getNightsSinceLastRaid).orElse(-1);
                lost = safeInt(rm::getLostCitizen).orElse(-1);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // unknown
        }
        return new ColonySnapshot.Defense(raided, raidTonight, raidLevel, nights, lost,
                b.guardBuildingsBuilt(), c.guardCitizens());
    }

    private static ColonySnapshot.Wellbeing wellbeingOf(IColony colony, CitizenTally c, int day, int windowStart) {
        // The average is rounded to one decimal. Example: sum 23.0 over 3 samples gives 7.666…,
        // times 10 is 76.67, which rounds to 77, so the result is 7.7. With no samples it is -1.
        double avgHappiness = c.happinessSamples() > 0
                ? Math.round(c.happinessSum() / c.happinessSamples() * 10.0D) / 10.0D
                : -1.0D;
        return new ColonySnapshot.Wellbeing(
                safeDouble(colony::getOverallHappiness).orElse(-1.0D),
                avgHappiness,
                c.sick(),
                c.hurt(),
                c.mourning(),
                c.lowSaturation(),
                c.needsBetterFood(),
                stat(colony, "death", day, windowStart),
                stat(colony, "birth", day, windowStart),
                stat(colony, "num_diseases_treated", day, windowStart));
    }

    private static ColonySnapshot.Logistics logisticsOf(IColony colony, BuildingTally b, int day, int windowStart) {
        // Read directly from the building manager, independent of the tally's count of built
        // "warehouse" buildings.
        boolean hasWarehouse = safeBool(() -> colony.getServerBuildingManager().hasWarehouse(), false);
        return new ColonySnapshot.Logistics(hasWarehouse,
                b.warehouseCount(),
                b.built(),
                stat(colony, "food_served", day, windowStart),
                stat(colony, "items_delivered", day, windowStart),
                b.openRequestBuildings());
    }

    private static ColonySnapshot.SocialSummary socialOf(int colonyId) {
        try {
            // Without a stored social snapshot for this id, the summary is the unknown value
            // rather than zeros.
            if (!ColonySocialManager.hasSnapshot(colonyId)) {
                return ColonySnapshot.SocialSummary.unknown();
            }
            ColonySocialManager.ColonySocialSnapshot soc = ColonySocialManager.snapshotFor(colonyId);
            return new ColonySnapshot.SocialSummary(
                    soc.graph().cliques().size(),
                    soc.graph().isolates().size(),
                    (int) Math.round(soc.graph().averageSentiment()),
                    soc.mood());
        } catch (RuntimeException | LinkageError ignored) {
            return ColonySnapshot.SocialSummary.unknown();
        }
    }

    /**
     * Sums statistic id from windowStart to day inclusive of whatever range getStatsInPeriod uses.
     * It gives -1 when the day or the manager is unknown, and floors negative results at 0.
     */
    private static int stat(IColony colony, String id, int day, int windowStart) {
        if (day < 0) {
            return -1;
        }
        try {
            IStatisticsManager sm = colony.getStatisticsManager();
            return sm == null ? -1 : Math.max(0, sm.getStatsInPeriod(id, windowStart, day));
        } catch (RuntimeException | LinkageError ignored) {
            return -1;
        }
    }

    /**
     * The flag chooses which handler bit is read: true reads isSick, false reads isHurt. A missing
     * handler or a failed read gives false.
     */
    private static boolean diseaseFlag(ICitizenData citizen, boolean sick) {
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
            return handler != null && handler.isMourning();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Per-citizen happiness; -1 when unavailable. */
    private static double citizenHappiness(IColony colony, ICitizenData citizen) {
        try {
            ICitizenHappinessHandler handler = citizen.getCitizenHappinessHandler();
            // The handler takes both colony and citizen, which is why colony is threaded down
            // through tallyCitizens.
            return handler == null ? -1.0D : handler.getHappiness(colony, citizen);
        } catch (RuntimeException | LinkageError ignored) {
            return -1.0D;
        }
    }

    private static ServerLevel resolveLevel(ServerLevel requestLevel, IColony colony) {
        try {
            Object world = colony.getWorld();
            // Prefers the colony's own world when it is a ServerLevel, otherwise the caller's
            // level, which may itself be null.
            return world instanceof ServerLevel level ? level : requestLevel;
        } catch (RuntimeException | LinkageError ignored) {
            return requestLevel;
        }
    }

    /**
     * Also returns empty when the read yields null, so callers treat null and failure alike.
     */
    private static <T> Optional<T> safe(Supplier<T> read) {
        try {
            return Optional.ofNullable(read.get());
        } catch (RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    private static boolean safeBool(BooleanSupplier read, boolean fallback) {
        try {
            return read.getAsBoolean();
        } catch (RuntimeException | LinkageError ignored) {
            return fallback;
        }
    }

    /**
     * Boxed into Optional<Integer> so each caller picks its own fallback, usually -1.
     */
    private static Optional<Integer> safeInt(IntSupplier read) {
        try {
            return Optional.of(read.getAsInt());
        } catch (RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    private static OptionalDouble safeDouble(DoubleSupplier read) {
        try {
            return OptionalDouble.of(read.getAsDouble());
        } catch (RuntimeException | LinkageError ignored) {
            return OptionalDouble.empty();
        }
    }

    private static long safeLong(LongSupplier read) {
        try {
            return read.getAsLong();
        } catch (RuntimeException | LinkageError ignored) {
            return 0L;
        }
    }
}
