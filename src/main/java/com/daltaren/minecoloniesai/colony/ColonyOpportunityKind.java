package com.daltaren.minecoloniesai.colony;

/**
 * A small stable set of opportunities a colony is set up to exploit — the positive counterpart to a {@link ColonyNeedKind need}.
 *
 * <p>A need says "the colony is suffering here"; an opportunity says "the colony has room here". {@link ColonyPosture} treats
 * {@link #IDLE_WORKERS}, {@link #HOUSING_HEADROOM} and {@link #EXPANSION_CAPACITY} as signs of a growing colony.
 */
public enum ColonyOpportunityKind {

    /** The colony has free hands that could be put to work. */
    IDLE_WORKERS,

    /** Vacancies and no homelessness — room for more citizens. */
    HOUSING_HEADROOM,

    /** Underused infrastructure relative to the working population — room to grow into the building stock. */
    EXPANSION_CAPACITY,

    /** Open production capacity above current throughput. */
    PRODUCTION_HEADROOM,

    /** The social climate is cohesive. */
    SOCIAL_COHESION
}
