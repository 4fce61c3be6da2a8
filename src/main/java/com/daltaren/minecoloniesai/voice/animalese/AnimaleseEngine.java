package com.daltaren.minecoloniesai.voice.animalese;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Converts dialogue text into Animal-Crossing-style gibberish made of random
 * syllables, keeping roughly the sentence count and length of the input.
 *
 * <p>Output uses only ASCII letters, spaces, comma, exclamation mark,
 * period, and question mark.
 */
public final class AnimaleseEngine {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final char[] VOWELS = {'a', 'e', 'i', 'o', 'u'};
    private static final char[] ONSET_CONSONANTS = {
            'b', 'd', 'g', 'm', 'n', 'l', 'r', 'w', 'y', 'h', 'k', 's', 't'
    };
    private static final char[] CODA_CONSONANTS = {'n', 'm', 'r', 'l', 's'};

    /** Probability that a syllable begins without a consonant. */
    private static final double VOWEL_ONLY_CHANCE = 0.10;
    /** Probability that a syllable ends with a coda consonant. */
    private static final double CVC_CHANCE = 0.35;

    /** Factor from estimated source syllables to generated syllables per sentence. */
    private static final double SYLLABLE_MULTIPLIER = 1.8;
    private static final int MIN_SYLLABLES_PER_SENTENCE = 8;
    private static final int MAX_SYLLABLES_PER_SENTENCE = 56;
    private static final int MAX_TOTAL_SYLLABLES = 140;
    private static final int MAX_SENTENCES = 12;
    private static final int MAX_BLOCKLIST_RETRIES = 3;
    private static final String INTER_SENTENCE_PAUSE = ", ";
    public static final String TTS_RATE_SETTING_KEY = "rate";
    private static final int ANIMALESE_TTS_RATE = 8;

    private static final Pattern SENTENCE_CHUNK = Pattern.compile("[^.!?]+[.!?]*");
    private static final Pattern VOWEL_GROUP = Pattern.compile("[aeiouyAEIOUY]+");
    private static final Pattern WORD_SPLIT = Pattern.compile("[^A-Za-z']+");
    private static final Pattern ALLOWED_OUTPUT_CHARACTERS = Pattern.compile("[A-Za-z.!?, ]*");

    /** Substrings that cause the output to be regenerated with another seed. */
    private static final Set<String> BLOCKED_SUBSTRINGS = Set.of(
            "fuk", "fuc", "shet", "shit", "dik", "kok", "cok",
            "azz", "nigg", "cunt"
    );

    private AnimaleseEngine() {
    }

    /**
     * Converts the text when enabled. When disabled, blank, or on an unexpected
     * runtime failure, returns the original text (empty for null).
     */
    public static String applyIfEnabled(boolean enabled, String text, long seed) {
        // A disabled or blank input is returned unchanged, so whitespace is kept. Null becomes ""
        // and callers never receive null.
        if (!enabled || text == null || text.isBlank()) {
            return text == null ? "" : text;
        }
        try {
            return convert(text, seed);
        } catch (RuntimeException exception) {
            LOGGER.warn("Animalese conversion failed; falling back to the original text", exception);
            return text;
        }
    }

    /**
     * Speech settings that raise the TTS rate for Animalese output.
     */
    public static Map<String, String> voiceSettingsOverride() {
        return Map.of(TTS_RATE_SETTING_KEY, Integer.toString(ANIMALESE_TTS_RATE));
    }

    /**
     * Builds a deterministic conversion seed from the citizen key and the text,
     * so equal inputs produce the same output.
     *
     * @param citizenKey stable citizen identifier; null is treated as empty
     * @param text       original dialogue text; null is treated as empty
     * @return seed for {@link #convert(String, long)}
     */
    public static long seedFor(String citizenKey, String text) {
        String safeCitizen = citizenKey == null ? "" : citizenKey;
        String safeText = text == null ? "" : text;
        // An int hash times 31 always fits in a long, so this product never overflows. Different
        // citizen/text pairs can still share a seed.
        return (long) safeCitizen.hashCode() * 31L + safeText.hashCode();
    }

