/*
 * Resolves capabilities through a single immutable table built at class load, and falls back to
 * substring tests for ids the table lacks. Every other public method derives its answer from
 * `capabilities`. `roleLabel` picks one label by a fixed priority, while `capabilitySummary` lists
 * all capabilities in enum declaration order. `describe` supplies the summary wording, which
 * differs from `roleLabel` for lodging.
 */
package com.daltaren.minecoloniesai.reality;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Maps MineColonies building registry ids to the capabilities they provide.
 *
 * <p>Ids are normalised by lower-casing them and dropping any namespace and any
 * path prefix. Ids absent from the table fall back to a few name families
 * (mining, guard, lodging); anything else yields the empty set.
 */
public final class BuildingSemantics {
    /**
     * Immutable map from normalised id to an immutable capability set; only `get` is used on it,
     * so its iteration order does not matter.
     */
    private static final Map<String, Set<BuildingCapability>> BY_ID = build();

    private BuildingSemantics() {
    }

    /** Capabilities of {@code registryId}, or empty when the id is unknown. */
    public static Set<BuildingCapability> capabilities(final String registryId) {
        // Null or blank input returns before `normalise`, which would fail on null.
        if (registryId == null || registryId.isBlank()) {
            return Set.of();
        }
        // For example, " MineColonies:Hut/Tavern " normalises to "tavern" and gets
        // RECRUIT_CITIZENS and LODGING from the table.
        final String id = normalise(registryId);
        final Set<BuildingCapability> exact = BY_ID.get(id);
        if (exact != null) {
            return exact;
        }
        // Ids not in the table: match a few name families.
        if (id.contains("quarry") || id.contains("mine")) {
            return Set.of(BuildingCapability.MINING);
        }
        if (id.contains("guard") || id.contains("barracks") || id.contains("archery")
                || id.contains("combatacademy")) {
            return Set.of(BuildingCapability.GUARD_DUTY);
        }
        if (id.contains("residence") || id.contains("home") || id.contains("apartment")) {
            return Set.of(BuildingCapability.LODGING);
        }
        return Set.of();
    }

    public static boolean supports(final String registryId, final BuildingCapability capability) {
        // A null capability answers false without looking the id up.
        return capability != null && capabilities(registryId).contains(capability);
    }

    /** Whether the building is a place to eat. */
    public static boolean isEatingBuilding(final String registryId) {
        return supports(registryId, BuildingCapability.EAT);
    }

    /**
     * A short human role, or {@code ""} when nothing is known about the building.
     */
    public static String roleLabel(final String registryId) {
        // One label is chosen by this check order, not enum order. A tavern reads "recruiting new
        // colonists", a barracks reads "guard duty", a deliveryman reads "storage", and FOOD_PREP
        // is only used when nothing above it applies.
        final Set<BuildingCapability> caps = capabilities(registryId);
        if (caps.contains(BuildingCapability.EAT)) {
            return "eating";
        }
        if (caps.contains(BuildingCapability.RECRUIT_CITIZENS)) {
            return "recruiting new colonists";
        }
        if (caps.contains(BuildingCapability.BUILDER_WORK)) {
            return "builder work";
        }
        if (caps.contains(BuildingCapability.STORAGE)) {
            return "storage";
        }
        if (caps.contains(BuildingCapability.MEDICAL)) {
            return "medical recovery";
        }
        if (caps.contains(BuildingCapability.GUARD_DUTY)) {
            return "guard duty";
        }
        if (caps.contains(BuildingCapability.STUDY)) {
            return "study and research";
        }
        if (caps.contains(BuildingCapability.FARM_WORK)) {
            return "farm work";
        }
        if (caps.contains(BuildingCapability.MINING)) {
            return "mining";
        }
        if (caps.contains(BuildingCapability.COLONY_ADMIN)) {
            return "colony administration";
        }
        if (caps.contains(BuildingCapability.FOOD_PREP)) {
            return "food preparation";
        }
        if (caps.contains(BuildingCapability.LODGING)) {
            return "lodging";
        }
        if (caps.contains(BuildingCapability.GENERIC_WORK)) {
            return "work";
        }
        return "";
    }

    /** Every known function, comma separated, in a stable order. */
    public static String capabilitySummary(final String registryId) {
        final Set<BuildingCapability> caps = capabilities(registryId);
        // Unknown ids give this phrase, whereas `roleLabel` gives "".
        if (caps.isEmpty()) {
            return "no colony function";
        }
        final StringBuilder out = new StringBuilder();
        // Walking the enum values instead of the set fixes the output order. For example, a tavern
        // gives "recruiting new colonists, lodging (some colonists sleep here)".
        for (final BuildingCapability capability : BuildingCapability.values()) {
            if (caps.contains(capability)) {
                if (out.length() > 0) {
                    out.append(", ");
                }
                out.append(describe(capability));
            }
        }
        return out.toString();
    }

