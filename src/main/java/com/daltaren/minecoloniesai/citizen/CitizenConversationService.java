/*
 * Runs a whole citizen-to-citizen exchange in one blocking call on the calling thread. It derives
 * the topic and relationship change, asks the dialogue generator for both lines, and then applies
 * the same relationship events, conversation turns and memory writes as the asynchronous service,
 * in the same order. Unlike that service it throws on a self-conversation instead of returning a
 * failed future, and it makes no staleness check.
 */
package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.daltaren.minecoloniesai.ai.AIDrivenCitizenDialogueGenerator;

import net.minecraft.server.level.ServerLevel;

/**
 * Synchronous conversation between two citizens.
 */
public final class CitizenConversationService {
    /**
     * Same topic list and order as the asynchronous service, so both services pick the same topic
     * for a pair at a given time.
     */
    private static final String[] TOPICS = {"work", "colony life", "a shared interest", "the weather", "recent plans"};
    private static final AIDrivenCitizenDialogueGenerator DIALOGUE_GENERATOR =
            new AIDrivenCitizenDialogueGenerator();

    private CitizenConversationService() {
    }

    /**
     * Blocks until the generator returns, so any slow work inside generate stalls the caller for
     * that long.
     */
    public static CitizenConversation haveConversation(
            ServerLevel level, ICitizenData firstData, ICitizenData secondData) {
        CitizenIdentity firstIdentity = CitizenIdentity.from(firstData);
        CitizenIdentity secondIdentity = CitizenIdentity.from(secondData);
        if (firstIdentity.equals(secondIdentity)) {
            throw new IllegalArgumentException("A citizen cannot have a conversation with themself.");
        }
        CitizenProfile firstProfile = CitizenIntegration.profile(level, firstData);
        CitizenProfile secondProfile = CitizenIntegration.profile(level, secondData);
        long gameTime = level.getGameTime();
        String topic = topicFor(firstIdentity, secondIdentity, gameTime);
        int relationshipChange = relationshipChange(firstProfile, secondProfile,
                firstIdentity, secondIdentity, gameTime);
        // The generator gets the computed change, so its lines can match the tone that
        // encounterGist records.
        CitizenDialogue dialogue = DIALOGUE_GENERATOR.generate(firstProfile, secondProfile,
                firstData.getName(), secondData.getName(), topic, relationshipChange, gameTime);
        // Both profiles receive the same change, each toward the other's identity.
        CitizenRelationshipEvents.onCitizenConversation(
                firstProfile, secondIdentity, relationshipChange, gameTime);
        CitizenRelationshipEvents.onCitizenConversation(
                secondProfile, firstIdentity, relationshipChange, gameTime);
        firstProfile.recordConversationTurn(
                "I said: " + MemoryText.snippet(dialogue.firstLine()));
        firstProfile.recordConversationTurn(secondData.getName() + " replied: "
                + MemoryText.snippet(dialogue.secondLine()));
        secondProfile.recordConversationTurn(
                "I said: " + MemoryText.snippet(dialogue.secondLine()));
        secondProfile.recordConversationTurn(firstData.getName() + " replied: "
                + MemoryText.snippet(dialogue.firstLine()));
        // The subject "citizen:<id>" ties this memory to the partner, using the same id form as
        // the asynchronous service.
        firstProfile.learn(gameTime, MemoryCategory.EXPERIENCE,
                "citizen:" + secondIdentity.citizenId(),
                encounterGist(secondData.getName(), topic, relationshipChange), 25,
                MemoryConfidence.OBSERVED);
        secondProfile.learn(gameTime, MemoryCategory.EXPERIENCE,
                "citizen:" + firstIdentity.citizenId(),
                encounterGist(firstData.getName(), topic, relationshipChange), 25,
                MemoryConfidence.OBSERVED);
        return new CitizenConversation(firstIdentity, secondIdentity, topic,
                relationshipChange, dialogue, gameTime);
    }

    private static String topicFor(
            CitizenIdentity first, CitizenIdentity second, long gameTime) {
        // Same formula as the asynchronous service: the first hash is weighted by 31, so swapping
        // the citizens can change the topic; floorMod keeps the index non-negative after int
        // overflow.
        int index = Math.floorMod(
                first.serialized().hashCode() * 31
                        + second.serialized().hashCode()
                        + (int) (gameTime / 1_200L),
                TOPICS.length);
        return TOPICS[index];
    }

    private static int relationshipChange(
            CitizenProfile first,
            CitizenProfile second,
            CitizenIdentity firstIdentity,
            CitizenIdentity secondIdentity,
            long gameTime) {
        int socialFit = first.traits().get(PersonalityTrait.EMPATHY)
                + first.traits().get(PersonalityTrait.SOCIABILITY)
                + second.traits().get(PersonalityTrait.EMPATHY)
                + second.traits().get(PersonalityTrait.SOCIABILITY);
        // Yields -2..2; added to the trait sum divided by 100 and clamped to -5..5, e.g. a trait
        // sum of 399 gives 3, plus 2 gives 5.
        int variation = Math.floorMod(
                firstIdentity.serialized().hashCode()
                        + secondIdentity.serialized().hashCode()
                        + (int) (gameTime / 1_200L),
                5) - 2;
        return Math.clamp(socialFit / 100 + variation, -5, 5);
    }

    private static String encounterGist(
            String otherCitizen, String topic, int relationshipChange) {
        // Positive change reads as pleasant, negative as tense, zero as ordinary.
        String tone = relationshipChange > 0
                ? "a pleasant"
                : relationshipChange < 0 ? "a tense" : "an ordinary";
        return "Had " + tone + " chat with " + otherCitizen
                + " about " + topic;
    }
}
