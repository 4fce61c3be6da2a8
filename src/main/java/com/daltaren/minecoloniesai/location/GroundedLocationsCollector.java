package com.daltaren.minecoloniesai.location;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Builds a {@link GroundedLocations} set from the MineColonies server building
 * manager: buildings are classified by their building type's registry path and
 * reported at their position. Only built buildings are reported.
 */
public final class GroundedLocationsCollector {

    private GroundedLocationsCollector() {
    }

    /**
     * The places of one colony from its building manager, or
     * {@link GroundedLocations#EMPTY} when the colony or its manager is
     * unavailable.
     */
    public static GroundedLocations capture(IColony colony) {
        if (colony == null) {
            return GroundedLocations.EMPTY;
        }

        Map<?, IBuilding> buildings;
        // LinkageError is caught as well, so a call into the MineColonies API that cannot link
        // yields no places instead of failing the caller.
        try {
            buildings = colony.getServerBuildingManager().getBuildings();
        } catch (RuntimeException | LinkageError unavailable) {
            return GroundedLocations.EMPTY;
        }
        if (buildings == null || buildings.isEmpty()) {
            return GroundedLocations.EMPTY;
        }

        List<GroundedLocation> out = new ArrayList<>();
        for (IBuilding building : buildings.values()) {
            if (building == null) {
                continue;
            }
            // Each building gets its own try block, so an exception skips only that building.
            try {
                // Only built buildings count.
                if (!building.isBuilt()) {
                    continue;
                }
                BlockPos pos = building.getPosition();
                if (pos == null) {
                    continue;
                }
                // An unavailable registry path comes back as "", which classify turns into OTHER.
                String path = registryPath(building);
                GroundedLocation.Kind kind = classify(path);
                String name = displayName(building, kind);
                out.add(new GroundedLocation(kind, name, pos.getX(), pos.getY(), pos.getZ()));
            } catch (RuntimeException | LinkageError perBuilding) {
                // One malformed building must not drop the other places.
            }
        }
        // The collector gathers every built building; the GroundedLocations constructor does the
        // sorting and the cap of 16.
        return new GroundedLocations(out);
    }

    /**
     * The registry path of the building's type ("cook", "residence",
     * "townhall", ...) in lower case, or empty when unavailable.
     */
    @SuppressWarnings("deprecation")
    private static String registryPath(IBuilding building) {
        try {
            String path = building.getBuildingType().getRegistryName().getPath();
            return path == null ? "" : path.toLowerCase(Locale.ROOT);
        } catch (RuntimeException | LinkageError unavailable) {
            return "";
        }
    }

    private static String displayName(IBuilding building, GroundedLocation.Kind kind) {
        try {
            String name = building.getBuildingDisplayName();
            if (name != null && !name.isBlank()) {
                // Runs of whitespace collapse to single spaces, so a multi-word name stays
                // matchable as a phrase.
                return name.replaceAll("\\s+", " ").strip();
            }
        } catch (RuntimeException | LinkageError unavailable) {
            // fall through to the kind fallback
        }
        // Underscores become spaces, so BUILDER_HUT falls back to "builder hut", which matches
        // that kind's alias. The record's own fallback keeps the underscore.
        return kind.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Classifies a building by substrings of its registry path so variants of
     * the same family ("cook", "restaurant", "dinery", "canteen", ...) map to
     * one role. A blank path is {@link GroundedLocation.Kind#OTHER}; unknown
     * families are {@link GroundedLocation.Kind#WORK_SITE}.
     */
    public static GroundedLocation.Kind classify(String path) {
        // Checks run in order and the first match wins. For example, "warehouse" contains "house"
        // but is WAREHOUSE because that test comes before HOME.
        if (path == null || path.isBlank()) {
            return GroundedLocation.Kind.OTHER;
        }
        String p = path.toLowerCase(Locale.ROOT);
        // "cook" must match exactly, so a path like "cookassistant" is not FOOD and falls through
        // to WORK_SITE.
        if (p.equals("cook") || p.contains("restaurant") || p.contains("dinery") || p.contains("canteen") || p.contains("dininghall")) {
            return GroundedLocation.Kind.FOOD;
        }
        if (p.contains("tavern") || p.equals("bar")) {
            return GroundedLocation.Kind.TAVERN;
        }
        if (p.contains("warehouse") || p.contains("stash") || p.contains("courier") || p.contains("deliveryman") || p.contains("storage")) {
            return GroundedLocation.Kind.WAREHOUSE;
        }
        if (p.contains("townhall") || p.equals("town_hall")) {
            return GroundedLocation.Kind.TOWN_HALL;
        }
        if (p.contains("hospital") || p.contains("healer")) {
            return GroundedLocation.Kind.HOSPITAL;
        }
        if (p.contains("library") || p.contains("school") || p.contains("university")) {
            return GroundedLocation.Kind.LIBRARY;
        }
        if (p.contains("guard") || p.contains("barracks") || p.contains("archery") || p.contains("combat")) {
            return GroundedLocation.Kind.GUARD;
        }
        if (p.contains("farm") || p.contains("field") || p.contains("plantation") || p.contains("herbalist")
                || p.contains("shepherd") || p.contains("cowboy") || p.contains("swineherd")
                || p.contains("chickenherder") || p.contains("rabbit") || p.contains("beekeeper")
                || p.contains("fisher") || p.contains("composter")) {
            return GroundedLocation.Kind.FARM;
        }
        if (p.contains("mine") || p.contains("quarry")) {
            return GroundedLocation.Kind.MINE;
        }
        if (p.equals("builder") || p.contains("builder")) {
            return GroundedLocation.Kind.BUILDER_HUT;
        }
        if (p.contains("home") || p.contains("residence") || p.contains("citizen") || p.contains("house") || p.contains("apartment")) {
            return GroundedLocation.Kind.HOME;
        }
        return GroundedLocation.Kind.WORK_SITE;
    }
}
