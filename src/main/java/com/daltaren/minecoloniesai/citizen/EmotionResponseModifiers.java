package com.daltaren.minecoloniesai.citizen;

import java.util.Map;

/**
 * Translates a citizen's {@link PersonalityTrait personality} into how strongly they react to emotion
 * events (their response <em>delta</em> scaling) and how long each emotion lingers for them (their
 * <em>decay half-life</em> scaling).
 *
 * <p>Six trait values are read from the personality map (absent traits count as 0):</p>
 * <ul>
 *   <li>{@code aggression} high: angrier, and holds anger longer;</li>
 *   <li>{@code patience} high: a calmer fuse, holds anger less;</li>
 *   <li>{@code bravery} high: less fearful; very low: more fearful and holds fear longer;</li>
 *   <li>{@code empathy} high: more reactive to other people (bigger social deltas);</li>
 *   <li>{@code diligence} high: stressed harder by non-social setbacks;</li>
 *   <li>{@code sociability} very low: barely lifted by company.</li>
 * </ul>
 * Every scale has a <em>neutral</em> personality yielding exactly 1.0 and is clamped to a safe band,
 * so no trait profile can run a feedback loop away.
 */
public final class EmotionResponseModifiers {

    /** Lower bound on any delta scale: even a brave/patient citizen still reacts at least a bit (0.25x). */
    public static final double MIN_DELTA_SCALE = 0.25;
    /** Upper bound on any delta scale: no more than 2.5x a neutral reaction. */
    public static final double MAX_DELTA_SCALE = 2.5;
    /** Lower bound on a half-life scale (0.5x): a forgiving personality lets emotion fade faster. */
    public static final double MIN_HALF_LIFE_SCALE = 0.5;
    /** Upper bound on a half-life scale (2.0x): a grudge-holder lets emotion fade much slower. */
    public static final double MAX_HALF_LIFE_SCALE = 2.0;

    /** A neutral (all-zero) set of modifiers, reused as the safe default. */
    public static final EmotionResponseModifiers NEUTRAL = new EmotionResponseModifiers(0, 0, 0, 0, 0, 0);

    private final int aggression;
    private final int patience;
    private final int bravery;
    private final int empathy;
    private final int diligence;
    private final int sociability;

    private EmotionResponseModifiers(final int aggression, final int patience, final int bravery,
                                      final int empathy, final int diligence, final int sociability) {
        this.aggression = aggression;
        this.patience = patience;
        this.bravery = bravery;
        this.empathy = empathy;
        this.diligence = diligence;
        this.sociability = sociability;
    }

    /**
     * Builds the modifiers for a citizen's personality trait map. A missing/empty map gives
     * {@link #NEUTRAL}; absent traits count as 0.
     */
    public static EmotionResponseModifiers forPersonality(final Map<PersonalityTrait, Integer> traits) {
        // A null or empty map returns the shared NEUTRAL instance rather than a new object.
        if (traits == null || traits.isEmpty()) {
            return NEUTRAL;
        }
        return new EmotionResponseModifiers(
                traits.getOrDefault(PersonalityTrait.AGGRESSION, 0),
                traits.getOrDefault(PersonalityTrait.PATIENCE, 0),
                traits.getOrDefault(PersonalityTrait.BRAVERY, 0),
                traits.getOrDefault(PersonalityTrait.EMPATHY, 0),
                traits.getOrDefault(PersonalityTrait.DILIGENCE, 0),
                traits.getOrDefault(PersonalityTrait.SOCIABILITY, 0));
    }

    /**
     * How strongly this personality reacts to an event on {@code kind}. {@code social} = the event came
     * from / targeted another person; {@code rising} = the event pushes the emotion up (false = a
     * soothing drop). Always clamped to {@code [MIN_DELTA_SCALE, MAX_DELTA_SCALE]}; neutral &rarr; 1.0.
     */
    public double deltaScale(final EmotionKind kind, final boolean social, final boolean rising) {
        double scale = 1.0;
        switch (kind) {
            case ANGER -> {
                // Both checks can fire: aggression and patience each at least 50 give 1.5 x 0.6 =
                // 0.9, slightly below neutral.
                if (aggression >= 50) {
                    scale *= 1.5;       // quick to anger
                }
                if (patience >= 50) {
                    scale *= 0.6;       // patient, slow to anger
                }
            }
            case FEAR -> {
                if (bravery >= 50) {
                    scale *= 0.6;       // brave, less fearful
                }
                // The two bravery tests exclude each other, so fear is scaled by 0.6 or 1.4, or
                // left at 1.0.
                if (bravery <= -50) {
                    scale *= 1.4;       // timid, more fearful
                }
            }
            case HAPPINESS -> {
                // Only social events are touched here. Empathy of at least 30 and sociability of
                // at most -30 together give 1.3 x 0.5 = 0.65.
                if (social && empathy >= 30) {
                    scale *= 1.3;       // empathy amplifies relationship moods
                }
                if (social && sociability <= -30) {
                    scale *= 0.5;       // loner barely lifted by company
                }
            }
            case STRESS -> {
                if (social && empathy >= 30) {
                    scale *= 1.3;       // empathy also soaks up social strain
                }
                // The rising flag matters only here: a falling non-social stress change is never
                // amplified by diligence.
                if (!social && rising && diligence >= 30) {
                    scale *= 1.3;       // diligence takes work setbacks hard
                }
            }
        }
        // With the current factors the product stays within 0.5..1.5, inside the band, so the
        // clamp only bounds factors added later.
        return clamp(scale, MIN_DELTA_SCALE, MAX_DELTA_SCALE);
    }

    /**
     * How long this personality keeps {@code kind} once it is up (multiplies the dynamic half-life).
     * Clamped to {@code [MIN_HALF_LIFE_SCALE, MAX_HALF_LIFE_SCALE]}; neutral &rarr; 1.0.
     */
    public double halfLifeScale(final EmotionKind kind) {
        double scale = 1.0;
        switch (kind) {
            case ANGER -> {
                // Same pairing as the delta scale: a grudge-holding yet patient citizen ends at
                // 1.3 x 0.7 = 0.91.
                if (aggression >= 50) {
                    scale *= 1.3;       // holds grudges
                }
                if (patience >= 50) {
                    scale *= 0.7;       // lets go fast
                }
            }
            case FEAR -> {
                if (bravery <= -50) {
                    scale *= 1.2;       // timid personality holds fear a touch longer
                }
            }
            // Happiness and stress always keep the base half-life.
            default -> {
            }
        }
        // The current factors stay within 0.7..1.3, so the clamp only matters once larger factors
        // are added.
        return clamp(scale, MIN_HALF_LIFE_SCALE, MAX_HALF_LIFE_SCALE);
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }
}
