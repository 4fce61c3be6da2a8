package com.daltaren.minecoloniesai.colony;

/**
 * The seven pressure domains an individual colony need is classified into.
 *
 * <p>The classification switch {@link ColonyPrioritySignal#pressureFor(ColonyNeedKind)} is an <em>exhaustive enum-switch expression</em> with no
 * {@code default} arm, so adding a {@link ColonyNeedKind} without a pressure arm is a <b>compile error</b>, not a silent miscount.
 *
 * @see ColonyPrioritySignal
 */
public enum ColonyPressure {

    /** Raid / threat / guard gap. */
    DEFENSE("defense"),

    /** Food shortage. */
    FOOD("food"),

    /** Homelessness / housing gap. */
    HOUSING("housing"),

    /** Builder bottleneck / work-order backlog. */
    CONSTRUCTION("construction"),

    /** Unemployment / worker shortage / idle infrastructure / open-request backlog. */
    LABOR("workforce"),

    /** Sickness wave / low happiness. */
    HEALTH("health"),

    /** Fragmented social climate. */
    SOCIAL("social");

    /**
     * Declaration order matters. DEFENSE, first, is the neutral signal's dominant and wins every
     * tie in ColonyPrioritySignal.dominantOf.
     */
    private final String shortLabel;

    /**
     * These labels differ from the need labels: LABOR shows "workforce", and sickness and morale
     * needs both fall under "health".
     */
    ColonyPressure(final String shortLabel) {
        this.shortLabel = shortLabel;
    }

    /** Short human-readable label for debug / explanation output (e.g. {@code "defense"}). */
    public String shortLabel() {
        return shortLabel;
    }
}
