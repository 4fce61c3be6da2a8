package com.daltaren.minecoloniesai.reality;

/**
 * What a colony building is FOR, from the citizen's point of view. Several
 * capabilities can belong to one building: a tavern both recruits and lodges,
 * a barracks houses defenders and also sleeps them ({@link #LODGING}).
 */
public enum BuildingCapability {
    /**
     * Declaration order is the order capabilitySummary lists capabilities in.
     */
    EAT,
    FOOD_PREP,
    RECRUIT_CITIZENS,
    LODGING,
    BUILDER_WORK,
    STORAGE,
    MEDICAL,
    GUARD_DUTY,
    STUDY,
    FARM_WORK,
    MINING,
    COLONY_ADMIN,
    /** Recognised as useful work but nothing more specific is claimed about it. */
    GENERIC_WORK
}
