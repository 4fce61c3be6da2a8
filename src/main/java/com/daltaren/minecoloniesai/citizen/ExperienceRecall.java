package com.daltaren.minecoloniesai.citizen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Episodic recall: selects the memories a citizen most needs to consciously revisit before a turn or
 * behavior decision.
 *
 * <p>Selection merges query-ranked fragments (so "who is my spouse?" can retrieve an old memory even
 * if it falls out of a recency-only top-K) with a bounded recent-episodic tail that skips conversation
 * transcripts. Static over plain data.</p>
 */
public final class ExperienceRecall {

    public static final int DEFAULT_MAX_MEMORIES = 8;
    public static final int DEFAULT_MAX_CHARS = 900;

    private ExperienceRecall() {
    }

    /**
     * Chooses up to {@code maxCount} memories (and at most {@code maxChars} rendered characters) for
     * conscious recall, newest of the episodic tail plus query/subject-indexed durable fragments,
     * returned newest first.
     */
    public static List<CitizenMemory> select(List<CitizenMemory> all, String situationQuery,
                                             String selfSubject, long nowGameTime, int maxCount, int maxChars) {
        // A non-positive count or character budget returns an empty list rather than failing.
        if (all == null || all.isEmpty() || maxCount <= 0 || maxChars <= 0) {
            return List.of();
        }
        List<CitizenMemory> out = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        int total = 0;

        // Ranked fragments come first, so query-relevant memories claim the budget before the
        // recency tail does.
        for (CitizenMemory m : MemoryRetrieval.rank(all, situationQuery, selfSubject, nowGameTime, maxCount, maxChars)) {
            if (out.size() >= maxCount) {
                break;
            }
            int cost = cost(m);
            if (total + cost > maxChars) {
                // An entry that would overflow the budget is skipped rather than ending the loop,
                // so a shorter later entry can still fit.
                continue;
            }
            if (seen.add(m.id())) {
                out.add(m);
                total += cost;
            }
        }

        // Walks backward from the last element until the count is reached, skipping conversation
        // transcripts and ids already taken.
        for (int i = all.size() - 1; i >= 0 && out.size() < maxCount; i--) {
            CitizenMemory m = all.get(i);
            if (m == null || seen.contains(m.id()) || MemoryText.isConversationTranscript(m.text())) {
                continue;
            }
            int cost = cost(m);
            if (total + cost > maxChars) {
                continue;
            }
            seen.add(m.id());
            out.add(m);
            total += cost;
        }

        out.sort(Comparator.comparingLong(CitizenMemory::gameTime).reversed());
        // The final order is by gameTime descending, whichever pass picked the memory; the
        // returned list is unmodifiable.
        return List.copyOf(out);
    }

    private static int cost(CitizenMemory m) {
        // Cost is the text length plus the category length plus 4, e.g. a 50-character text in an
        // 8-character category costs 62.
        return m.text().length() + m.category().length() + 4;
    }
}
