/*
 * Builds a two-line exchange between citizens by asking the AI service for each speaker's line in
 * turn, with the second prompt quoting the first reply so the answer follows on from it. Each
 * prompt context comes from buildContext, which draws on the speaker's own profile: memories
 * relevant to the topic and to the other citizen, relationship, and conversation history. If
 * either AI call yields nothing, the whole exchange is taken from the memory-aware generator
 * instead.
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.citizen.CitizenDialogue;
import com.daltaren.minecoloniesai.citizen.CitizenDialogueGenerator;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.MemoryAwareCitizenDialogueGenerator;

import java.util.List;
import java.util.Optional;

public final class AIDrivenCitizenDialogueGenerator implements CitizenDialogueGenerator {
    /**
     * Only consulted when an AI reply is missing; relationshipChange is otherwise unused and
     * matters only on this path.
     */
    private final MemoryAwareCitizenDialogueGenerator fallback = new MemoryAwareCitizenDialogueGenerator();
    /**
     * Count limit and budget passed to CitizenProfile.relevantMemories; the context builder would
     * also keep at most its own 32 memories.
     */
    private static final int RELEVANT_MEMORY_LIMIT = 6;
    private static final int RELEVANT_MEMORY_BUDGET = 700;

    @Override
    public CitizenDialogue generate(
            CitizenProfile first,
            CitizenProfile second,
            String firstName,
            String secondName,
            String topic,
            int relationshipChange,
            long gameTime
    ) {
        Optional<CitizenAIResponse> firstResponse = CitizenAIService.generateResponse(buildContext(first, second, secondName, topic, gameTime));
        String enhancedTopic = topic;
        // Without a first reply the second speaker is prompted with the bare topic.
        if (firstResponse.isPresent()) {
            enhancedTopic = String.format(
                    "Conversation topic: %s%n%s just said: \"%s\"%nRespond naturally to what they just said. Continue the conversation from their statement. Do not simply repeat or agree with them unless that genuinely fits your personality.",
                    topic, firstName, firstResponse.get().text()
            );
        }
        Optional<CitizenAIResponse> secondResponse = CitizenAIService.generateResponse(buildContext(second, first, firstName, enhancedTopic, gameTime));
        // Both lines must come from the AI; a single AI line is never paired with a fallback line.
        if (firstResponse.isPresent() && secondResponse.isPresent()) {
            return new CitizenDialogue(firstResponse.get().text(), secondResponse.get().text());
        }
        return fallback.generate(first, second, firstName, secondName, topic, relationshipChange, gameTime);
    }

    private CitizenAIContext buildContext(CitizenProfile speaker, CitizenProfile other, String otherName, String topic, long gameTime) {
        // Subject key in the form citizen:<id>, the same shape CitizenAIContext.playerSubject uses
        // for players.
        String addresseeSubject = "citizen:" + other.identity().citizenId();
        List<CitizenMemory> memories = speaker.relevantMemories(
                topic,
                addresseeSubject,
                gameTime,
                RELEVANT_MEMORY_LIMIT,
                RELEVANT_MEMORY_BUDGET
        );
        return CitizenAIContext.builder(speaker.identity())
                .citizenName(speaker.lastKnownName())
                .colonyName(speaker.colonyName())
                .job(speaker.lastKnownJob())
                .forceValues(speaker.forceValues())
                .personality(speaker.traits())
                .memories(memories)
                .addresseeName(otherName)
                .relationshipWithAddressee(speaker.relationshipWith(other.identity()))
                .conversationHistory(speaker.conversationHistory())
                .currentMessage(topic)
                .gameTime(gameTime)
                .build();
    }
}
