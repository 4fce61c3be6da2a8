package com.daltaren.minecoloniesai.citizen;

import java.util.EnumMap;
import java.util.Map;

/**
 * Vocabulary of discrete events that carry a base per-emotion delta for a citizen's emotion state.
 *
 * <p>Pure (no Minecraft dependencies).
 */
public enum EmotionEvent
{
    /** Player insulted the citizen — anger up, stress up. Social. */
    PLAYER_INSULT(true, delta(EmotionKind.ANGER, 15, EmotionKind.STRESS, 8)),

    /** Player thanked the citizen — happiness up, stress eased. Social. */
    PLAYER_THANKS(true, delta(EmotionKind.HAPPINESS, 12, EmotionKind.STRESS, -4)),

    /** A generic positive interaction with a player — happiness up. Social. */
    PLAYER_INTERACTION_POSITIVE(true, delta(EmotionKind.HAPPINESS, 5)),

    /** A generic negative interaction with a player — happiness down, stress up. Social. */
    PLAYER_INTERACTION_NEGATIVE(true, delta(EmotionKind.HAPPINESS, -5, EmotionKind.STRESS, 3)),

    /** The citizen lost significant health — fear up, stress up. */
    SIGNIFICANT_HEALTH_DROP(false, delta(EmotionKind.FEAR, 18, EmotionKind.STRESS, 12)),

    /** A decision was executed — small happiness. */
    DECISION_EXECUTED(false, delta(EmotionKind.HAPPINESS, 3)),

    /** A decision could NOT be executed — small stress. */
    DECISION_FAILED(false, delta(EmotionKind.STRESS, 4)),

    /** The citizen ate — stress eased. */
    ATE_FOOD(false, delta(EmotionKind.STRESS, -8)),

    /** The citizen rested — stress eased, fear eased. */
    RESTED(false, delta(EmotionKind.STRESS, -10, EmotionKind.FEAR, -5)),

    /** The citizen had a job change — happiness up. */
    JOB_CHANGED(false, delta(EmotionKind.HAPPINESS, 4)),

    /** A raid is active — fear up, stress up. */
    RAID_ACTIVE(false, delta(EmotionKind.FEAR, 6, EmotionKind.STRESS, 4)),

    /** The citizen completed a goal — happiness up. */
    GOAL_COMPLETED(false, delta(EmotionKind.HAPPINESS, 6)),

    /** The citizen failed a goal — stress up. */
    GOAL_FAILED(false, delta(EmotionKind.STRESS, 4));

    /**
     * This is true only for the four PLAYER_* events.
     */
    private final boolean social;
    private final Map<EmotionKind, Integer> baseDeltas;

    EmotionEvent(final boolean social, final Map<EmotionKind, Integer> baseDeltas)
    {
        this.social = social;
        // The map is kept without copying. It is private and only read through baseDelta.
        this.baseDeltas = baseDeltas;
    }

    /** @return true for social-interaction events */
    public boolean isSocial()
    {
        return social;
    }

    /** @return the unscaled base delta this event applies to {@code kind} (0 if untouched) */
    public int baseDelta(final EmotionKind kind)
    {
        // Kinds an event does not list read as 0, so callers can apply every kind without
        // checking. Negative values ease an emotion: RESTED lowers stress by 10 and fear by 5.
        return baseDeltas.getOrDefault(kind, 0);
    }

    private static Map<EmotionKind, Integer> delta(final EmotionKind k1, final int v1)
    {
        // Each constant builds its own EnumMap, so no two events share a map.
        final Map<EmotionKind, Integer> map = new EnumMap<>(EmotionKind.class);
        map.put(k1, v1);
        return map;
    }

    private static Map<EmotionKind, Integer> delta(final EmotionKind k1, final int v1, final EmotionKind k2, final int v2)
    {
        // If k1 and k2 are the same kind, only v2 is kept.
        final Map<EmotionKind, Integer> map = delta(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
