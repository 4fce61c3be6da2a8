package com.daltaren.minecoloniesai.reality;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenObserver;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFacts;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFactsCollector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Builds a {@link ColonyReality} straight from a live MineColonies
 * {@link IColony} — the "mental model of the real world" the minds serve from
 * (see {@link ColonyReality}).
 *
 * <p>Strictly reads server state: {@link IColony#getServerBuildingManager()}{@code .getBuildings()}
 * for the built buildings, and {@link CitizenIntegration#citizensIn(IColony)} (with
 * {@link CitizenIntegration#jobKeyOf}) for the colony's citizens. No dialogue, no
 * world scan, no LLM call.</p>
 *
 * <p>Every read is defended: per-building and per-citizen failures are skipped
 * (never thrown), and when the building manager cannot be read the snapshot
 * degrades to a colony with no buildings and no citizens.</p>
 */
public final class ColonyRealitySnapshot {
    private ColonyRealitySnapshot() {
    }

    /**
     * Capture the whole-colony reality for {@code colony}. Never throws; returns
     * {@link ColonyReality#EMPTY} for a {@code null} colony and a reality without
     * buildings or citizens when the building manager is unavailable.
     */
    public static ColonyReality capture(IColony colony) {
        // A null colony yields the shared empty reality rather than an exception, so callers never
        // need their own null check.
        if (colony == null) {
            return ColonyReality.EMPTY;
        }

        // An unreadable id falls back to -1 and an unreadable name to an empty string; the
        // snapshot still goes ahead.
        int colonyId = safeInt(colony::getID, -1);
        String colonyName = safeString(colony::getName);

        Map<BlockPos, IBuilding> raw;
        try {
            // LinkageError is caught as well as RuntimeException, so a MineColonies API that
            // differs at runtime (a missing method or class) degrades here instead of crashing the
            // caller.
            raw = colony.getServerBuildingManager().getBuildings();
        } catch (RuntimeException | LinkageError unavailable) {
            // When the manager itself cannot be read, citizens are not attempted either; the
            // result is the bare id and name.
            return new ColonyReality(colonyId, colonyName, List.of(), Map.of());
        }

        List<ColonyBuilding> buildings = new ArrayList<>();
        // A null map is handled differently from a throwing read: the building list stays empty,
        // but citizens are still collected below.
        if (raw != null) {
            for (IBuilding building : raw.values()) {
                colonyBuilding(building).ifPresent(buildings::add);
            }
        }

        // Keyed by citizen id in the order the integration yields them; a repeated id replaces the
        // earlier card but keeps its first position.
        Map<Integer, CitizenReality> citizens = new LinkedHashMap<>();
        // A failure part-way through keeps every citizen already added; only the rest are lost.
        try {
            for (ICitizenData citizen : CitizenIntegration.citizensIn(colony)) {
                citizenReality(citizen).ifPresent(reality -> citizens.put(reality.citizenId(), reality));
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Best-effort: buildings alone are still useful ground truth.
        }

        return new ColonyReality(colonyId, colonyName, buildings, citizens);
    }

    /**
     * Project the colony model down to the per-mind {@link SpeakerRealityProfile}:
     * the speaker's own card, the colony's built buildings, and the cards of the
     * given other citizens.
     */
    public static SpeakerRealityProfile speakerProfile(IColony colony, ICitizenData self,
                                                       Iterable<Integer> relevantOtherIds) {
        // A null speaker becomes id -1, which capture never stores, so the profile then has no
        // self card.
        int selfId = self == null ? -1 : safeInt(self::getId, -1);
        return SpeakerRealityProfile.of(capture(colony), selfId, relevantOtherIds);
    }

    // --- building ------------------------------------------------------------

    /**
     * Convert one live building to a {@link ColonyBuilding}, or empty when it is
     * not a built, sited building (mid-construction blueprints do not yet "exist"
     * as something to eat at or sleep in) or any read fails.
     */
    private static Optional<ColonyBuilding> colonyBuilding(IBuilding building) {
        if (building == null) {
            return Optional.empty();
        }
        try {
            // Unbuilt buildings are dropped before any position or name is read.
            if (!building.isBuilt()) {
                return Optional.empty();
            }
            BlockPos pos = building.getPosition();
            if (pos == null) {
                return Optional.empty();
            }
            String registryId = BuildingSemantics.normalise(registryPath(building));
            Set<BuildingCapability> capabilities = BuildingSemantics.capabilities(registryId);
            String displayName = displayName(building, registryId);
            // Negative or unreadable levels both become 0, so the level is never below 0.
            int level = Math.max(0, safeInt(building::getBuildingLevel, 0));
            List<Integer> assigned = assignedIds(building);

            return Optional.of(new ColonyBuilding(
                    registryId,
                    displayName,
                    pos.getX(),
                    pos.getY(),
                    pos.getZ(),
                    level,
                    capabilities,
                    assigned));
        } catch (RuntimeException | LinkageError skip) {
            return Optional.empty();
        }
    }

    /**
     * Path half of the building registry name (e.g. {@code "tavern"}), or empty on
     * failure.
     */
    private static String registryPath(IBuilding building) {
        try {
            String path = building.getBuildingType().getRegistryName().getPath();
            return path == null ? "" : path;
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    /**
     * The player-facing name for a building: the custom name when set, otherwise the
     * registry name with underscores as spaces ({@code "mechanic_workshop"} →
     * {@code "mechanic workshop"}).
     */
    private static String displayName(IBuilding building, String registryId) {
        try {
            String custom = building.getBuildingDisplayName();
            if (custom != null && !custom.isBlank()) {
                // Runs of whitespace collapse to one space, e.g. "  Old   Mill " becomes "Old
                // Mill".
                return custom.replaceAll("\\s+", " ").strip();
            }
        } catch (RuntimeException | LinkageError ignored) {
            // fall through to the registry-derived name
        }
        return registryId.replace('_', ' ');
    }

    /** Ids of the citizens assigned to this building, or empty on failure. */
    private static List<Integer> assignedIds(IBuilding building) {
        try {
            Set<ICitizenData> assigned = building.getAllAssignedCitizen();
            if (assigned == null || assigned.isEmpty()) {
                return List.of();
            }
            List<Integer> ids = new ArrayList<>();
            for (ICitizenData data : assigned) {
                if (data != null) {
                    // Unreadable ids become -1 and are then removed by the filter below.
                    ids.add(safeInt(data::getId, -1));
                }
            }
            ids.removeIf(id -> id < 0);
            // The copy is immutable and holds only non-negative ids.
            return List.copyOf(ids);
        } catch (RuntimeException | LinkageError ignored) {
            return List.of();
        }
    }

    // --- citizen -------------------------------------------------------------

    /** The narrow public identity card for one citizen, or empty on failure. */
    private static Optional<CitizenReality> citizenReality(ICitizenData citizen) {
        if (citizen == null) {
            return Optional.empty();
        }
        try {
            int id = safeInt(citizen::getId, -1);
            // Only non-negative ids enter the citizen map, so -1 can serve as a "no speaker" id.
            if (id < 0) {
                return Optional.empty();
            }
            String name = safeString(citizen::getName);
            String jobKey = safeJobKey(citizen);
            String occupation = CitizenObserver.displayJob(jobKey);
            Optional<CitizenReality.WorkplaceRef> workplace = workplaceOf(citizen);
            CitizenWorkFacts workFacts = CitizenWorkFactsCollector.fromJob(citizen);

            return Optional.of(new CitizenReality(id, name, occupation, workplace, workFacts));
        } catch (RuntimeException | LinkageError skip) {
            return Optional.empty();
        }
    }

    /** The citizen's assigned work building, or empty when unemployed / unreadable. */
    private static Optional<CitizenReality.WorkplaceRef> workplaceOf(ICitizenData citizen) {
        try {
            IBuilding work = citizen.getWorkBuilding();
            if (work == null || work.getPosition() == null) {
                return Optional.empty();
            }
            BlockPos pos = work.getPosition();
            if (pos.getX() == 0 && pos.getY() == 0 && pos.getZ() == 0) {
                return Optional.empty(); // an unsited placeholder, not a real assignment
            }
            String registryId = BuildingSemantics.normalise(registryPath(work));
            return Optional.of(new CitizenReality.WorkplaceRef(
                    registryId,
                    displayName(work, registryId),
                    pos.getX(),
                    pos.getY(),
                    pos.getZ()));
        } catch (RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    /**
     * Null and a failed lookup both give an empty job key, never null.
     */
    private static String safeJobKey(ICitizenData citizen) {
        try {
            String key = CitizenIntegration.jobKeyOf(citizen);
            return key == null ? "" : key;
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    // --- defended reads ------------------------------------------------------

    private interface IntRead { int get(); }
    private interface StringRead { String get(); }

    /**
     * Single fallback point for int reads; it catches the same exception pair as the callers.
     */
    private static int safeInt(IntRead read, int fallback) {
        try {
            return read.get();
        } catch (RuntimeException | LinkageError ignored) {
            return fallback;
        }
    }

    /**
     * Null and failures give an empty string; other values are stripped of surrounding whitespace.
     */
    private static String safeString(StringRead read) {
        try {
            String value = read.get();
            return value == null ? "" : value.strip();
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }
}
