/*
 * Builds one citizen profile with four memories of different importance, age and subject, and
 * checks recall through it: relevance beats importance, the count and character limits hold, and
 * suffix forms of a word match.
 */
package com.daltaren.minecoloniesai.citizen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Ranking and token rules that a citizen's memory recall rests on. */
class MemoryRetrievalTest {

    private static final String PLAYER = "player:00000000-0000-0000-0000-000000000001";

    private static CitizenProfile profile() {
        CitizenProfile profile = new CitizenProfile(new CitizenIdentity("minecraft:overworld", 1, 7), "Mira", () -> { });
        profile.learn(100, MemoryCategory.IMPORTANT_EVENT, "self", "A zombie raid burned the bakery down", 90, MemoryConfidence.OBSERVED);
        profile.learn(200, MemoryCategory.PREFERENCE, PLAYER, "The player enjoys fresh bread in the morning", 45, MemoryConfidence.STATED);
        profile.learn(300, MemoryCategory.PERSONAL_FACT, PLAYER, "The player's dog is named Rex", 30, MemoryConfidence.STATED);
        profile.learn(400, MemoryCategory.EXPERIENCE, "self", "I went fishing at the lake with Tom", 60, MemoryConfidence.OBSERVED);
        return profile;
    }

    @Test
    void relevantMemoryComesFirstAheadOfMoreImportantOnes() {
        // The query leaves the roots dog, nam and again. The dog memory shares dog and nam, worth
        // 200 points from words alone, and no other memory shares any.
        List<CitizenMemory> recalled = profile().relevantMemories("What was my dog's name again?", PLAYER, 500, 4, 1000);
        assertEquals("The player's dog is named Rex", recalled.get(0).text());
        assertEquals(4, recalled.size());
    }

    @Test
    void countAndCharacterBudgetAreKept() {
        CitizenProfile profile = profile();
        assertEquals(2, profile.relevantMemories("bread", PLAYER, 500, 2, 1000).size());
        // A count of 0 returns nothing before any scoring.
        assertTrue(profile.relevantMemories("bread", PLAYER, 500, 0, 1000).isEmpty());
        // Costs are text + category + 4: bread 58, raid 55, fishing 49, dog 46. With 108 chars the
        // raid (second by importance) no longer fits after the bread, but the fishing trip still does.
        List<String> recalled = profile.relevantMemories("bread", "", 500, 4, 108).stream()
                .map(CitizenMemory::text).toList();
        assertEquals(List.of("The player enjoys fresh bread in the morning", "I went fishing at the lake with Tom"), recalled);
    }

    @Test
    void suffixFormsOfAWordMatch() {
        // glass keeps its s because it ends in ss, glasses loses es to match it, and berries turns
        // ies into y.
        assertEquals(List.of("nam", "dislik", "fish", "glass", "glass", "berry"),
                MemoryRetrieval.tokenize("Named, DISLIKES the fishing glass glasses berries"));
        // lakes becomes lake and then the root lak, which matches lake in the fishing memory along
        // with fish.
        List<CitizenMemory> recalled = profile().relevantMemories("Do you like to fish in lakes?", "", 500, 1, 1000);
        assertEquals("I went fishing at the lake with Tom", recalled.get(0).text());
        // name drops its final e to become nam, the same root that named reaches by losing ed.
        recalled = profile().relevantMemories("What's his name?", "", 500, 1, 1000);
        assertEquals("The player's dog is named Rex", recalled.get(0).text());
    }
}