    /**
     * Converts text into Animalese with the given random seed. Each sentence
     * starts with a capital letter; the last one keeps the input's terminal
     * punctuation, if any.
     *
     * @param text   the text to convert; null or blank yields an empty string
     * @param seed   random seed; same seed yields same output for same input
     * @return the generated gibberish
     */
    public static String convert(String text, long seed) {
        if (text == null || text.isBlank()) {
            return "";
        }

        // Makes at most four attempts, using seeds seed, seed+1, seed+2 and seed+3. Each retry
        // regenerates the whole text.
        String candidate = convertOnce(text, seed);
        int attempt = 0;
        while (containsBlockedSubstring(candidate) && attempt < MAX_BLOCKLIST_RETRIES) {
            candidate = convertOnce(text, seed + attempt + 1L);
            attempt++;
        }
        // If the last retry is still blocked, return it anyway.
        return candidate;
    }

    private static String convertOnce(String text, long seed) {
        Random random = new Random(seed);
        List<Sentence> sentences = splitSentences(text);
        StringBuilder out = new StringBuilder();
        int totalUsed = 0;
        int sentenceCount = 0;
        for (int index = 0; index < sentences.size() && sentenceCount < MAX_SENTENCES && totalUsed < MAX_TOTAL_SYLLABLES; index++) {
            Sentence sentence = sentences.get(index);
            int originalSyllables = estimateSyllables(sentence.body());
            // For example, 5 source syllables give ceil(9.0)=9. 3 syllables give ceil(5.4)=6,
            // which is raised to 8. 40 syllables give 72, which is clamped to 56.
            int targetSyllables = (int) Math.ceil(originalSyllables * SYLLABLE_MULTIPLIER);
            targetSyllables = Math.max(MIN_SYLLABLES_PER_SENTENCE, targetSyllables);
            targetSyllables = Math.clamp(targetSyllables, MIN_SYLLABLES_PER_SENTENCE, MAX_SYLLABLES_PER_SENTENCE);
            // The running total is capped at 140. After two 56-syllable sentences, a third
            // sentence gets only 28.
            targetSyllables = Math.min(targetSyllables, MAX_TOTAL_SYLLABLES - totalUsed);
            if (targetSyllables <= 0) {
                break;
            }

            if (!out.isEmpty()) {
                out.append(INTER_SENTENCE_PAUSE);
            }
            // The terminal comes from the final source sentence. If MAX_SENTENCES or the syllable
            // cap stops the loop early, the output ends with no punctuation.
            boolean isLast = index == sentences.size() - 1;
            out.append(capitalize(generatePhrase(random, targetSyllables)));
            if (isLast) {
                out.append(sentence.terminal());
            }

            totalUsed += targetSyllables;
            sentenceCount++;
        }

        return out.toString();
    }

    private static List<Sentence> splitSentences(String text) {
        List<Sentence> sentences = new ArrayList<>();
        // Each chunk needs at least one non-punctuation character, so punctuation at the very
        // start of the text is dropped.
        Matcher matcher = SENTENCE_CHUNK.matcher(text.trim());
        while (matcher.find()) {
            String chunk = matcher.group().trim();
            if (chunk.isEmpty()) {
                continue;
            }
            int end = chunk.length();
            while (end > 0 && ".!?".indexOf(chunk.charAt(end - 1)) >= 0) {
                end--;
            }
            String body = chunk.substring(0, end).trim();
            // Only the first mark of a trailing run is kept: "Really?!" gives body "Really" and
            // terminal "?".
            String terminal = end < chunk.length() ? String.valueOf(chunk.charAt(end)) : "";
            // A chunk of spaces plus "." is kept with an empty body. It still estimates 1 syllable
            // and so produces 8.
            if (!body.isEmpty() || !terminal.isEmpty()) {
                sentences.add(new Sentence(body, terminal));
            }
        }
        return sentences;
    }

    /** Approximate English syllable count by counting vowel groups per word. */
    static int estimateSyllables(String sentenceBody) {
        int total = 0;
        // Splitting leaves an empty first element when the text starts with a delimiter, and that
        // element is skipped.
        for (String word : WORD_SPLIT.split(sentenceBody)) {
            if (word.isEmpty()) {
                continue;
            }
            Matcher vowelGroups = VOWEL_GROUP.matcher(word);
            int count = 0;
            while (vowelGroups.find()) {
                count++;
            }
            // "y" counts as a vowel. Each word counts at least 1 syllable: "Hello there" gives 2 +
            // 2 = 4.
            total += Math.max(1, count);
        }
        return Math.max(1, total);
    }

