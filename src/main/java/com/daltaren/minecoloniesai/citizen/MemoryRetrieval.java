package com.daltaren.minecoloniesai.citizen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Ranked memory retrieval for one turn. Each memory is scored by how many distinct query words its
 * text shares, whether it is about the subject of the turn, its decayed importance and its age; the
 * best-scoring memories are then taken within a count and character budget. Static over plain data.
 *
 * <p>Words are compared as tokens: lower-cased, split on anything that is not a letter or digit,
 * short words and common function words dropped, and one inflection suffix stripped, so "named"
 * reads as "nam" and "dislikes" as "dislik".</p>
 */
public final class MemoryRetrieval {

    /** One shared query word outweighs everything a memory can score without one. */
    private static final double TOKEN_MATCH_WEIGHT = 100.0;
    private static final double SUBJECT_MATCH_WEIGHT = 50.0;
    private static final double IMPORTANCE_WEIGHT = 0.4;
    private static final double MAX_RECENCY_BONUS = 10.0;
    private static final int MIN_TOKEN_LENGTH = 3;

    private static final Set<String> STOP_WORDS = Set.of(
        "the", "and", "but", "are", "was", "were", "for", "with", "about", "this", "that", "these",
        "those", "you", "your", "she", "her", "his", "him", "they", "them", "their", "our", "what",
        "who", "how", "why", "when", "where", "which", "does", "did", "not", "can", "will", "would",
        "could", "should", "from", "into", "just", "very", "too", "any", "all", "some", "there",
        "here", "then", "than", "also", "its"
    );

    private MemoryRetrieval() {
    }

    /**
     * The memories most relevant to {@code query} and {@code subjectKey}, best first: at most
     * {@code maxCount} of them, whose summed cost (text plus category plus 4) fits in
     * {@code maxChars}. Conversation transcripts are never returned.
     */
    public static List<CitizenMemory> rank(List<CitizenMemory> memories, String query, String subjectKey,
                                           long now, int maxCount, int maxChars) {
        if (memories == null || memories.isEmpty() || maxCount <= 0 || maxChars <= 0) {
            return List.of();
        }
        Set<String> queryRoots = roots(query);
        String subject = subjectKey == null ? "" : subjectKey.trim();
        List<Scored> scored = new ArrayList<>();
        for (CitizenMemory memory : memories) {
            if (memory == null || MemoryText.isConversationTranscript(memory.text())) {
                continue;
            }
            scored.add(new Scored(memory, score(memory, queryRoots, subject, now)));
        }
        // Equal scores keep the newer memory first.
        scored.sort(Comparator.comparingDouble(Scored::score).reversed()
                .thenComparing(Comparator.comparingLong((Scored s) -> s.memory().gameTime()).reversed()));

        List<CitizenMemory> out = new ArrayList<>();
        int total = 0;
        for (Scored s : scored) {
            if (out.size() >= maxCount) {
                break;
            }
            int cost = s.memory().text().length() + s.memory().category().length() + 4;
            // A memory that would overflow the budget is skipped, so a shorter one can still fit.
            if (total + cost > maxChars) {
                continue;
            }
            out.add(s.memory());
            total += cost;
        }
        return List.copyOf(out);
    }

    /**
     * Splits text into lower-cased, suffix-stripped tokens in reading order. Null or blank text
     * gives an empty list.
     */
    public static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return tokens;
        }
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{Nd}]+")) {
            if (word.length() < MIN_TOKEN_LENGTH || STOP_WORDS.contains(word)) {
                continue;
            }
            tokens.add(stem(word));
        }
        return tokens;
    }

    private static double score(CitizenMemory memory, Set<String> queryRoots, String subject, long now) {
        int shared = 0;
        if (!queryRoots.isEmpty()) {
            for (String root : roots(memory.text())) {
                if (queryRoots.contains(root)) {
                    shared++;
                }
            }
        }
        boolean aboutSubject = !subject.isEmpty() && subject.equalsIgnoreCase(memory.subject().trim());
        // Recency halves with every day of age (24000 ticks); a clock behind the memory counts as new.
        double ageDays = Math.max(0L, now - memory.gameTime()) / 24000.0;
        return shared * TOKEN_MATCH_WEIGHT
                + (aboutSubject ? SUBJECT_MATCH_WEIGHT : 0.0)
                + memory.effectiveImportance(now) * IMPORTANCE_WEIGHT
                + MAX_RECENCY_BONUS / Math.pow(2.0, ageDays);
    }

    /** Strips one suffix, longest first, only if at least three letters remain. */
    private static String stem(String word) {
        if (word.endsWith("ies") && word.length() - 3 >= MIN_TOKEN_LENGTH) {
            return word.substring(0, word.length() - 3) + "y";
        }
        for (String suffix : new String[] {"ing", "ed", "es", "s"}) {
            // "ss" is a word ending, not a plural: "glass" stays, "glasses" becomes "glass".
            if (word.endsWith(suffix) && word.length() - suffix.length() >= MIN_TOKEN_LENGTH
                    && !(suffix.equals("s") && word.endsWith("ss"))) {
                return word.substring(0, word.length() - suffix.length());
            }
        }
        return word;
    }

    /**
     * Distinct tokens with a final "e" dropped, so a base form meets its stripped forms in ranking:
     * "like" and "likes" both read as "lik", "name" and "named" as "nam".
     */
    private static Set<String> roots(String text) {
        Set<String> roots = new HashSet<>();
        for (String token : tokenize(text)) {
            roots.add(token.length() > MIN_TOKEN_LENGTH && token.endsWith("e")
                    ? token.substring(0, token.length() - 1) : token);
        }
        return roots;
    }

    private record Scored(CitizenMemory memory, double score) {
    }
}
