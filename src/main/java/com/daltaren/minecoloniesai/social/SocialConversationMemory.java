/*
 * Turns a finished citizen-to-citizen chat into lasting effects on one participant.
 * `relationshipDelta` derives a small affinity change from both sides' traits, and
 * `topicFromTranscript` picks a coarse topic from the chat lines. `recordOutcome` applies the
 * change through the relationship events, stores an experience memory about the other citizen, and
 * appends a line to the conversation log.
 */
package com.daltaren.minecoloniesai.social;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenRelationshipEvents;
import com.daltaren.minecoloniesai.citizen.MemoryCategory;
import com.daltaren.minecoloniesai.citizen.MemoryConfidence;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SocialConversationMemory {
    /**
     * Importance of the stored chat memory. As an EXPERIENCE memory it is not in
     * GossipPropagation's gossip categories, so it never travels as gossip.
     */
    public static final int GIST_IMPORTANCE = 25;
    /**
     * Keywords are tested in array order and the first hit wins. A transcript mentioning both
     * "food" and "tavern" yields "the tavern". Matching is by substring, so "build" also matches
     * "building" and "mine" matches "mined".
     */
    private static final String[] TOPIC_KEYWORDS = {
            "tavern", "raid", "harvest", "build", "mine", "forge", "guard", "food", "weather", "family",
            "child", "work", "rest", "market", "trade", "book", "song"
    };

    private SocialConversationMemory() {
    }

    public static void recordOutcome(CitizenProfile self,
                                     CitizenIdentity other,
                                     String otherName,
                                     String topic,
                                     int relationshipDelta,
                                     long gameTime) {
        // With either side missing, nothing is recorded: no relationship change, no memory and no
        // log line.
        if (self == null || other == null) {
            return;
        }
        String safeOther = otherName == null || otherName.isBlank() ? "another colonist" : otherName;
        String safeTopic = topic == null || topic.isBlank() ? "colony life" : topic;
        CitizenRelationshipEvents.onCitizenConversation(self, other, relationshipDelta, gameTime);
        // The subject key uses the "citizen:" prefix, the same form GossipPropagation treats as a
        // third party.
        self.learn(gameTime, MemoryCategory.EXPERIENCE, "citizen:" + other.citizenId(),
                "Chatted with " + safeOther + " about " + safeTopic, GIST_IMPORTANCE, MemoryConfidence.OBSERVED);
        self.recordConversationTurn("I talked with " + safeOther + " about " + safeTopic + ".");
    }

    public static int relationshipDelta(Map<PersonalityTrait, Integer> selfTraits,
                                        Map<PersonalityTrait, Integer> otherTraits) {
        int fit = trait(selfTraits, PersonalityTrait.EMPATHY)
                + trait(selfTraits, PersonalityTrait.SOCIABILITY)
                + trait(otherTraits, PersonalityTrait.EMPATHY)
                + trait(otherTraits, PersonalityTrait.SOCIABILITY);
        int aggression = trait(selfTraits, PersonalityTrait.AGGRESSION) + trait(otherTraits, PersonalityTrait.AGGRESSION);
        // Integer division truncates toward zero. Empathy and sociability of 50 on both sides give
        // fit 200, so 200/120 is 1. With no aggression the result is +1. At the extremes, fit -400
        // and aggression 200 give -3 - 1 = -4, which the clamp raises to -3.
        int raw = fit / 120 - aggression / 160;
        return Math.clamp(raw, -3, 3);
    }

    public static String topicFromTranscript(List<String> transcriptLines) {
        if (transcriptLines == null || transcriptLines.isEmpty()) {
            return "colony life";
        }
        String haystack = String.join(" ", transcriptLines).toLowerCase(Locale.ROOT);
        for (String keyword : TOPIC_KEYWORDS) {
            if (haystack.contains(keyword)) {
                return "the " + keyword;
            }
        }
        return "colony life";
    }

    /**
     * A null map or absent trait reads as 0. Clamping keeps each term within -100..100, so fit
     * stays in -400..400 and aggression in -200..200.
     */
    private static int trait(Map<PersonalityTrait, Integer> traits, PersonalityTrait trait) {
        return traits == null ? 0 : Math.clamp(traits.getOrDefault(trait, 0), -100, 100);
    }
}