    private static String generatePhrase(Random random, int targetSyllables) {
        StringBuilder phrase = new StringBuilder();
        int remaining = targetSyllables;
        char lastVowel = '\0';
        char lastConsonant = '\0';

        // Split the syllable budget into words of one to four syllables.
        while (remaining > 0) {
            // Capping at the remaining budget makes the phrase hit targetSyllables exactly.
            int wordSyllables = Math.min(remaining, pickWordLength(random));
            if (!phrase.isEmpty()) {
                phrase.append(' ');
            }
            for (int i = 0; i < wordSyllables; i++) {
                // The last consonant and vowel carry across word boundaries, so the next word's
                // first syllable also avoids repeating them.
                SyllableResult syllable = generateSyllable(random, lastConsonant, lastVowel);
                phrase.append(syllable.text());
                lastConsonant = syllable.lastConsonant();
                lastVowel = syllable.lastVowel();
            }
            remaining -= wordSyllables;
        }

        return phrase.toString();
    }

    private static int pickWordLength(Random random) {
        // Weight short words so the result reads like Animal Crossing
        // utterances rather than English prose.
        double roll = random.nextDouble();
        // Word lengths 1, 2, 3 and 4 come out 15%, 35%, 35% and 15% of the time.
        if (roll < 0.15) {
            return 1;
        }
        if (roll < 0.50) {
            return 2;
        }
        if (roll < 0.85) {
            return 3;
        }
        return 4;
    }

    private record SyllableResult(String text, char lastConsonant, char lastVowel) {
    }

    private static SyllableResult generateSyllable(Random random, char previousConsonant, char previousVowel) {
        double roll = random.nextDouble();
        // A single roll decides the shape. Below 0.10 gives a vowel alone, 0.10 to 0.45 gives
        // consonant-vowel-consonant, and otherwise consonant-vowel. A vowel-only syllable never
        // gets a coda.
        boolean vowelOnly = roll < VOWEL_ONLY_CHANCE;
        boolean withCoda = !vowelOnly && roll < (VOWEL_ONLY_CHANCE + CVC_CHANCE);

        StringBuilder syllable = new StringBuilder();
        // A vowel-only syllable passes the previous onset through, so the next onset still avoids
        // it. Codas are not tracked.
        char consonant = previousConsonant;
        if (!vowelOnly) {
            consonant = pickDifferent(random, ONSET_CONSONANTS, previousConsonant);
            syllable.append(consonant);
        }
        char vowel = pickDifferent(random, VOWELS, previousVowel);
        syllable.append(vowel);
        if (withCoda) {
            syllable.append(CODA_CONSONANTS[random.nextInt(CODA_CONSONANTS.length)]);
        }
        return new SyllableResult(syllable.toString(), consonant, vowel);
    }

    private static char pickDifferent(Random random, char[] options, char previous) {
        char choice = options[random.nextInt(options.length)];
        // The reroll can still return the previous value, with odds of 1 in the number of options.
        // The initial '\0' never matches any option.
        if (choice == previous && options.length > 1) {
            // One additional roll only; this remains deterministic but makes
            // repeated sounds less likely without rejection looping.
            choice = options[random.nextInt(options.length)];
        }
        return choice;
    }

    private static boolean containsBlockedSubstring(String phrase) {
        // Lowercasing makes the check ignore the capital at each sentence start. No blocked entry
        // contains a space, so matches cannot cross word or sentence gaps.
        String lower = phrase.toLowerCase(Locale.ROOT);
        for (String blocked : BLOCKED_SUBSTRINGS) {
            if (lower.contains(blocked)) {
                return true;
            }
        }
        return false;
    }

    private static String capitalize(String value) {
        if (value.isEmpty()) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Returns whether the output is non-null and uses only the allowed
     * characters.
     */
    public static boolean isValidOutput(String output) {
        // The empty string passes. Output from convert always uses only letters, spaces, ", " and
        // .!? marks.
        return output != null && ALLOWED_OUTPUT_CHARACTERS.matcher(output).matches();
    }

    private record Sentence(String body, String terminal) {
    }
}
