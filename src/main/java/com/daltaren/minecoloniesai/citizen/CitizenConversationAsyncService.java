/*
 * Runs one exchange between two citizens as a chain of futures. The first citizen's AI line is
 * requested, its text is folded into the second citizen's prompt, and the second reply is
 * requested under the same request key and generation. Each step that reads or writes profiles
 * after an AI call is handed back to the server through onServer, and each such hop first checks
 * that the generation is still current, aborting the chain if not. The last hop picks AI or
 * fallback lines, then updates relationships, conversation histories and memories for both
 * citizens before yielding a CitizenConversation.
 */
package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.daltaren.minecoloniesai.ai.CitizenAIContext;
import com.daltaren.minecoloniesai.ai.CitizenAIRequestTracker;
import com.daltaren.minecoloniesai.ai.CitizenAIResponse;
import com.daltaren.minecoloniesai.ai.CitizenAIService;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;

/**
 * AI-driven conversation runner that never blocks the server thread.
 *
 * <p>The conversation is two sequential AI calls: A speaks, B replies to what
 * A actually said, then the pair's relationships and histories are updated on
 * the server thread. Each step uses the same per-pair stream, so a newer
 * conversation between the two of them cancels the older one.</p>
 */
public final class CitizenConversationAsyncService {
    /**
     * Stream name placed in every conversation request key, alongside the pair's UUID and identity
     * string.
     */
    private static final String STREAM = "citizen-conversation";
    /**
     * Used only when at least one AI response is empty, so the exchange still ends with two lines.
     */
    private static final MemoryAwareCitizenDialogueGenerator FALLBACK =
            new MemoryAwareCitizenDialogueGenerator();

    private CitizenConversationAsyncService() {
    }