    private static String describe(final BuildingCapability capability) {
        // The switch expression has to cover every constant, so adding a capability without a case
        // here stops compilation.
        return switch (capability) {
            case EAT -> "eating";
            case FOOD_PREP -> "food preparation";
            case RECRUIT_CITIZENS -> "recruiting new colonists";
            case LODGING -> "lodging (some colonists sleep here)";
            case BUILDER_WORK -> "builder work";
            case STORAGE -> "storage";
            case MEDICAL -> "medical recovery";
            case GUARD_DUTY -> "guard duty";
            case STUDY -> "study and research";
            case FARM_WORK -> "farm work";
            case MINING -> "mining";
            case COLONY_ADMIN -> "colony administration";
            case GENERIC_WORK -> "work";
        };
    }

    /**
     * Keeps only the text after the first colon and then after the last slash, for example
     * "a:b/c/Cook" becomes "cook". `Locale.ROOT` keeps lower-casing independent of the system
     * locale.
     */
    static String normalise(final String registryId) {
        String id = registryId.strip().toLowerCase(Locale.ROOT);
        final int colon = id.indexOf(':');
        if (colon >= 0) {
            id = id.substring(colon + 1);
        }
        final int slash = id.lastIndexOf('/');
        if (slash >= 0) {
            id = id.substring(slash + 1);
        }
        return id;
    }

    private static Map<String, Set<BuildingCapability>> build() {
        final Map<String, Set<BuildingCapability>> map = new LinkedHashMap<>();
        // Food.
        map.put("cook", set(BuildingCapability.EAT));
        map.put("kitchen", set(BuildingCapability.FOOD_PREP));
        map.put("tavern", set(BuildingCapability.RECRUIT_CITIZENS, BuildingCapability.LODGING));
        // Lodging.
        map.put("residence", set(BuildingCapability.LODGING));
        map.put("home", set(BuildingCapability.LODGING));
        // Logistics.
        map.put("builder", set(BuildingCapability.BUILDER_WORK));
        map.put("warehouse", set(BuildingCapability.STORAGE));
        map.put("stash", set(BuildingCapability.STORAGE));
        map.put("deliveryman", set(BuildingCapability.STORAGE, BuildingCapability.GENERIC_WORK));
        map.put("postbox", set(BuildingCapability.STORAGE));
        // Service, defence and study.
        map.put("hospital", set(BuildingCapability.MEDICAL));
        map.put("guardtower", set(BuildingCapability.GUARD_DUTY));
        map.put("barracks", set(BuildingCapability.GUARD_DUTY, BuildingCapability.LODGING));
        map.put("barrackstower", set(BuildingCapability.GUARD_DUTY));
        map.put("archery", set(BuildingCapability.GUARD_DUTY));
        map.put("combatacademy", set(BuildingCapability.GUARD_DUTY));
        map.put("library", set(BuildingCapability.STUDY));
        map.put("university", set(BuildingCapability.STUDY));
        map.put("school", set(BuildingCapability.STUDY));
        // Farming and gathering.
        for (final String farm : new String[]{"farmer", "plantation", "fisherman",
                "shepherd", "cowboy", "chickenherder", "swineherder", "rabbithutch",
                "beekeeper", "florist", "composter", "lumberjack"}) {
            // Each name gets its own single-capability set; later puts with the same key would
            // replace earlier ones.
            map.put(farm, set(BuildingCapability.FARM_WORK));
        }
        for (final String mine : new String[]{"miner", "simplequarry", "mediumquarry", "largequarry"}) {
            map.put(mine, set(BuildingCapability.MINING));
        }
        // Administration.
        map.put("townhall", set(BuildingCapability.COLONY_ADMIN));
        // Crafting and other work buildings: the only claim is "this is a work building".
        for (final String craft : new String[]{"baker", "blacksmith", "sawmill", "smeltery",
                "stonemason", "stonesmeltery", "crusher", "sifter", "glassblower", "dyer",
                "fletcher", "mechanic", "concretemixer", "enchanter", "alchemist",
                "netherworker", "stable", "graveyard", "mysticalsite"}) {
            map.put(craft, set(BuildingCapability.GENERIC_WORK));
        }
        // `Map.copyOf` freezes the table; it drops the LinkedHashMap's order, which no caller
        // relies on.
        return Map.copyOf(map);
    }

    private static Set<BuildingCapability> set(final BuildingCapability... caps) {
        // Building through an EnumSet and then `Set.copyOf` collapses repeated arguments and
        // yields an immutable set whose iteration order is unspecified.
        final EnumSet<BuildingCapability> s = EnumSet.noneOf(BuildingCapability.class);
        for (final BuildingCapability c : caps) {
            s.add(c);
        }
        return Set.copyOf(s);
    }
}
