/*
 * Gives each relationship event fixed per-dimension deltas and a flag marking it social. Every
 * event adds 1 FAMILIARITY, most also shift TRUST, and none lists AFFINITY.
 */
package com.daltaren.minecoloniesai.citizen;

import java.util.EnumMap;
import java.util.Map;

public enum RelationshipEvent {
    PLAYER_GREETING(true, delta(RelationshipDimension.FAMILIARITY, 1)),
    PLAYER_THANKS(true, delta(RelationshipDimension.FAMILIARITY, 1, RelationshipDimension.TRUST, 2)),
    PLAYER_INSULT(true, delta(RelationshipDimension.FAMILIARITY, 1, RelationshipDimension.TRUST, -3)),
    PLAYER_INTERACTION_POSITIVE(true, delta(RelationshipDimension.FAMILIARITY, 1, RelationshipDimension.TRUST, 1)),
    PLAYER_INTERACTION_NEGATIVE(true, delta(RelationshipDimension.FAMILIARITY, 1, RelationshipDimension.TRUST, -1)),
    PLAYER_CONVERSATION_NEUTRAL(true, delta(RelationshipDimension.FAMILIARITY, 1)),
    CITIZEN_PLEASANT_CHAT(true, delta(RelationshipDimension.FAMILIARITY, 1, RelationshipDimension.TRUST, 1)),
    CITIZEN_NEUTRAL_CHAT(true, delta(RelationshipDimension.FAMILIARITY, 1)),
    CITIZEN_TENSE_CHAT(true, delta(RelationshipDimension.FAMILIARITY, 1, RelationshipDimension.TRUST, -1)),
    /**
     * The two non-social events carry the largest TRUST swings, +6 here and -6 for CONFLICTED.
     */
    ASSISTED(false, delta(RelationshipDimension.FAMILIARITY, 1, RelationshipDimension.TRUST, 6)),
    CONFLICTED(false, delta(RelationshipDimension.FAMILIARITY, 1, RelationshipDimension.TRUST, -6));

    private final boolean social;
    /**
     * Only the listed dimensions are keys; any other dimension is absent and reads as 0 through
     * baseDelta.
     */
    private final Map<RelationshipDimension, Integer> baseDeltas;

    RelationshipEvent(boolean social, Map<RelationshipDimension, Integer> baseDeltas) {
        this.social = social;
        this.baseDeltas = baseDeltas;
    }

    public boolean social() {
        return this.social;
    }

    /**
     * For example PLAYER_INSULT.baseDelta(TRUST) is -3, while its AFFINITY delta is 0 because that
     * key was never put.
     */
    public int baseDelta(RelationshipDimension dimension) {
        return this.baseDeltas.getOrDefault(dimension, 0);
    }

    /**
     * Creates a fresh EnumMap on each call, so no two constants share one map.
     */
    private static Map<RelationshipDimension, Integer> delta(RelationshipDimension dimension, int value) {
        Map<RelationshipDimension, Integer> deltas = new EnumMap<>(RelationshipDimension.class);
        deltas.put(dimension, value);
        return deltas;
    }

    /**
     * Reuses the one-pair builder and then adds the second pair; if both dimensions were the same,
     * the second value would replace the first.
     */
    private static Map<RelationshipDimension, Integer> delta(RelationshipDimension first, int firstValue, RelationshipDimension second, int secondValue) {
        Map<RelationshipDimension, Integer> deltas = delta(first, firstValue);
        deltas.put(second, secondValue);
        return deltas;
    }
}
