package com.daltaren.minecoloniesai.location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * A bounded, deterministically ordered set of colony places, sorted by kind and
 * then by name.
 */
public record GroundedLocations(List<GroundedLocation> locations) {

    /** Maximum number of places kept. */
    public static final int MAX_LOCATIONS = 16;

    /** Radius within which a coordinate is considered to name a place. */
    private static final int RESOLVE_RADIUS = 3;

    /** The empty set used when no colony context is available. */
    public static final GroundedLocations EMPTY = new GroundedLocations(List.of());

    public GroundedLocations {
        if (locations == null) {
            locations = List.of();
        } else {
            List<GroundedLocation> bounded = new ArrayList<>(locations);
            bounded.removeIf(Objects::isNull);
            // Sorting by enum ordinal means the order of the Kind constants matters. It decides
            // iteration order, which place wins ties, and which places the cap drops.
            bounded.sort(Comparator.comparingInt((GroundedLocation l) -> l.kind().ordinal())
                    .thenComparing(GroundedLocation::name, String.CASE_INSENSITIVE_ORDER));
            // The list is truncated after sorting, so the places kept are the first 16 in kind
            // order. Kinds declared later, such as OTHER, are dropped first. The stored list is
            // unmodifiable.
            locations = List.copyOf(bounded.size() > MAX_LOCATIONS
                    ? bounded.subList(0, MAX_LOCATIONS) : bounded);
        }
    }

    public boolean isEmpty() {
        return locations.isEmpty();
    }

    /** Resolves the place named in a piece of player text.
     * Both proper names and semantic aliases of the place's kind are matched as
     * complete words. Name matches score above alias matches, and longer matches
     * score higher; the first place with the best score wins. */
    public Optional<GroundedLocation> resolveNaturalLanguage(String text) {
        if (text == null || text.isBlank() || locations.isEmpty()) {
            return Optional.empty();
        }
        // Padding with spaces lets whole-word checks match at either end of the text. For example,
        // "Go to the Town-Hall!" becomes " go to the town hall ".
        String normalized = " " + text.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").strip() + " ";
        GroundedLocation best = null;
        int bestScore = 0;
        for (GroundedLocation location : locations) {
            int score = 0;
            String name = location.name().toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", " ").strip();
            if (!name.isBlank() && normalized.contains(" " + name + " ")) {
                // Any name match scores at least 101, and the longest alias scores 61, so a name
                // always outranks an alias. For example, a place named "bakery" scores 106, while
                // the alias "dining hall" scores 61.
                score = Math.max(score, 100 + name.length());
            }
            for (String alias : semanticAliases(location)) {
                if (normalized.contains(" " + alias + " ")) {
                    score = Math.max(score, 50 + alias.length());
                }
            }
            // The comparison is strict, so on equal scores the place earlier in sort order is
            // kept.
            if (score > bestScore) {
                best = location;
                bestScore = score;
            }
        }
        return Optional.ofNullable(best);
    }

    private static List<String> semanticAliases(GroundedLocation location) {
        return switch (location.kind()) {
            // Aliases are compared against normalized text, so they must stay lower-case,
            // alphanumeric and single-spaced, or they will never match.
            case FOOD -> List.of("restaurant", "cook", "dining hall", "dining", "food");
            case TAVERN -> List.of("tavern", "bar", "inn");
            case WAREHOUSE -> List.of("warehouse", "storage");
            case TOWN_HALL -> List.of("town hall", "townhall", "hall");
            case HOME -> List.of("home", "house");
            case GUARD -> List.of("guard", "guard tower", "barracks");
            case HOSPITAL -> List.of("hospital", "doctor", "medical");
            case LIBRARY -> List.of("library");
            case FARM -> List.of("farm", "field");
            case MINE -> List.of("mine", "mineshaft");
            case BUILDER_HUT -> List.of("builder", "builder hut", "builders hut");
            case WORK_SITE -> List.of("work", "worksite", "work site");
            case OTHER -> List.of();
        };
    }

    /** The first food place in this bounded set, if any. */
    public Optional<GroundedLocation> firstFoodPlace() {
        // No position is involved: the set is in kind-then-name order.
        return locations.stream().filter(GroundedLocation::isFoodPlace).findFirst();
    }

    /** True when this set contains at least one food place. */
    public boolean hasFoodPlace() {
        return locations.stream().anyMatch(GroundedLocation::isFoodPlace);
    }

    /** Every place of the given kind, in the set's deterministic order. */
    public List<GroundedLocation> ofKind(GroundedLocation.Kind kind) {
        return locations.stream().filter(l -> l.kind() == kind).toList();
    }

    /** Resolves a coordinate to the closest place within a small radius, or empty
     * when no place is near enough. */
    public Optional<GroundedLocation> resolve(int x, int y, int z) {
        GroundedLocation best = null;
        long bestDistSq = Long.MAX_VALUE;
        for (GroundedLocation location : locations) {
            long dx = location.x() - x;
            long dy = location.y() - y;
            long dz = location.z() - z;
            // Squaring in long keeps the sum of three squares from overflowing int.
            long distSq = dx * dx + dy * dy + dz * dz;
            // A radius of 3 allows a squared distance up to 9. An offset of (2,2,1) gives 9 and
            // resolves, but (3,1,0) gives 10 and does not. Ties keep the earlier place.
            if (distSq <= (long) RESOLVE_RADIUS * RESOLVE_RADIUS && distSq < bestDistSq) {
                best = location;
                bestDistSq = distSq;
            }
        }
        return Optional.ofNullable(best);
    }
}