    public static CompletableFuture<CitizenConversation> haveConversationAsync(
            ServerLevel level,
            ICitizenData firstData,
            ICitizenData secondData) {
        // Bad input is reported through a failed future rather than a thrown exception, so callers
        // handle every failure in one place.
        if (level == null || firstData == null || secondData == null) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("level and citizens are required"));
        }
        CitizenIdentity firstIdentity = CitizenIdentity.from(firstData);
        CitizenIdentity secondIdentity = CitizenIdentity.from(secondData);
        if (firstIdentity.equals(secondIdentity)) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("A citizen cannot have a conversation with themself."));
        }
        CitizenProfile firstProfile = CitizenIntegration.profile(level, firstData);
        CitizenProfile secondProfile = CitizenIntegration.profile(level, secondData);
        // Topic and relationship change are fixed once, from the game time at the call, so the
        // prompts, the fallback lines, the relationship events and the memory gist all agree even
        // though later stages run ticks afterwards.
        long gameTime = level.getGameTime();
        String topic = topicFor(firstIdentity, secondIdentity, gameTime);
        int relationshipChange = relationshipChange(
                firstProfile, secondProfile, firstIdentity, secondIdentity, gameTime);

        CitizenAIContext firstContext = context(
                firstProfile, secondProfile, secondData.getName(), topic, gameTime);
        // The string keeps argument order, so (A, B) and (B, A) give different strings;
        // nameUUIDFromBytes hashes it into a name-based UUID, so the same ordered pair always maps
        // to the same stream id.
        String pairIdentity =
                firstIdentity.serialized() + "|" + secondIdentity.serialized();
        UUID pairStreamId = UUID.nameUUIDFromBytes(
                pairIdentity.getBytes(StandardCharsets.UTF_8));
        CitizenAIRequestTracker.Key key =
                new CitizenAIRequestTracker.Key(STREAM, pairStreamId, pairIdentity);
        // The returned generation is what isCurrentRequest compares against later to tell whether
        // a newer request on this key has begun.
        long generation = CitizenAIService.beginRequest(key);
        return CitizenAIService.generateResponseAsync(key, firstContext, generation)
                .thenCompose(firstResponse -> {
                    // Without a first line the second citizen gets the bare topic; with one, the
                    // prompt quotes that line, e.g. "Conversation topic: work", then "<name> just
                    // said: "…"", then the instruction to respond.
                    String enhancedTopic = topic;
                    if (firstResponse.isPresent()) {
                        enhancedTopic = "Conversation topic: " + topic + "\n"
                                + firstData.getName() + " just said: \""
                                + firstResponse.get().text() + "\"\n"
                                + "Respond naturally to what they just said.";
                    }
                    // Copied to an effectively final local because the lambda below cannot capture
                    // the reassigned enhancedTopic.
                    String secondTopic = enhancedTopic;
                    return onServer(level, () -> {
                                // Checked on the server thread before the second prompt is built,
                                // so a superseded exchange makes no second AI call; the exception
                                // fails every later stage.
                                if (!CitizenAIService.isCurrentRequest(key, generation)) {
                                    throw new StaleConversationException();
                                }
                                return context(
                                        secondProfile, firstProfile, firstData.getName(),
                                        secondTopic, gameTime);
                            })
                            .thenCompose(secondContext ->
                                    CitizenAIService
                                            .generateResponseAsync(key, secondContext, generation)
                                            .thenApply(secondResponse -> new Generated(
                                                    firstResponse, secondResponse)));
                })
                .thenCompose(generated -> onServer(level, () -> {
                    // Checked again after the second reply, since a newer conversation may have
                    // begun meanwhile; throwing here skips every profile update below.
                    if (!CitizenAIService.isCurrentRequest(key, generation)) {
                        throw new StaleConversationException();
                    }
                    // AI lines are used only as a pair: if either response is empty, both lines
                    // come from the fallback generator, which gets the original topic rather than
                    // the enhanced prompt.
                    CitizenDialogue dialogue = generated.first().isPresent()
                            && generated.second().isPresent()
                            ? new CitizenDialogue(
                                    generated.first().get().text(),
                                    generated.second().get().text())
                            : FALLBACK.generate(firstProfile, secondProfile,
                                    firstData.getName(), secondData.getName(),
                                    topic, relationshipChange, gameTime);
                    // Both profiles are updated with the same change value, each toward the
                    // other's identity.
                    CitizenRelationshipEvents.onCitizenConversation(firstProfile, secondIdentity,
                            relationshipChange, gameTime);
                    CitizenRelationshipEvents.onCitizenConversation(secondProfile, firstIdentity,
                            relationshipChange, gameTime);
                    firstProfile.recordConversationTurn("I said: "
                            + MemoryText.snippet(dialogue.firstLine()));
                    firstProfile.recordConversationTurn(secondData.getName() + " replied: "
                            + MemoryText.snippet(dialogue.secondLine()));
                    secondProfile.recordConversationTurn("I said: "
                            + MemoryText.snippet(dialogue.secondLine()));
                    secondProfile.recordConversationTurn(firstData.getName() + " replied: "
                            + MemoryText.snippet(dialogue.firstLine()));
                    // The subject "citizen:<id>" is the same form context() passes to
                    // relevantMemories, so this gist can be selected for a later prompt about the
                    // same partner.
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
                }));
    }

    /**
     * Builds one speaker's prompt from the speaker's own profile, the relationship the speaker
     * holds toward the other, its conversation history, and memories filtered by the topic and by
     * the other citizen's "citizen:<id>" subject.
     */
    private static CitizenAIContext context(
            CitizenProfile speaker, CitizenProfile other, String otherName,
            String topic, long gameTime) {
        String subject = "citizen:" + other.identity().citizenId();
        return CitizenAIContext.builder(speaker.identity())
                .citizenName(speaker.lastKnownName())
                .colonyName(speaker.colonyName())
                .job(speaker.lastKnownJob())
                .forceValues(speaker.forceValues())
                .personality(speaker.traits())
                .memories(speaker.relevantMemories(topic, subject, gameTime, 6, 700))
                .addresseeName(otherName)
                .relationshipWithAddressee(
                        speaker.relationshipWith(other.identity()))
                .conversationHistory(speaker.conversationHistory())
                .currentMessage(topic)
                .gameTime(gameTime)
                .build();
    }

    /**
     * floorMod keeps the index in 0..4 even when the hash sum overflows to a negative int;
     * gameTime / 1200 steps once every 1200 ticks, so a pair keeps one topic within that window.
     * E.g. hashes 3 and 5 at tick 2400 give 3*31 + 5 + 2 = 100, index 0, "work".
     */
    private static String topicFor(
            CitizenIdentity first, CitizenIdentity second, long gameTime) {
        String[] topics = {"work", "colony life", "a shared interest", "the weather", "recent plans"};
        int index = Math.floorMod(
                first.serialized().hashCode() * 31 + second.serialized().hashCode()
                        + (int) (gameTime / 1_200L),
                topics.length);
        return topics[index];
    }

    /**
     * Four trait values are summed and divided by 100 with integer division, then a variation in
     * -2..2 from the pair hash and the 1200-tick window is added and the result clamped to -5..5.
     * E.g. traits 50, 60, 40, 70 sum to 220, giving 2; a floorMod of 0 gives variation -2, so the
     * change is 0. The variation hash has no *31 factor, so it does not depend on argument order.
     */
    private static int relationshipChange(
            CitizenProfile first, CitizenProfile second,
            CitizenIdentity firstIdentity, CitizenIdentity secondIdentity,
            long gameTime) {
        int socialFit = first.traits().get(PersonalityTrait.EMPATHY)
                + first.traits().get(PersonalityTrait.SOCIABILITY)
                + second.traits().get(PersonalityTrait.EMPATHY)
                + second.traits().get(PersonalityTrait.SOCIABILITY);
        int variation = Math.floorMod(
                firstIdentity.serialized().hashCode() + secondIdentity.serialized().hashCode()
                        + (int) (gameTime / 1_200L),
                5) - 2;
        return Math.clamp(socialFit / 100 + variation, -5, 5);
    }

    private static String encounterGist(String other, String topic, int delta) {
        // Only the sign of the change picks the wording; its size is not reflected.
        String tone = delta > 0 ? "a pleasant" : delta < 0 ? "a tense" : "an ordinary";
        return "Had " + tone + " chat with " + other + " about " + topic;
    }

    /**
     * Hands work to the server's executor and completes the returned future from that thread;
     * anything work throws, including StaleConversationException, becomes an exceptional
     * completion instead of escaping into the server task.
     */
    private static <T> CompletableFuture<T> onServer(ServerLevel level, Supplier<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        level.getServer().execute(() -> {
            try {
                result.complete(work.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    /**
     * Carries both optional AI responses from the reply stage into the final server stage.
     */
    private record Generated(
            Optional<CitizenAIResponse> first,
            Optional<CitizenAIResponse> second) {
    }

    /**
     * Thrown only to abort a superseded chain; it has no message and reaches callers as the cause
     * of the returned future's failure.
     */
    private static final class StaleConversationException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
