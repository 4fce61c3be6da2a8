/*
 * Handles one player message to a MineColonies citizen and returns the chosen intent, reply and
 * relationship change. talk trims and caps the message, sorts it into an intent by ordered keyword
 * rules, and scores a relationship change adjusted by personality traits. It then records the
 * relationship event, emotion and any extracted memories on the shared CitizenProfile. Next it
 * runs any action request: follow, stop following, a parsed coordinate move, or a natural-language
 * intention. That action's result text goes into the AI prompt, and its fallback line is used if
 * the AI gives no reply. Both sides of the exchange are then written to the profile's conversation
 * history.
 */
package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.daltaren.minecoloniesai.action.CitizenAction;
import com.daltaren.minecoloniesai.action.CitizenActionExecutor;
import com.daltaren.minecoloniesai.action.CitizenActionParser;
import com.daltaren.minecoloniesai.action.CitizenActionType;
import com.daltaren.minecoloniesai.action.CitizenFollowAction;
import com.daltaren.minecoloniesai.action.CitizenMoveToAction;
import com.daltaren.minecoloniesai.ai.CitizenAIContext;
import com.daltaren.minecoloniesai.ai.CitizenAIResponse;
import com.daltaren.minecoloniesai.ai.CitizenAIService;
import com.daltaren.minecoloniesai.ai.MemoryExtractionService;
import com.daltaren.minecoloniesai.ai.UnifiedCitizenContext;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFactsCollector;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshotCollector;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;
import com.daltaren.minecoloniesai.intention.ActionableRequestGate;
import com.daltaren.minecoloniesai.intention.CitizenIntentionType;
import com.daltaren.minecoloniesai.intention.IntentionParseResult;
import com.daltaren.minecoloniesai.location.GroundedLocations;
import com.daltaren.minecoloniesai.location.GroundedLocationsCollector;
import com.daltaren.minecoloniesai.mind.DecisionObservation;
import com.daltaren.minecoloniesai.mind.NaturalLanguageIntentionRequest;
import com.daltaren.minecoloniesai.player.PlayerNamePreferenceStore;
import com.daltaren.minecoloniesai.reality.ColonyRealitySnapshot;
import com.daltaren.minecoloniesai.reality.DialogueRealityLog;
import com.daltaren.minecoloniesai.reality.SpeakerRealityProfile;
import com.daltaren.minecoloniesai.social.ColonySocialManager;
import com.daltaren.minecoloniesai.social.SocialConversationManager;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerCitizenConversationService {
    /**
     * Messages longer than this are cut after trimming; a 300-character line keeps only its first
     * 280 characters.
     */
    private static final int MAX_MESSAGE_LENGTH = 280;
    /**
     * The count limit and budget passed to profile.relevantMemories when picking memories for the
     * prompt; that method decides what the budget measures.
     */
    private static final int RELEVANT_MEMORY_LIMIT = 6;
    private static final int RELEVANT_MEMORY_BUDGET = 700;

    private PlayerCitizenConversationService() {
    }

    /**
     * Throws IllegalArgumentException for a blank message before anything is recorded, because
     * normalize runs first.
     */
    public static PlayerCitizenConversation talk(ServerLevel level, ServerPlayer player, ICitizenData citizen, String message) {
        String normalizedMessage = normalize(message);
        CitizenProfile profile = CitizenIntegration.profile(level, citizen);
        SocialConversationManager.notifyPlayerEngaged(profile.identity());
        PlayerConversationIntent intent = interpret(normalizedMessage);
        // Computed once and reused for the relationship event, the emotion event, the mood and the
        // canned reply, so all four agree.
        int change = relationshipChange(normalizedMessage, intent, profile);
        // Without a level every time-based record uses tick 0, which makes the day computed below
        // 0.
        long gameTime = level != null ? level.getGameTime() : 0L;
        // This "player:<uuid>" key ties together relationship, memory, conversation history and
        // reputation entries, and buildContext rebuilds the same string.
        String playerSubject = "player:" + player.getUUID();
        CitizenRelationshipEvents.onPlayerConversation(profile, playerSubject, intent, change, gameTime);
        applyConversationEmotion(profile, intent, change, gameTime);
        // Memories pulled from the message are learned before the reply is generated, stamped with
        // this turn's game time.
        for (ExtractedMemory extracted : ConversationMemoryExtractor.extract(normalizedMessage, playerSubject)) {
            profile.learn(gameTime, extracted.category(), extracted.subject(), extracted.content(),
                    extracted.importance(), extracted.confidence());
        }
        // The action runs before the reply is generated so that its result text can be placed in
        // the prompt and its fallback line can stand in for a missing AI reply.
        ActionOutcome actionOutcome = handleActionRequest(level, player, citizen, profile, normalizedMessage, gameTime);
        // The emotion phrase is rendered after applyConversationEmotion, so this turn's insult or
        // thanks event has already been applied to the profile.
        String mood = conversationMood(CitizenEmotionEvents.renderForPrompt(profile, gameTime), intent, change,
                profile.relationshipWithPlayer(player.getUUID()));
        String response = generateAIResponse(level, citizen, profile, player, normalizedMessage,
                actionOutcome.result(), mood, gameTime)
                .orElseGet(() -> actionOutcome.fallbackResponse().isBlank()
                        ? responseFor(profile, player.getName().getString(), intent, change)
                        : actionOutcome.fallbackResponse());
        // The player's line is recorded before the citizen's reply so that the history reads in
        // speaking order.
        profile.recordConversationTurn(playerSubject,
                player.getName().getString() + " said: " + MemoryText.snippet(normalizedMessage));
        profile.recordConversationTurn(playerSubject, "I replied: " + MemoryText.snippet(response));
        // A Minecraft day is 24000 ticks; tick 50000 gives day 2.
        long day = gameTime / 24000L;
        String playerKey = "player:" + player.getUUID();
        // The observer throttles this SOCIAL memory per player; marking after remember makes the
        // next check see this interaction.
        if (CitizenObserver.shouldRecordPlayerInteraction(profile, playerKey, gameTime)) {
            profile.remember(gameTime, "SOCIAL", playerKey, CitizenObserver.playerInteractionText(
                    player.getName().getString(), intent, day));
            CitizenObserver.markPlayerInteraction(profile, playerKey, gameTime);
        }
        // Extraction needs the server from the level, so it is skipped when there is no level.
        if (level != null) {
            MemoryExtractionService.submit(level.getServer(), level, profile.identity(),
                    player.getName().getString(), playerSubject,
                    normalizedMessage, response, gameTime, CitizenWorkFactsCollector.fromJob(citizen));
        }
        return new PlayerCitizenConversation(normalizedMessage, intent, response, change);
    }

    /**
     * What the citizen should call the player: the chosen preference name when a player chose one,
     * otherwise the vanilla name. Falls back to the vanilla name whenever no level is available or
     * the preference lookup fails.
     */
    private static String resolvePlayerDisplayName(ServerLevel level, ServerPlayer player) {
        if (level == null) {
            return player.getName().getString();
        }
        try {
            return PlayerNamePreferenceStore.get(level).resolveDisplayName(player);
        } catch (RuntimeException ignored) {
            return player.getName().getString();
        }
    }

    /**
     * Builds the {@link CitizenAIContext} for the player addressee, enriched with the unified
     * citizen context when a level is available.
     */
    private static CitizenAIContext buildContext(ServerLevel level, ICitizenData citizen, CitizenProfile profile,
                                                 ServerPlayer player, String message, String actionResult,
                                                 String emotionalState, long gameTime) {
        // Must match the subject key used in talk so that memories and history are looked up under
        // the same player.
        String playerSubject = "player:" + player.getUUID();
        // A blank message takes the profile's whole context window; otherwise memories are ranked
        // against the message and capped by the limit and budget.
        List<CitizenMemory> memories = message.isBlank() ? profile.contextWindow()
                : profile.relevantMemories(message, playerSubject, gameTime,
                RELEVANT_MEMORY_LIMIT, RELEVANT_MEMORY_BUDGET);
        // Stays null without a level; the natural-language action path checks hasUnifiedContext
        // and gives up in that case.
        UnifiedCitizenContext unified = level == null ? null
                : UnifiedCitizenContext.of(CitizenWorldSnapshotCollector.capture(level, citizen),
                profile, memories, player.getUUID());
        // A citizen without a colony uses -1 as the id for the reputation, mood and gossip
        // lookups.
        int colonyId = citizen.getColony() == null ? -1 : citizen.getColony().getID();
        int playerReputation = ColonySocialManager.reputationOf(colonyId, playerSubject);
        String colonyMood = ColonySocialManager.colonyMoodFor(colonyId);
        List<String> gossipSnippets = ColonySocialManager.gossipSnippetsFor(
                profile, Set.of(playerSubject), gameTime);
        // When the config can't be read, both this and the reality profile default to enabled.
        GroundedLocations groundedLocations = groundedLocationsEnabledOrDefault()
                ? GroundedLocationsCollector.capture(citizen.getColony()) : GroundedLocations.EMPTY;
        // What this speaker can actually see/reach (filters the prompt hints).
        SpeakerRealityProfile realityProfile = colonyRealityEnabledOrDefault()
                ? ColonyRealitySnapshot.speakerProfile(citizen.getColony(), citizen, java.util.List.of())
                : SpeakerRealityProfile.EMPTY;
        // The prompt uses the preferred display name, while the canned replies in responseFor use
        // the plain player name.
        return CitizenAIContext.builder(profile.identity())
                .citizenName(profile.lastKnownName())
                .colonyName(profile.colonyName())
                .job(profile.lastKnownJob())
                .forceValues(profile.forceValues())
                .personality(profile.traits())
                .memories(memories)
                .playerName(resolvePlayerDisplayName(level, player))
                .playerId(player.getUUID())
                .relationshipWithAddressee(profile.relationshipWithPlayer(player.getUUID()))
                .conversationHistory(profile.conversationHistory(playerSubject))
                .currentMessage(message)
                .actionResult(actionResult)
                .emotionalState(emotionalState)
                .personalGoals(CitizenGoalEvents.renderForPrompt(profile))
                .relationshipSummary(CitizenRelationshipEvents.renderForPrompt(profile, playerSubject, gameTime))
                .gameTime(gameTime)
                .unifiedContext(unified)
                .reputationOfAddressee(playerReputation)
                .colonyMood(colonyMood)
                .gossipSnippets(gossipSnippets)
                .groundedLocations(groundedLocations)
                .speakerRealityProfile(realityProfile)
                .build();
    }

    /**
     * Returns empty when the AI service produces no response, which sends talk to its fallback
     * replies.
     */
    private static Optional<String> generateAIResponse(ServerLevel level, ICitizenData citizen, CitizenProfile profile,
                                                      ServerPlayer player, String message, String actionResult,
                                                      String emotionalState, long gameTime) {
        CitizenAIContext context = buildContext(level, citizen, profile, player, message,
                actionResult, emotionalState, gameTime);
        return CitizenAIService.generateResponse(context).map(CitizenAIResponse::text)
                .map(text -> {
                    // Diagnose-only scan of the reply against the speaker's physical reality and
                    // recalled facts; the returned text is unaffected.
                    com.daltaren.minecoloniesai.reality.DialogueRealityLog.review(
                            profile.lastKnownName(), text,
                            context.speakerRealityProfile(), context.memories());
                    return text;
                });
    }

    /**
     * Each of these three toggles treats a RuntimeException from the config as "not loaded yet"
     * and returns true.
     */
    private static boolean groundedLocationsEnabledOrDefault() {
        try {
            return MineColoniesAIServerConfig.mindGroundedLocations();
        } catch (RuntimeException configNotLoaded) {
            return true;
        }
    }

    private static boolean colonyRealityEnabledOrDefault() {
        try {
            return MineColoniesAIServerConfig.mindColonyReality();
        } catch (RuntimeException configNotLoaded) {
            return true;
        }
    }

    private static boolean playerCommandsEnabledOrDefault() {
        try {
            return MineColoniesAIServerConfig.mindPlayerCommandsEnabled();
        } catch (RuntimeException configNotLoaded) {
            return true;
        }
    }

    /**
     * Gate for routing a player line through {@link NaturalLanguageIntentionRequest}: the config
     * switch must be on AND the line must pass the cheap actionable pre-filter. Pure, so it is
     * unit-testable.
     */
    static boolean naturalLanguageActionGateAllows(boolean playerCommandsEnabled, String message) {
        // With commands disabled this is false for any message; otherwise the actionable
        // pre-filter decides.
        return playerCommandsEnabled && ActionableRequestGate.isPotentiallyActionable(message);
    }

    /**
     * Insults and thanks get their own emotion events whatever the change. Other intents follow
     * the sign of change, so a zero change fires no event.
     */
    private static void applyConversationEmotion(CitizenProfile profile, PlayerConversationIntent intent, int change,
                                                 long gameTime) {
        switch (intent) {
            case INSULT -> CitizenEmotionEvents.onPlayerInsult(profile, gameTime);
            case THANKS -> CitizenEmotionEvents.onPlayerThanks(profile, gameTime);
            default -> {
                if (change > 0) {
                    CitizenEmotionEvents.onPositivePlayerInteraction(profile, gameTime);
                } else if (change < 0) {
                    CitizenEmotionEvents.onNegativePlayerInteraction(profile, gameTime);
                }
            }
        }
    }

    /**
     * One-word-or-short mood injected into the prompt. Prefers the citizen's actual current emotion;
     * with none, derives one from this turn's interaction and the existing relationship. Pure, so it
     * is unit-testable apart from the AI.
     */
    static String conversationMood(String emotionPhrase, PlayerConversationIntent intent, int change,
                                   int relationship) {
        // A null or empty phrase means the citizen has no current emotion, so a mood is derived
        // from this turn instead.
        return (emotionPhrase != null && !emotionPhrase.isEmpty())
                ? emotionPhrase
                : deriveMood(intent, change, relationship);
    }

    /**
     * The first matching rule wins. For example, a GENERAL message at relationship 70 gives
     * "relaxed and comfortable with this person". At relationship -10 with change 0 it gives an
     * empty mood.
     */
    private static String deriveMood(PlayerConversationIntent intent, int change, int relationship) {
        return switch (intent) {
            case THANKS -> relationship >= 40 ? "genuinely warmed by the thanks" : "mildly pleased by the thanks";
            case INSULT -> relationship <= -20 ? "openly hostile after another insult" : "stung and irritated by the insult";
            case WELLBEING -> "a little caught off guard to be asked";
            default -> relationship <= -40 ? "wary and cold toward this person"
                    : relationship >= 60 ? "relaxed and comfortable with this person"
                    : change < 0 ? "slightly put off" : "";
        };
    }

    /**
     * Stop-follow is tested before follow because "don't follow me" also contains "follow me" and
     * would otherwise start following.
     */
    private static ActionOutcome handleActionRequest(ServerLevel level, ServerPlayer player, ICitizenData citizen,
                                                      CitizenProfile profile, String message, long gameTime) {
        Optional<AbstractEntityCitizen> entity = citizen.getEntity();
        // A citizen with no loaded entity gets a failure outcome instead of an exception.
        if (isStopFollowRequest(message)) {
            return entity.isPresent() && CitizenFollowAction.stop(entity.get())
                    ? new ActionOutcome("The citizen has stopped following the player.", "All right. I'm done.")
                    : new ActionOutcome("The citizen could not stop following the player.", "I can't stop following right now.");
        }
        if (isFollowRequest(message)) {
            return entity.isPresent() && CitizenFollowAction.start(entity.get(), player)
                    ? new ActionOutcome("The citizen is now following the player.", "All right, I'm following you.")
                    : new ActionOutcome("The citizen cannot currently follow the player.", "I can't follow you right now.");
        }
        // Only MOVE_TO parses are handled here; any other parsed type falls through to the
        // natural-language path.
        Optional<CitizenAction> parsedActionOptional = CitizenActionParser.parseCommand(message);
        if (parsedActionOptional.isPresent() && parsedActionOptional.get().getType() == com.daltaren.minecoloniesai.action.CitizenActionType.MOVE_TO) {
            if (entity.isPresent()) {
                // The cast relies on the parser returning a CitizenMoveToAction whenever the type
                // is MOVE_TO.
                CitizenMoveToAction moveToAction = (CitizenMoveToAction) parsedActionOptional.get();
                boolean success = CitizenActionExecutor.executeAction(entity.get(), moveToAction, player);
                return success
                        ? new ActionOutcome("The citizen started moving to " + moveToAction.getX() + ", "
                                + moveToAction.getY() + ", " + moveToAction.getZ() + ".", "On my way.")
                        : new ActionOutcome("The citizen could not start moving to the requested location.", "I can't get there right now.");
            }
            return new ActionOutcome("The citizen cannot move because they are not currently available.", "I can't move right now.");
        }
        // Generic natural-language request that MineMind recognizes as an actionable intention.
        return handleNaturalLanguageActionRequest(level, player, citizen, profile, message, gameTime)
                .orElseGet(() -> new ActionOutcome("", ""));
    }

    /**
     * If the line is recognized as an actionable request, generate + resolve the intention and report
     * what will actually happen when it starts a movement. Returns empty when there is no level, the
     * gate rejects the line, no unified context is available, or the resolved intention changed
     * nothing — the AI then answers in conversation. Coordinate moves come from the {@code move ...}
     * parser, which runs first in {@link #handleActionRequest}.
     */
    private static Optional<ActionOutcome> handleNaturalLanguageActionRequest(ServerLevel level, ServerPlayer player,
                                                                              ICitizenData citizen,
                                                                              CitizenProfile profile,
                                                                              String message, long gameTime) {
        // This builds a second context, with empty action and emotion fields, used only to
        // generate and resolve the intention.
        if (level == null || !naturalLanguageActionGateAllows(playerCommandsEnabledOrDefault(), message)) {
            return Optional.empty();
        }
        CitizenAIContext context = buildContext(level, citizen, profile, player, message, "", "", gameTime);
        if (!context.hasUnifiedContext()) {
            return Optional.empty();
        }
        // The intention is generated first and then resolved against world and execution gateways
        // bound to this level and citizen, at the level's current tick.
        IntentionParseResult generation = NaturalLanguageIntentionRequest.generate(context);
        DecisionObservation observation = NaturalLanguageIntentionRequest.resolve(
                generation,
                context.unifiedContext(),
                new McIntentionWorldGateway(level, citizen),
                new McMindExecutionGateway(level, citizen),
                level.getGameTime());
        CitizenIntentionType type = observation.proposedType();
        // Only an intention that changed the citizen and starts movement is reported; anything
        // else returns empty, and the conversation falls back to a plain reply.
        if (observation.changedCitizen() && type != null && NaturalLanguageIntentionRequest.startsMovement(type)) {
            return Optional.of(new ActionOutcome(
                    naturalLanguageActionResultText(type),
                    naturalLanguageActionFallback(type)));
        }
        return Optional.empty();
    }

    /**
     * This text is given to the AI as the action result; the matching line from
     * naturalLanguageActionFallback is the reply if the AI gives none.
     */
    private static String naturalLanguageActionResultText(CitizenIntentionType type) {
        return switch (type) {
            case MOVE_TO -> "The citizen has started walking to the requested location.";
            case VISIT -> "The citizen has started walking over to the other colonist.";
            case RETURN_HOME -> "The citizen has started heading home.";
            case RETURN_TO_WORK -> "The citizen has started walking back to work.";
            case GET_FOOD -> "The citizen has started heading to a place to eat.";
            case FOLLOW_PLAYER, FOLLOW_CITIZEN -> "The citizen has started following as asked.";
            default -> "The citizen is now acting on that request.";
        };
    }

    private static String naturalLanguageActionFallback(CitizenIntentionType type) {
        return switch (type) {
            case MOVE_TO -> "On my way.";
            case VISIT -> "Heading over now.";
            case RETURN_HOME -> "Heading home now.";
            case RETURN_TO_WORK -> "Back to work I go.";
            case GET_FOOD -> "I'll go grab a bite.";
            case FOLLOW_PLAYER, FOLLOW_CITIZEN -> "Right behind you.";
            default -> "On it.";
        };
    }

    /**
     * This is a substring test on lowercased text, so "please follow me now" matches.
     */
    private static boolean isFollowRequest(String message) {
        String text = message.toLowerCase(Locale.ROOT);
        return containsAny(text, "follow me", "follow me please", "come with me", "come with me please",
                "come with us", "follow along with me");
    }

    /**
     * "stay here" and "wait here" also end following.
     */
    private static boolean isStopFollowRequest(String message) {
        String text = message.toLowerCase(Locale.ROOT);
        return containsAny(text, "stop following", "stop follow", "don't follow", "do not follow",
                "stay here", "wait here", "stop following me");
    }

    /**
     * The exception message is worded for the player, since a blank line ends the conversation
     * before it starts.
     */
    private static String normalize(String message) {
        String normalized = message.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Say something before starting a conversation.");
        }
        return normalized.length() <= MAX_MESSAGE_LENGTH ? normalized : normalized.substring(0, MAX_MESSAGE_LENGTH);
    }

    /**
     * Rules run in fixed order and the first match wins: insult, thanks, wellbeing, help, work,
     * greeting, then question or general. For example, "thanks, you lazy oaf" is an INSULT, and
     * "how are you?" is WELLBEING, not QUESTION.
     */
    private static PlayerConversationIntent interpret(String message) {
        String text = message.toLowerCase(Locale.ROOT);
        if (containsWord(text, "stupid") || containsWord(text, "hate") || containsWord(text, "useless")
                || containsWord(text, "lazy") || containsAny(text, "shut up")) {
            return PlayerConversationIntent.INSULT;
        }
        // This is a substring test, so "thankful" also counts as thanks.
        if (containsAny(text, "thank", "thanks")) {
            return PlayerConversationIntent.THANKS;
        }
        if (containsAny(text, "how are you", "how're you", "how do you feel", "doing okay")) {
            return PlayerConversationIntent.WELLBEING;
        }
        if (containsAny(text, "help", "need you", "could you")) {
            return PlayerConversationIntent.HELP;
        }
        if (containsAny(text, "work", "job", "building", "task")) {
            return PlayerConversationIntent.WORK;
        }
        // Whole-word matching keeps "this" or "they" from counting as a greeting.
        if (containsWord(text, "hello")
                || containsWord(text, "hey")
                || containsWord(text, "hi")) {
            return PlayerConversationIntent.GREETING;
        }
        // This checks the trimmed original message, so a trailing "?" is enough to make it a
        // QUESTION.
        return message.endsWith("?") ? PlayerConversationIntent.QUESTION : PlayerConversationIntent.GENERAL;
    }

    /**
     * Base values are thanks +2, help +1 and insult -3. Otherwise "please", "great" or "good"
     * anywhere (even in "goodbye") give +1. Empathy of 30 or more pushes any nonzero change one
     * step further. An insult to an aggressive citizen loses one more, and a patient one gains one
     * back. For example, an insult with empathy 40 and aggression 60 gives -5. The final result is
     * clamped to -5..5.
     */
    private static int relationshipChange(String message, PlayerConversationIntent intent, CitizenProfile profile) {
        int change = switch (intent) {
            case THANKS -> 2;
            case HELP -> 1;
            case INSULT -> -3;
            default -> containsAny(message.toLowerCase(Locale.ROOT), "please", "great", "good") ? 1 : 0;
        };
        if (profile.traits().getOrDefault(PersonalityTrait.EMPATHY, 0) >= 30 && change != 0) {
            change += Integer.signum(change);
        }
        if (intent == PlayerConversationIntent.INSULT) {
            if (profile.traits().getOrDefault(PersonalityTrait.AGGRESSION, 0) >= 50) {
                change--;
            }
            if (profile.traits().getOrDefault(PersonalityTrait.PATIENCE, 0) >= 50) {
                change++;
            }
        }
        return Math.clamp(change, -5, 5);
    }

    /**
     * This is a case-sensitive substring test, so callers lowercase the text first.
     */
    private static boolean containsAny(String text, String... terms) {
        for (String term : terms) {
            if (text.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The word is placed into the regex unescaped and is bounded by non-letters or the string
     * ends; "hi there" matches "hi" but "this" does not.
     */
    private static boolean containsWord(String text, String word) {
        return text.matches(".*(?:^|[^a-z])" + word + "(?:$|[^a-z]).*");
    }

    /**
     * Each of the eight intents has its own case, so no default is needed; trait thresholds of 30
     * pick the warmer wording.
     */
    private static String responseFor(CitizenProfile profile, String playerName,
                                      PlayerConversationIntent intent, int change) {
        return switch (intent) {
            case GREETING -> profile.traits().get(PersonalityTrait.SOCIABILITY) >= 30
                    ? "Hello, " + playerName + ". It's good to see you."
                    : "Hello, " + playerName + ".";
            case WELLBEING -> wellbeingResponse(profile, playerName);
            case WORK -> profile.traits().get(PersonalityTrait.DILIGENCE) >= 30
                    ? "I'm focused on my work, " + playerName + ", but things are progressing well."
                    : "I'm managing my duties as best I can, " + playerName + ".";
            case HELP -> "I'll do what I can, " + playerName + ".";
            case THANKS -> "You're welcome, " + playerName + ". I'm glad to help the colony.";
            case INSULT -> "I'd rather keep this respectful, " + playerName + ".";
            case QUESTION -> profile.traits().get(PersonalityTrait.CURIOSITY) >= 30
                    ? "That's a thoughtful question, " + playerName + ". I will consider it."
                    : "I'm not sure, " + playerName + ", but I'll keep it in mind.";
            case GENERAL -> change > 0
                    ? "I appreciate that, " + playerName + "."
                    : "I understand, " + playerName + ".";
        };
    }

    private static String wellbeingResponse(CitizenProfile profile, String playerName) {
        // Diligence is checked before empathy, so a citizen high in both gets the work-focused
        // reply.
        if (profile.traits().get(PersonalityTrait.DILIGENCE) >= 30) {
            return "I'm doing well, thank you, " + playerName + ". There's always more work to do.";
        }
        if (profile.traits().get(PersonalityTrait.EMPATHY) >= 30) {
            return "I'm doing well, thank you for asking, " + playerName + ". I hope you are too.";
        }
        return "I'm doing well, " + playerName + ". Thank you for asking.";
    }

    /**
     * result goes into the AI prompt as the action result, and fallbackResponse is the reply when
     * the AI gives none; two empty strings mean no action was attempted.
     */
    private record ActionOutcome(String result, String fallbackResponse) {
    }
}
