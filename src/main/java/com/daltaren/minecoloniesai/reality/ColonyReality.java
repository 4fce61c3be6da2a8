/*
 * Builds an immutable colony snapshot whose compact constructor orders and caps its input.
 * Buildings lose nulls, are sorted by registry id (case-insensitive) and then x, y, z, and are cut
 * to `MAX_BUILDINGS`. Citizens lose null keys and values and keep the lowest `MAX_CITIZENS` ids.
 * Capability queries filter the stored building list in that sorted order, and the
 * nearest-building lookups compare squared distances over that filtered list.
 */
package com.daltaren.minecoloniesai.reality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Colony-wide reality: the colony's structures and its citizens, keyed by id.
 */
public record ColonyReality(
        int colonyId,
        String colonyName,
        List<ColonyBuilding> buildings,
        Map<Integer, CitizenReality> citizensById
) {
    /** Upper bound on buildings kept per snapshot. */
    public static final int MAX_BUILDINGS = 48;
    /** Upper bound on citizens kept per snapshot. */
    public static final int MAX_CITIZENS = 128;

    /**
     * Sentinel snapshot with colony id -1 and no contents; `isEmpty` is true for it.
     */
    public static final ColonyReality EMPTY = new ColonyReality(-1, "", List.of(), Map.of());

    public ColonyReality {
        colonyName = colonyName == null ? "" : colonyName.strip();
        // Sorting happens here, so `buildingsWith` and the nearest lookups see buildings in sorted
        // order.
        buildings = boundBuildings(buildings);
        citizensById = boundCitizens(citizensById);
    }

    public boolean isEmpty() {
        return buildings.isEmpty() && citizensById.isEmpty();
    }

    /** Buildings with {@code capability}, in a stable order. */
    public List<ColonyBuilding> buildingsWith(final BuildingCapability capability) {
        final List<ColonyBuilding> out = new ArrayList<>();
        for (final ColonyBuilding building : buildings) {
            if (building.has(capability)) {
                out.add(building);
            }
        }
        return List.copyOf(out);
    }

    public boolean hasBuildingWith(final BuildingCapability capability) {
        return buildings.stream().anyMatch(b -> b.has(capability));
    }

    public boolean hasEatingBuilding() {
        return hasBuildingWith(BuildingCapability.EAT);
    }

    /** The eating building nearest {@code (x, y, z)}, or empty when the colony
     *  has none. */
    public Optional<ColonyBuilding> nearestEatingBuilding(final int x, final int y, final int z) {
        return nearestBuildingWith(BuildingCapability.EAT, x, y, z);
    }

    public Optional<ColonyBuilding> nearestBuildingWith(final BuildingCapability capability,
                                                        final int x, final int y, final int z) {
        // Compares squared distances, which rank the same as real distances. For example, from
        // (0,64,0) a building at (3,64,4) scores 9+0+16=25. Returns empty when no building has the
        // capability.
        return buildingsWith(capability).stream()
                .min(java.util.Comparator.comparingLong(b -> b.distanceSqTo(x, y, z)));
    }

    public Optional<CitizenReality> citizen(final int citizenId) {
        return Optional.ofNullable(citizensById.get(citizenId));
    }

    private static List<ColonyBuilding> boundBuildings(final List<ColonyBuilding> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        // Sorted so hitting the cap is a deterministic choice, not an accident of
        // query order.
        final List<ColonyBuilding> ordered = new ArrayList<>();
        for (final ColonyBuilding b : raw) {
            if (b != null) {
                ordered.add(b);
            }
        }
        // Sorting before the cap makes the kept set depend only on content; with 50 buildings, the
        // first 48 in this order survive.
        ordered.sort(java.util.Comparator
                .comparing(ColonyBuilding::registryId, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(ColonyBuilding::x)
                .thenComparingInt(ColonyBuilding::y)
                .thenComparingInt(ColonyBuilding::z));
        // `List.copyOf` keeps the sorted order and copies out of the sublist view.
        return List.copyOf(ordered.size() > MAX_BUILDINGS ? ordered.subList(0, MAX_BUILDINGS) : ordered);
    }

    private static Map<Integer, CitizenReality> boundCitizens(final Map<Integer, CitizenReality> raw) {
        if (raw == null || raw.isEmpty()) {
            return Map.of();
        }
        final List<Map.Entry<Integer, CitizenReality>> entries = new ArrayList<>(raw.entrySet());
        // `Map.copyOf` accepts no null keys or values, so such entries are removed first.
        entries.removeIf(entry -> entry == null || entry.getKey() == null || entry.getValue() == null);
        entries.sort(Map.Entry.comparingByKey());
        final Map<Integer, CitizenReality> out = new java.util.LinkedHashMap<>();
        for (final Map.Entry<Integer, CitizenReality> e : entries) {
            // Entries are already sorted by id, so for citizens with ids 1 to 130, ids 1 to 128
            // are kept.
            if (out.size() >= MAX_CITIZENS) {
                break;
            }
            out.put(e.getKey(), e.getValue());
        }
        // `Map.copyOf` does not keep the insertion order; the sort only decides which citizens are
        // kept, not how the map iterates.
        return Map.copyOf(out);
    }
}
