package com.daltaren.minecoloniesai.social;

import com.daltaren.minecoloniesai.citizen.PersonalityTrait;

import java.util.Map;

/**
 * Pure personality-weighted initiation decision: turns a base chance into the final
 * probability and a deterministic roll, so "who talks to whom" is reproducible and testable
 * without a world.
 *
 * <p>The final probability is
 *
 * <pre>
 *     P = base × (1 + sociability/100 × 0.85)
 *               × (1 + (max(humor,0) + max(empathy,0)) / 400)
 *               × (leisure ? 1.25 : 1.0)
 *               × (actively working ? 0.3 : 1.0)
 * </pre>
 *
 * clamped to [0, {@value #MAX_PROBABILITY}]. Trait values are clamped to [-100, 100] here, so
 * an unvalidated trait map cannot produce an impossible probability.
 *
 * <p>Randomness is seed-derived rather than a live RNG: the same seed always yields the same
 * decision.
 */
public final class SocialInitiationDecision {

    /** Hard ceiling on any initiation probability. */
    private static final double MAX_PROBABILITY = 0.95;

    private SocialInitiationDecision() {
    }

    /**
     * The final initiation probability, clamped to [0, {@value #MAX_PROBABILITY}].
     *
     * @param traits          the initiator's traits (absent keys count as 0)
     * @param leisureTime     positive when the initiator is on leisure
     * @param activelyWorking the initiator is actively working — the 0.3× discount trigger
     * @param baseChance      the base probability before modifiers, clamped to [0, 1] here
     */
    public static double probability(Map<PersonalityTrait, Integer> traits,
                                     int leisureTime,
                                     boolean activelyWorking,
                                     double baseChance) {
        // A base outside [0, 1] is clamped first.
        double base = clamp01(baseChance);

        int sociability = value(traits, PersonalityTrait.SOCIABILITY);
        int humor = value(traits, PersonalityTrait.HUMOR);
        int empathy = value(traits, PersonalityTrait.EMPATHY);

        // Sociability 100 gives 1.85 and -100 gives 0.15. Negative humor or empathy is ignored, so
        // the second factor ranges from 1.0 to 1.5.
        double sociabilityFactor = 1.0 + (sociability / 100.0) * 0.85;
        double humorEmpathyFactor = 1.0 + (Math.max(0, humor) + Math.max(0, empathy)) / 400.0;
        double workFactor = activelyWorking ? 0.3 : 1.0;
        double leisureFactor = leisureTime > 0 ? 1.25 : 1.0;

        // Example: base 0.2, sociability 50 (1.425), humor 40 (1.1), on leisure (1.25), not
        // working gives about 0.392.
        double p = base * sociabilityFactor * humorEmpathyFactor * workFactor * leisureFactor;
        // The maximum combined factor is 1.85 × 1.5 × 1.25 ≈ 3.47, so a base of 0.3 would give
        // about 1.04; the 0.95 cap keeps initiation from ever being certain.
        return Math.clamp(p, 0.0, MAX_PROBABILITY);
    }

    /**
     * Rolls the decision: {@code true} when {@link #roll(long)} falls under the probability.
     * A probability of 0 never initiates (even on a roll of exactly 0).
     */
    public static boolean shouldInitiate(Map<PersonalityTrait, Integer> traits,
                                         int leisureTime,
                                         boolean activelyWorking,
                                         double baseChance,
                                         long seed) {
        double p = probability(traits, leisureTime, activelyWorking, baseChance);
        if (p <= 0.0) {
            return false;
        }
        return roll(seed) < p;
    }

    /**
     * A deterministic value in [0, 1) derived from the seed: an avalanche mix (splitmix64) keeps
     * near-identical inputs statistically independent, unlike a raw linear congruential map.
     */
    public static double roll(long seed) {
        // mix64 maps 0 to 0, so adding the constant first keeps seed 0 from always rolling 0.0,
        // which would initiate at any positive probability.
        long bits = mix64(seed + 0x9e3779b97f4a7c15L);
        // The top 53 bits are scaled by 2^-53; the largest result is (2^53 - 1) / 2^53, always
        // below 1.
        return (bits >>> 11) * 0x1.0p-53; // 53 random bits → [0, 1)
    }

    /**
     * Seed for one ordered (initiator → candidate) roll: the scan bucket ties rolls to the scan
     * tick; wall-clock time is never an input.
     */
    public static long pairSeed(String initiatorKey, String candidateKey, long scanBucket) {
        // Inputs enter at different mixing stages, so swapping initiator and candidate gives a
        // different seed.
        long h = mix64(hash64(initiatorKey) ^ 0x9e3779b97f4a7c15L);
        // Multiplication binds tighter than XOR: the candidate hash is multiplied before it is
        // XORed into h.
        h = mix64(h ^ hash64(candidateKey) * 0x9e3779b97f4a7c15L);
        h = mix64(h ^ scanBucket * 0x9e3779b97f4a7c15L);
        return h;
    }

    // Determinism primitives

    private static long mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /** FNV-1a, for spreading short string ids across the whole 64-bit space. */
    private static long hash64(String value) {
        long hash = 0xcbf29ce484222325L;
        if (value == null) {
            return hash;
        }
        for (int i = 0; i < value.length(); i++) {
            // Each UTF-16 char is hashed as one unit, not as bytes.
            hash ^= value.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    private static int value(Map<PersonalityTrait, Integer> traits, PersonalityTrait trait) {
        // A null map makes every trait 0, and each stored value is clamped to [-100, 100].
        return traits == null ? 0 : Math.clamp(traits.getOrDefault(trait, 0), -100, 100);
    }

    private static double clamp01(double value) {
        return Math.clamp(value, 0.0, 1.0);
    }
}
