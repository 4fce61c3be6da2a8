package com.daltaren.minecoloniesai.colony;

/**
 * The need taxonomy: a small, stable set of structured "this colony needs something" signals the {@link ColonyAssessment} raises. Each kind
 * carries a short category label used in the posture phrase.
 */
public enum ColonyNeedKind {

    /** A raid is actively underway. */
    ACTIVE_THREAT("defense"),

    /** A raid is incoming. */
    RAID_INCOMING("defense"),

    /** Few guard buildings or guards relative to citizens. */
    GUARD_SHORTAGE("defense"),

    /** The last raid cost the colony citizens. */
    RECENT_LOSSES("defense"),

    /** Food supply looks thin for the population. */
    FOOD_PRESSURE("food"),

    /** Citizens without a bed — homelessness. */
    HOUSING_SHORTAGE("housing"),

    /** Very few working citizens relative to population. */
    WORKER_SHORTAGE("workforce"),

    /** Many working-age citizens without jobs. */
    UNEMPLOYMENT("workforce"),

    /** No builders, or far more open work orders than builders — construction bottleneck. */
    BUILDER_BOTTLENECK("construction"),

    /** A real work-order backlog. */
    CONSTRUCTION_BACKLOG("construction"),

    /** Open request signals suggest thin warehouse coverage. */
    REQUEST_BACKLOG("logistics"),

    /** Citizens are sick enough to matter. */
    SICKNESS_WAVE("sickness"),

    /** Average citizen happiness is low. */
    LOW_HAPPINESS("morale"),

    /** The social graph looks fragmented. */
    SOCIAL_INSTABILITY("morale"),

    /** Many buildings relative to the working population. */
    UNDERUSED_INFRASTRUCTURE("workforce");

    /**
     * Several kinds share a label; ColonyPosture de-duplicates labels, so the phrase never reads
     * "defense and defense". These labels are separate from ColonyPressure's labels.
     */
    private final String shortLabel;

    /**
     * Findings store a kind as its constant name and are matched with name(), so renaming a
     * constant leaves findings under the old name unrecognised.
     */
    ColonyNeedKind(final String shortLabel) {
        this.shortLabel = shortLabel;
    }

    /** Short human-readable category label for the posture phrase (e.g. "defense", "food"). */
    public String shortLabel() {
        return shortLabel;
    }
}
