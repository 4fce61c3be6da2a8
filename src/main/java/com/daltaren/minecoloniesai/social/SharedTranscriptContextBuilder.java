/*
 * Builds the AI prompt context for one citizen speaking to another in a shared conversation. A
 * chain of `build` overloads each passes null for one more optional input, down to the full
 * overload. The full overload copies the speaker's details, the addressee's details, the
 * transcript and the colony social signals into a `CitizenAIContext` builder.
 * `describePersonality` reduces the addressee's traits to at most three adjectives. Null
 * transcript, social data, force values and memories are replaced with empty or neutral defaults
 * before they reach the builder.
 */
package com.daltaren.minecoloniesai.social;

import com.daltaren.minecoloniesai.ai.CitizenAIContext;
import com.daltaren.minecoloniesai.ai.UnifiedCitizenContext;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.ForceValue;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;
import com.daltaren.minecoloniesai.location.GroundedLocations;
import com.daltaren.minecoloniesai.reality.SpeakerRealityProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SharedTranscriptContextBuilder {
    public static final int MAX_SHARED_HISTORY_LINES = 10;

    private SharedTranscriptContextBuilder() {
    }

    /**
     * Everything about the speaking citizen. `forceValues` and `memories` may be null because
     * `build` substitutes empty lists. The other fields are passed through unchanged.
     */
    public record Speaker(CitizenIdentity identity, String name, String colonyName, String job,
                          Map<PersonalityTrait, Integer> personality, List<ForceValue> forceValues,
                          List<CitizenMemory> memories, int relationshipWithAddressee, String emotionalState) {
    }

    /**
     * Only the addressee's personality is transformed; the other fields go to the prompt as given.
     */
    public record Addressee(String name, String job, Map<PersonalityTrait, Integer> personality, String familyRelation) {
    }

    /**
     * The soft social signals a conversation can surface: the addressee's reputation, the colony mood,
     * and any word of mouth. All optional - neutral defaults keep the prompt lean.
     */
    public record ColonySocial(int reputationOfAddressee, String colonyMood, List<String> gossipSnippets) {
        /**
         * A null mood becomes "" and a null snippet list becomes empty. Null snippets are dropped.
         * `Stream.toList` yields an unmodifiable list, so later edits to the caller's list do not
         * reach this record.
         */
        public ColonySocial {
            colonyMood = colonyMood == null ? "" : colonyMood;
            gossipSnippets = gossipSnippets == null ? List.of() : gossipSnippets.stream()
                    .filter(Objects::nonNull)
                    .toList();
        }

        /**
         * Neutral reputation (0), no mood and no gossip. `build` uses this when the caller passes
         * no social data.
         */
        public static ColonySocial none() {
            return new ColonySocial(ReputationIndex.NEUTRAL, "", List.of());
        }
    }

    /**
     * Shortest overload. Each longer overload adds one optional argument, and every omitted one
     * arrives at the full overload as null.
     */
    public static CitizenAIContext build(Speaker speaker, Addressee addressee, List<String> sharedTranscriptLines,
                                         String currentPrompt, String sceneDescription, long gameTime) {
        return build(speaker, addressee, sharedTranscriptLines, currentPrompt, sceneDescription, gameTime, null);
    }

    public static CitizenAIContext build(Speaker speaker, Addressee addressee, List<String> sharedTranscriptLines,
                                         String currentPrompt, String sceneDescription, long gameTime,
                                         UnifiedCitizenContext unified) {
        return build(speaker, addressee, sharedTranscriptLines, currentPrompt, sceneDescription, gameTime, unified, null);
    }

    public static CitizenAIContext build(Speaker speaker, Addressee addressee, List<String> sharedTranscriptLines,
                                         String currentPrompt, String sceneDescription, long gameTime,
                                         UnifiedCitizenContext unified,
                                         ColonySocial colonySocial) {
        return build(speaker, addressee, sharedTranscriptLines, currentPrompt, sceneDescription, gameTime,
                unified, colonySocial, null);
    }

    public static CitizenAIContext build(Speaker speaker, Addressee addressee, List<String> sharedTranscriptLines,
                                         String currentPrompt, String sceneDescription, long gameTime,
                                         UnifiedCitizenContext unified,
                                         ColonySocial colonySocial,
                                         GroundedLocations groundedLocations) {
        return build(speaker, addressee, sharedTranscriptLines, currentPrompt, sceneDescription, gameTime,
                unified, colonySocial, groundedLocations, null);
    }

    /**
     * Full build including the speaker's {@link SpeakerRealityProfile}; the shorter overloads pass null
     * for every argument they omit.
     */
    public static CitizenAIContext build(Speaker speaker, Addressee addressee, List<String> sharedTranscriptLines,
                                         String currentPrompt, String sceneDescription, long gameTime,
                                         UnifiedCitizenContext unified,
                                         ColonySocial colonySocial,
                                         GroundedLocations groundedLocations,
                                         SpeakerRealityProfile realityProfile) {
        // Copying detaches the history from the caller's list. `List.copyOf` throws
        // NullPointerException on a null element, so every transcript line must be non-null.
        List<String> history = sharedTranscriptLines == null ? List.of() : List.copyOf(sharedTranscriptLines);
        // Null social data falls back to neutral defaults, so the three social setters below never
        // receive a null record.
        ColonySocial social = colonySocial == null ? ColonySocial.none() : colonySocial;
        // `speaker` and `addressee` are dereferenced directly and must be non-null. Apart from the
        // two list fields guarded here, their values pass through as-is, including nulls.
        return CitizenAIContext.builder(speaker.identity())
                .citizenName(speaker.name())
                .colonyName(speaker.colonyName())
                .job(speaker.job())
                .personality(speaker.personality())
                .forceValues(speaker.forceValues() == null ? List.of() : speaker.forceValues())
                .memories(speaker.memories() == null ? List.of() : speaker.memories())
                .addresseeName(addressee.name())
                .addresseeJob(addressee.job())
                .addresseePersonalitySummary(describePersonality(addressee.personality()))
                .addresseeFamilyRelation(addressee.familyRelation())
                .relationshipWithAddressee(speaker.relationshipWithAddressee())
                .sceneDescription(sceneDescription)
                .emotionalState(speaker.emotionalState())
                .conversationHistory(history)
                .currentMessage(currentPrompt)
                .gameTime(gameTime)
                .unifiedContext(unified)
                .reputationOfAddressee(social.reputationOfAddressee())
                .colonyMood(social.colonyMood())
                .gossipSnippets(social.gossipSnippets())
                .groundedLocations(groundedLocations)
                .speakerRealityProfile(realityProfile)
                .build();
    }

    /** A short adjectival read of the addressee's strongest traits, for the speaker's prompt. */
    public static String describePersonality(Map<PersonalityTrait, Integer> personality) {
        // No traits means no description, and the prompt gets an empty summary.
        if (personality == null || personality.isEmpty()) {
            return "";
        }
        // The record keeps the magnitude for ranking and the signed value for choosing between the
        // high and low adjective.
        record Scored(PersonalityTrait trait, int magnitude, int value) { }
        List<Scored> scored = new ArrayList<>();
        // Walking every enum constant treats absent traits as 0. Values within 24 of neutral are
        // skipped: -30 is kept, 20 is dropped.
        for (PersonalityTrait trait : PersonalityTrait.values()) {
            int v = personality.getOrDefault(trait, 0);
            if (Math.abs(v) >= 25) {
                scored.add(new Scored(trait, Math.abs(v), v));
            }
        }
        // Strongest first. Equal magnitudes fall back to enum declaration order, so the same map
        // always gives the same wording.
        scored.sort((x, y) -> {
            int byMagnitude = Integer.compare(y.magnitude(), x.magnitude());
            return byMagnitude != 0 ? byMagnitude : Integer.compare(x.trait().ordinal(), y.trait().ordinal());
        });
        List<String> words = new ArrayList<>();
        // At most three adjectives. For example, SOCIABILITY 80, PATIENCE -60, BRAVERY 30 and
        // HUMOR 26 give "outgoing, impatient, bold", and HUMOR is cut.
        for (int i = 0; i < Math.min(3, scored.size()); i++) {
            // Only values of magnitude 25 or more reach this line, so the sign alone chooses the
            // adjective.
            words.add(adjective(scored.get(i).trait(), scored.get(i).value() >= 0));
        }
        return String.join(", ", words);
    }

    /**
     * A switch expression over an enum with no default must cover every constant. Adding a
     * `PersonalityTrait` therefore needs a new case here before the code compiles.
     */
    private static String adjective(PersonalityTrait trait, boolean high) {
        return switch (trait) {
            case SOCIABILITY -> high ? "outgoing" : "reserved";
            case EMPATHY -> high ? "warm" : "detached";
            case CURIOSITY -> high ? "inquisitive" : "incurious";
            case DILIGENCE -> high ? "hard-working" : "easygoing";
            case BRAVERY -> high ? "bold" : "cautious";
            case AGGRESSION -> high ? "blunt" : "mild";
            case HUMOR -> high ? "playful" : "serious";
            case PATIENCE -> high ? "patient" : "impatient";
            case FLIRTATIOUSNESS -> high ? "flirtatious" : "proper";
        };
    }
}
