/*
 * Maps an LLM-written action phrase to one emotion and an intensity by testing fixed word lists in
 * priority order. The two excited checks run first and return fixed intensities. Otherwise the
 * first matching entry in ORDERED_CATEGORIES wins, and its base intensity is nudged up or down by
 * intensifier and softener words. Every call takes the same lowercase-then-match path, and no
 * state changes between calls.
 */
package com.daltaren.minecoloniesai.ai;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Deterministic classifier for LLM-authored action text. It is a pure
 * function of the action string, so the same input yields the same emotion and intensity.
 *
 * <p>English only: matching runs on the lowercased action text with
 * {@code \b} word boundaries, so non-English text falls through to
 * {@link EmotionClassification#NONE}. A miss just means "no classification".</p>
 */
public final class CitizenActionEmotionClassifier {
    private static final Pattern EXCITED_TOKENS = word("excited", "excitedly", "eager", "eagerly", "enthusiastic",
            "enthusiastically");
    private static final Pattern FEARFUL_TOKENS = word("tremble", "trembles", "shudder", "shudders", "frightened",
            "terrified", "fearfully");
    private static final Pattern ANGRY_TOKENS = word("grumble", "grumbles", "growl", "growls", "snarl", "snarls",
            "scowl", "scowls", "angrily");
    private static final Pattern SURPRISED_TOKENS = word("gasp", "gasps", "wide-eyed", "startled", "startles",
            "surprised", "surprise");
    private static final Pattern EMBARRASSED_TOKENS = word("blush", "blushes", "blushing", "shyly", "sheepishly",
            "embarrassed");
    private static final Pattern SAD_TOKENS = word("sad", "sadly", "tearful", "tears");
    private static final Pattern HAPPY_TOKENS = word("grin", "grins", "smile", "smiles", "chuckle", "chuckles", "laugh",
            "laughs", "laughing", "giggle", "giggles");
    /**
     * Multi-word entries such as "slow breath" work because word() joins tokens as plain
     * alternatives, and the word boundaries only guard the outer ends.
     */
    private static final Pattern CALM_TOKENS = word("calmly", "relaxes", "relaxed", "slow breath", "breathes calmly");
    private static final double BASE_INTENSITY_HAPPY = 0.5;
    private static final double BASE_INTENSITY_ANGRY = 0.6;
    private static final double BASE_INTENSITY_SAD = 0.55;
    private static final double BASE_INTENSITY_FEARFUL = 0.65;
    private static final double BASE_INTENSITY_SURPRISED = 0.6;
    private static final double BASE_INTENSITY_EMBARRASSED = 0.55;
    private static final double BASE_INTENSITY_CALM = 0.4;
    private static final double BASE_INTENSITY_EXCITED = 0.75;
    /**
     * Used when a happy token appears together with "wildly", so "laughs wildly" gives EXCITED at
     * 0.85 rather than HAPPY.
     */
    private static final double EXCITED_FROM_HAPPY_PLUS_WILDLY_INTENSITY = 0.85;
    private static final Pattern INTENSIFIER_TOKENS = word("wildly", "furiously", "intensely", "deeply");
    private static final double INTENSIFIER_DELTA = 0.15;
    private static final Pattern SOFTENER_TOKENS = word("lightly", "softly", "slightly", "faintly", "gently");
    /**
     * An intensifier and a softener in the same text cancel out. No clamp is applied, so adjusted
     * values run from 0.25 (softened calm) to 0.8 (intensified fearful).
     */
    private static final double SOFTENER_DELTA = -0.15;

    private CitizenActionEmotionClassifier() {
    }

    public static EmotionClassification classify(String actionText) {
        if (actionText == null || actionText.isBlank()) {
            return EmotionClassification.NONE;
        }
        // The token patterns are all lowercase, so lowercasing here makes matching effectively
        // case-insensitive.
        String normalized = actionText.toLowerCase(Locale.ROOT).strip();

        // EXCITED bypasses the intensifier/softener adjustment: the dedicated
        // token table maps to 0.75 and a happy token plus "wildly" maps to 0.85.
        if (EXCITED_TOKENS.matcher(normalized).find()) {
            return new EmotionClassification(Emotion.EXCITED, BASE_INTENSITY_EXCITED);
        }
        // This is a plain substring test, unlike the boundary-checked tokens, so "wildly" embedded
        // in a longer word also counts.
        if (HAPPY_TOKENS.matcher(normalized).find() && normalized.contains("wildly")) {
            return new EmotionClassification(Emotion.EXCITED, EXCITED_FROM_HAPPY_PLUS_WILDLY_INTENSITY);
        }

        // The first match in list order wins, so "trembles and smiles" yields FEARFUL at 0.65, not
        // HAPPY.
        for (Category category : ORDERED_CATEGORIES) {
            if (category.pattern.matcher(normalized).find()) {
                return new EmotionClassification(category.emotion, adjustedIntensity(normalized, category.baseIntensity));
            }
        }
        return EmotionClassification.NONE;
    }

    /**
     * For example, "growls softly" gives 0.6 - 0.15 = 0.45, and "smiles deeply" gives 0.5 + 0.15 =
     * 0.65.
     */
    private static double adjustedIntensity(String normalized, double baseIntensity) {
        double intensity = baseIntensity;
        if (INTENSIFIER_TOKENS.matcher(normalized).find()) {
            intensity += INTENSIFIER_DELTA;
        }
        if (SOFTENER_TOKENS.matcher(normalized).find()) {
            intensity += SOFTENER_DELTA;
        }
        return intensity;
    }

    /**
     * Tokens are joined without quoting, so a token containing regex metacharacters would change
     * the pattern rather than match literally.
     */
    private static Pattern word(String... tokens) {
        return Pattern.compile("\\b(" + String.join("|", tokens) + ")\\b");
    }

    private record Category(Emotion emotion, Pattern pattern, double baseIntensity) {
    }

    /**
     * The list order is the priority order. The list must stay below the Pattern fields: static
     * fields initialize in textual order, so an earlier position would capture null patterns.
     */
    private static final List<Category> ORDERED_CATEGORIES = List.of(
            new Category(Emotion.FEARFUL, FEARFUL_TOKENS, BASE_INTENSITY_FEARFUL),
            new Category(Emotion.ANGRY, ANGRY_TOKENS, BASE_INTENSITY_ANGRY),
            new Category(Emotion.SURPRISED, SURPRISED_TOKENS, BASE_INTENSITY_SURPRISED),
            new Category(Emotion.EMBARRASSED, EMBARRASSED_TOKENS, BASE_INTENSITY_EMBARRASSED),
            new Category(Emotion.SAD, SAD_TOKENS, BASE_INTENSITY_SAD),
            new Category(Emotion.HAPPY, HAPPY_TOKENS, BASE_INTENSITY_HAPPY),
            new Category(Emotion.CALM, CALM_TOKENS, BASE_INTENSITY_CALM));
}
