/*
 * Runs one player-to-citizen chat turn, from a raw message to a finished PlayerCitizenConversation
 * delivered through a CompletableFuture. talkAsync checks and trims the text and opens a dialogue
 * generation for the player and citizen pair. prepare then applies the turn's relationship,
 * emotion and memory effects at once and tries a keyword command such as follow, stop following or
 * move. If no keyword command handled the turn, a model-driven intention step may start a movement
 * on the separate action stream. The context is then rebuilt, a reply is generated, and
 * finalizeConversation records the exchange. Each return to world state goes through onServer, and
 * each stage rechecks the dialogue generation so that an outdated turn ends in
 * StaleConversationException.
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
import com.daltaren.minecoloniesai.ai.CitizenAIRequestTracker;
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
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerCitizenConversationAsyncService {
    /**
     * Tracker keys for the same player and citizen differ only in this stream name, so the
     * dialogue request and the action request get separate keys.
     */
    private static final String DIALOGUE_STREAM = "player-dialogue";
    private static final String ACTION_STREAM = "player-action";

    private PlayerCitizenConversationAsyncService() {}

    /**
     * Bad arguments come back as failed futures rather than thrown exceptions, so the caller sees
     * every failure through the returned future. A null or blank message fails with
     * IllegalArgumentException from normalize. prepare runs synchronously on the calling thread
     * and does the same kind of world and profile work that later stages route through onServer,
     * so this method is meant to be called from the server thread.
     */
    public static CompletableFuture<PlayerCitizenConversation> talkAsync(
            ServerLevel level,
            ServerPlayer player,
            ICitizenData citizen,
            String message
    ) {
        if (level == null || player == null || citizen == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("level, player and citizen are required"));
        }
        final String normalized;
        try {
            normalized = normalize(message);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        CitizenAIRequestTracker.Key dialogueKey = new CitizenAIRequestTracker.Key(
                DIALOGUE_STREAM,
                player.getUUID(),
                CitizenIdentity.from(citizen).serialized()
        );
        // The generation is taken before any work is done, and every later isCurrentRequest check
        // compares against it. Once the tracker no longer reports it as current, the chain fails
        // as stale.
        long dialogueGeneration = CitizenAIService.beginRequest(dialogueKey);
        PreparedConversation prepared = prepare(level, player, citizen, normalized, dialogueGeneration);
        return resolveActionThenDialogue(level, player, citizen, prepared);
    }

    /**
     * Applies every synchronous effect of the turn and gathers them into a PreparedConversation.
     * The order is: relationship event, emotion, learned facts, keyword command, first context.
     * These updates are not undone if the turn later goes stale; only the recording done in
     * finalizeConversation is skipped.
     */
    private static PreparedConversation prepare(
            ServerLevel level,
            ServerPlayer player,
            ICitizenData citizen,
            String message,
            long dialogueGeneration
    ) {
        CitizenProfile profile = CitizenIntegration.profile(level, citizen);
        SocialConversationManager.notifyPlayerEngaged(profile.identity());
        PlayerConversationIntent intent = interpret(message);
        int relationshipChange = relationshipChange(message, intent, profile);
        long gameTime = level.getGameTime();
        String playerSubject = "player:" + player.getUUID();
        CitizenRelationshipEvents.onPlayerConversation(profile, playerSubject, intent, relationshipChange, gameTime);
        applyConversationEmotion(profile, intent, relationshipChange, gameTime);
        // Each fact pulled from the message is stored with the same game time and the player
        // subject chosen by the extractor.
        for (ExtractedMemory extracted : ConversationMemoryExtractor.extract(message, playerSubject)) {
            profile.learn(
                    gameTime,
                    extracted.category(),
                    extracted.subject(),
                    extracted.content(),
                    extracted.importance(),
                    extracted.confidence()
            );
        }

        // Keyword commands run before the context is built, so the first context already carries
        // their result text. An unhandled outcome contributes an empty result.
        ActionOutcome deterministic = deterministicAction(level, player, citizen, message);
        CitizenAIContext context = buildContext(
                level,
                citizen,
                profile,
                player,
                message,
                deterministic.result(),
                mood(profile, player, intent, relationshipChange, gameTime),
                gameTime
        );
        return new PreparedConversation(
                profile,
                intent,
                relationshipChange,
                gameTime,
                playerSubject,
                message,
                deterministic,
                context,
                dialogueGeneration
        );
    }

    /**
     * Chains three stages: an optional model intention step, a server-thread rebuild of the
     * context with the action's result, and reply generation. Finalization then runs back on the
     * server thread. Every stage compares the dialogue generation from prepare with the tracker,
     * so a newer talkAsync for the same player and citizen makes this chain fail with
     * StaleConversationException.
     */
    private static CompletableFuture<PlayerCitizenConversation> resolveActionThenDialogue(
            ServerLevel level,
            ServerPlayer player,
            ICitizenData citizen,
            PreparedConversation prepared
    ) {
        CitizenAIContext initialContext = prepared.context();
        CitizenIdentity identity = prepared.profile().identity();
        CitizenAIRequestTracker.Key dialogueKey = new CitizenAIRequestTracker.Key(
                DIALOGUE_STREAM,
                player.getUUID(),
                identity.serialized()
        );

        final CompletableFuture<ActionOutcome> actionFuture;
        // The model intention step is skipped in three cases: a keyword command already handled
        // the turn; the gate rejects the message or config turns player commands off; or the
        // context lacks a unified world context. The action future then holds the keyword outcome,
        // which may be the empty unhandled one.
        if (prepared.deterministic().handled()
                || !naturalLanguageGate(prepared.message())
                || !initialContext.hasUnifiedContext()) {
            actionFuture = CompletableFuture.completedFuture(prepared.deterministic());
        } else {
            CitizenAIRequestTracker.Key actionKey = new CitizenAIRequestTracker.Key(
                    ACTION_STREAM,
                    player.getUUID(),
                    identity.serialized()
            );
            // Intention generation runs through CitizenAIService under the action-stream key. Its
            // result is resolved on the server thread in the next step because resolution acts on
            // the world.
            actionFuture = CitizenAIService.runAsync(
                    actionKey,
                    () -> NaturalLanguageIntentionRequest.generate(initialContext)
            )
                    .thenCompose(generation -> {
                        // A null generation leaves nothing to act on. It becomes an empty
                        // Optional, and the thenApply below replaces it with the keyword outcome.
                        if (generation == null) {
                            return CompletableFuture.completedFuture(Optional.<ActionOutcome>empty());
                        }
                        return onServer(level, () -> resolveNaturalLanguageAction(
                                level,
                                citizen,
                                initialContext,
                                generation
                        ));
                    })
                    .thenApply(action -> action.orElse(prepared.deterministic()));
        }

        // The action step may take a while, and a newer turn can begin meanwhile. Checking here
        // stops a stale turn before any more work is scheduled.
        return actionFuture.thenCompose(action -> {
                    if (!CitizenAIService.isCurrentRequest(dialogueKey, prepared.dialogueGeneration())) {
                        return cancelledStaleRequest();
                    }
                    // The context is rebuilt on the server thread after the action, so the reply sees its result.
                    CompletableFuture<CitizenAIContext> contextFuture = onServer(level, () -> {
                        // Checked again inside the server task because time passes between
                        // scheduling and running it. Returning null is how this supplier reports
                        // staleness to the next stage.
                        if (!CitizenAIService.isCurrentRequest(dialogueKey, prepared.dialogueGeneration())) {
                            return null;
                        }
                        // The game time is read fresh rather than taken from prepared, so mood and
                        // memory selection reflect the moment the reply is generated.
                        // prepared.gameTime() still dates the records written in
                        // finalizeConversation.
                        return buildContext(
                                level,
                                citizen,
                                prepared.profile(),
                                player,
                                prepared.message(),
                                action.result(),
                                mood(
                                        prepared.profile(),
                                        player,
                                        prepared.intent(),
                                        prepared.change(),
                                        level.getGameTime()
                                ),
                                level.getGameTime()
                        );
                    });
                    return contextFuture.thenCompose(context -> {
                                // A null context only comes from the stale check inside the server
                                // task above.
                                if (context == null) {
                                    return cancelledStaleRequest();
                                }
                                // One more check right before reply generation, since the hop back
                                // from the server thread also takes time.
                                if (!CitizenAIService.isCurrentRequest(
                                        dialogueKey,
                                        prepared.dialogueGeneration()
                                )) {
                                    return cancelledStaleRequest();
                                }
                                // The reply is bundled with the action and the context it was
                                // generated from, because finalizeConversation needs all three
                                // together.
                                return CitizenAIService.generateResponseAsync(
                                        dialogueKey,
                                        context,
                                        prepared.dialogueGeneration()
                                ).thenApply(response -> new DialogueResult(action, context, response));
                            });
                        })
                .thenCompose(dialogue -> onServer(level, () -> {
                    // This is the last check, done on the server thread. Throwing instead of
                    // returning fails the future with StaleConversationException, so a superseded
                    // turn records no turns, memories or extraction job.
                    if (!CitizenAIService.isCurrentRequest(dialogueKey, prepared.dialogueGeneration())) {
                        throw new StaleConversationException();
                    }
                    return finalizeConversation(
                            level,
                            player,
                            citizen,
                            prepared,
                            dialogue.action(),
                            dialogue.context(),
                            dialogue.response()
                    );
                }));
    }

    /**
     * Generic so it fits any stage's type. Every stale exit before finalization goes through it.
     */
    private static <T> CompletableFuture<T> cancelledStaleRequest() {
        return CompletableFuture.failedFuture(new StaleConversationException());
    }

    /**
     * A single exception type marks a superseded turn, which separates stale exits from real
     * failures in the returned future.
     */
    private static final class StaleConversationException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Resolves the generated intention against the unified context through Minecraft-backed world
     * and execution gateways, at the current game time. The result is wrapped as a handled
     * ActionOutcome only when it started a movement.
     */
    private static Optional<ActionOutcome> resolveNaturalLanguageAction(
            ServerLevel level,
            ICitizenData citizen,
            CitizenAIContext context,
            IntentionParseResult generation
    ) {
        DecisionObservation observation = NaturalLanguageIntentionRequest.resolve(
                generation,
                context.unifiedContext(),
                new McIntentionWorldGateway(level, citizen),
                new McMindExecutionGateway(level, citizen),
                level.getGameTime()
        );
        CitizenIntentionType type = observation.proposedType();
        // An intention that changed nothing, has no proposed type, or does not start movement
        // yields empty. The keyword outcome then stands, so the reply context describes no new
        // action.
        if (!observation.changedCitizen()
                || type == null
                || !NaturalLanguageIntentionRequest.startsMovement(type)) {
            return Optional.empty();
        }
        // The result text tells the reply model what the citizen began doing. The fallback text is
        // the reply if the model returns no text.
        return Optional.of(new ActionOutcome(
                naturalLanguageActionResultText(type),
                naturalLanguageActionFallback(type),
                true
        ));
    }

    /**
     * Chooses the final reply and records the exchange on the profile. It then queues background
     * memory extraction and returns the conversation summary. It runs only after the last stale
     * check passed.
     */
    private static PlayerCitizenConversation finalizeConversation(
            ServerLevel level,
            ServerPlayer player,
            ICitizenData citizen,
            PreparedConversation prepared,
            ActionOutcome action,
            CitizenAIContext context,
            Optional<CitizenAIResponse> generated
    ) {
        String response = generated.filter(found -> !found.text().isBlank())
                .map(CitizenAIResponse::text)
                .orElseGet(() -> action.fallbackResponse().isBlank()
                        ? fallbackResponse(
                        prepared.profile(),
                        player.getName().getString(),
                        prepared.intent(),
                        prepared.change()
                )
                        : action.fallbackResponse());
        // The chosen reply is passed to the reality log along with the speaker profile and
        // memories the context was built with. Its return value is not used here.
        DialogueRealityLog.review(
                prepared.profile().lastKnownName(),
                response,
                context.speakerRealityProfile(),
                context.memories()
        );

        // Both sides are stored under the same player subject, player line first, so the
        // conversation history keeps the order of the exchange. Each side is shortened by
        // MemoryText.snippet.
        prepared.profile().recordConversationTurn(
                prepared.playerSubject(),
                player.getName().getString() + " said: " + MemoryText.snippet(prepared.message())
        );
        prepared.profile().recordConversationTurn(
                prepared.playerSubject(),
                "I replied: " + MemoryText.snippet(response)
        );
        // A Minecraft day is 24000 ticks, so gameTime 50000 gives day 2. The day number is passed
        // into the interaction memory text.
        long day = prepared.gameTime() / 24000L;
        String playerKey = "player:" + player.getUUID();
        // A SOCIAL memory is written only when the observer allows one for this player at this
        // time. It is then marked, so later checks can see this interaction when deciding whether
        // to record another.
        if (CitizenObserver.shouldRecordPlayerInteraction(prepared.profile(), playerKey, prepared.gameTime())) {
            prepared.profile().remember(
                    prepared.gameTime(),
                    "SOCIAL",
                    playerKey,
                    CitizenObserver.playerInteractionText(
                            player.getName().getString(),
                            prepared.intent(),
                            day
                    )
            );
            CitizenObserver.markPlayerInteraction(prepared.profile(), playerKey, prepared.gameTime());
        }

        // Extraction gets the full message and reply, not the snippets, plus job facts collected
        // from the citizen at this point.
        MemoryExtractionService.submit(
                level.getServer(),
                level,
                prepared.profile().identity(),
                player.getName().getString(),
                prepared.playerSubject(),
                prepared.message(),
                response,
                prepared.gameTime(),
                CitizenWorkFactsCollector.fromJob(citizen)
        );
        return new PlayerCitizenConversation(
                prepared.message(),
                prepared.intent(),
                response,
                prepared.change()
        );
    }

    /**
     * Handles keyword commands without any model. A matched command returns handled=true even when
     * it fails, so a failed command still blocks the model intention step and its fallback
     * explains the failure to the player.
     */
    private static ActionOutcome deterministicAction(
            ServerLevel level,
            ServerPlayer player,
            ICitizenData citizen,
            String message
    ) {
        Optional<AbstractEntityCitizen> entity = citizen.getEntity();
        // Stop is checked first because stop phrases such as "stop following me" and "don't follow
        // me" contain "follow me". In the reverse order they would start following instead.
        if (isStopFollowRequest(message)) {
            return entity.isPresent() && CitizenFollowAction.stop(entity.get())
                    ? new ActionOutcome(
                    "The citizen has stopped following the player.",
                    "All right. I'm done.",
                    true
            )
                    : new ActionOutcome(
                    "The citizen could not stop following the player.",
                    "I can't stop following right now.",
                    true
            );
        }
        if (isFollowRequest(message)) {
            return entity.isPresent() && CitizenFollowAction.start(entity.get(), player)
                    ? new ActionOutcome(
                    "The citizen is now following the player.",
                    "All right, I'm following you.",
                    true
            )
                    : new ActionOutcome(
                    "The citizen cannot currently follow the player.",
                    "I can't follow you right now.",
                    true
            );
        }

        // Only MOVE_TO parses are acted on. Any other parsed type falls through to the unhandled
        // outcome.
        Optional<CitizenAction> parsed = CitizenActionParser.parseCommand(message);
        if (parsed.isPresent() && parsed.get().getType() == CitizenActionType.MOVE_TO) {
            if (entity.isEmpty()) {
                return new ActionOutcome(
                        "The citizen cannot move because they are not currently available.",
                        "I can't move right now.",
                        true
                );
            }
            // The cast relies on the MOVE_TO type check above.
            CitizenMoveToAction move = (CitizenMoveToAction) parsed.get();
            boolean success = CitizenActionExecutor.executeAction(entity.get(), move, player);
            return success
                    ? new ActionOutcome(
                    "The citizen started moving to " + move.getX() + ", " + move.getY() + ", " + move.getZ() + ".",
                    "On my way.",
                    true
            )
                    : new ActionOutcome(
                    "The citizen could not start moving to the requested location.",
                    "I can't get there right now.",
                    true
            );
        }
        // Empty texts and handled=false mean no keyword command. The context then gets no action
        // result, and a missing model reply falls through to the intent-based line.
        return new ActionOutcome("", "", false);
    }

    /**
     * Gathers everything the reply model sees: memories chosen for this message, a world snapshot,
     * colony reputation, mood and gossip, optional grounded locations and reality profile, and the
     * profile's rendered goals and relationships. Both callers pass the trimmed, non-empty
     * message.
     */
    private static CitizenAIContext buildContext(
            ServerLevel level,
            ICitizenData citizen,
            CitizenProfile profile,
            ServerPlayer player,
            String message,
            String actionResult,
            String emotionalState,
            long gameTime
    ) {
        String playerSubject = "player:" + player.getUUID();
        // A blank message uses the profile's plain context window. Otherwise memories are selected
        // by relevance to the message and the player subject at the given time.
        List<CitizenMemory> memories = message.isBlank()
                ? profile.contextWindow()
                : profile.relevantMemories(message, playerSubject, gameTime, 6, 700);
        UnifiedCitizenContext unified = UnifiedCitizenContext.of(
                CitizenWorldSnapshotCollector.capture(level, citizen),
                profile,
                memories,
                player.getUUID()
        );
        // A citizen without a colony uses id -1 for the reputation, mood and gossip lookups below.
        int colonyId = citizen.getColony() == null ? -1 : citizen.getColony().getID();
        int playerReputation = ColonySocialManager.reputationOf(colonyId, playerSubject);
        String colonyMood = ColonySocialManager.colonyMoodFor(colonyId);
        java.util.List<String> gossipSnippets = ColonySocialManager.gossipSnippetsFor(
                profile,
                Set.of(playerSubject),
                gameTime
        );
        // Both optional sections are built only when their config flag is on. A flag whose read
        // throws counts as on.
        GroundedLocations groundedLocations = groundedLocationsEnabledOrDefault()
                ? GroundedLocationsCollector.capture(citizen.getColony())
                : GroundedLocations.EMPTY;
        SpeakerRealityProfile realityProfile = colonyRealityEnabledOrDefault()
                ? ColonyRealitySnapshot.speakerProfile(citizen.getColony(), citizen, java.util.List.of())
                : SpeakerRealityProfile.EMPTY;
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
     * Any failure in the name preference store falls back to the account name, so building the
     * context never fails on this lookup.
     */
    private static String resolvePlayerDisplayName(
            ServerLevel level,
            ServerPlayer player
    ) {
        try {
            return PlayerNamePreferenceStore.get(level).resolveDisplayName(player);
        } catch (RuntimeException ignored) {
            return player.getName().getString();
        }
    }

    /**
     * Turns the rendered emotion, this turn's intent and change, and the current relationship with
     * the player into the mood text for the prompt.
     */
    private static String mood(
            CitizenProfile profile,
            ServerPlayer player,
            PlayerConversationIntent intent,
            int relationshipChange,
            long gameTime
    ) {
        return PlayerCitizenConversationService.conversationMood(
                CitizenEmotionEvents.renderForPrompt(profile, gameTime),
                intent,
                relationshipChange,
                profile.relationshipWithPlayer(player.getUUID())
        );
    }

    /**
     * With player commands turned off in config, the model intention step is never tried. If
     * reading the config throws, only the actionable-request check decides.
     */
    private static boolean naturalLanguageGate(String message) {
        try {
            return MineColoniesAIServerConfig.mindPlayerCommandsEnabled()
                    && ActionableRequestGate.isPotentiallyActionable(message);
        } catch (RuntimeException ignored) {
            return ActionableRequestGate.isPotentiallyActionable(message);
        }
    }

    private static boolean groundedLocationsEnabledOrDefault() {
        try {
            return MineColoniesAIServerConfig.mindGroundedLocations();
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    private static boolean colonyRealityEnabledOrDefault() {
        try {
            return MineColoniesAIServerConfig.mindColonyReality();
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Runs the supplier on the server's executor and completes the returned future with its
     * result. Any Throwable completes it exceptionally, so a failing supplier fails the chain
     * instead of leaving it pending forever.
     */
    private static <T> CompletableFuture<T> onServer(ServerLevel level, Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        level.getServer().execute(() -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    /**
     * Trims, rejects null or empty text, and caps the length at 280 characters. For example, "  hi
     * " becomes "hi", and a 300-character message keeps its first 280.
     */
    private static String normalize(String message) {
        if (message == null) {
            throw new IllegalArgumentException("message is required");
        }
        String normalized = message.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Say something before starting a conversation.");
        }
        return normalized.length() <= 280 ? normalized : normalized.substring(0, 280);
    }

    /**
     * The first matching category wins. "thanks, you're useless" is an INSULT because insults are
     * checked first. Insults are whole words, so "whatever" is no insult; the other terms are
     * plain substrings of the lowercased text, so they also match inside longer words.
     */
    private static PlayerConversationIntent interpret(String message) {
        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale.
        String lower = message.toLowerCase(Locale.ROOT);
        if (containsWord(lower, "stupid") || containsWord(lower, "hate") || containsWord(lower, "useless")
                || containsWord(lower, "lazy") || containsAny(lower, "shut up")) {
            return PlayerConversationIntent.INSULT;
        }
        if (containsAny(lower, "thank", "thanks")) {
            return PlayerConversationIntent.THANKS;
        }
        if (containsAny(lower, "how are you", "how're you", "how do you feel", "doing okay")) {
            return PlayerConversationIntent.WELLBEING;
        }
        if (containsAny(lower, "help", "need you", "could you")) {
            return PlayerConversationIntent.HELP;
        }
        if (containsAny(lower, "work", "job", "building", "task")) {
            return PlayerConversationIntent.WORK;
        }
        if (containsWord(lower, "hello") || containsWord(lower, "hey") || containsWord(lower, "hi")) {
            return PlayerConversationIntent.GREETING;
        }
        // The question test uses the original, already-trimmed text, so trailing spaces cannot
        // hide a final '?'.
        if (message.endsWith("?")) {
            return PlayerConversationIntent.QUESTION;
        }
        return PlayerConversationIntent.GENERAL;
    }

    /**
     * Starts from a base value per intent. Other intents score +1 for polite words such as
     * "please", "great" or "good", else 0. Traits then adjust the value, and the result is kept
     * within -5..5. Example: an INSULT to a citizen with EMPATHY 40, AGGRESSION 60 and PATIENCE 10
     * goes -3, then -4, then -5.
     */
    private static int relationshipChange(String message, PlayerConversationIntent intent, CitizenProfile profile) {
        int change = switch (intent) {
            case INSULT -> -3;
            case THANKS -> 2;
            case HELP -> 1;
            default -> containsAny(message.toLowerCase(Locale.ROOT), "please", "great", "good") ? 1 : 0;
        };

        // Empathy of 30 or more pushes any non-zero change one step further from zero, e.g. THANKS
        // goes from 2 to 3. A zero stays zero.
        if (profile.traits().getOrDefault(PersonalityTrait.EMPATHY, 0) >= 30 && change != 0) {
            change += Integer.signum(change);
        }

        // For insults, high aggression deepens the loss and high patience softens it. When both
        // are 50 or more they cancel out.
        if (intent == PlayerConversationIntent.INSULT) {
            if (profile.traits().getOrDefault(PersonalityTrait.AGGRESSION, 0) >= 50) {
                change -= 1;
            }
            if (profile.traits().getOrDefault(PersonalityTrait.PATIENCE, 0) >= 50) {
                change += 1;
            }
        }

        return Math.clamp(change, -5, 5);
    }

    /**
     * Insults and thanks fire their own events whatever the change is. Every other intent fires a
     * positive or negative event by the sign of the change, and a zero change fires none.
     */
    private static void applyConversationEmotion(
            CitizenProfile profile,
            PlayerConversationIntent intent,
            int relationshipChange,
            long gameTime
    ) {
        switch (intent) {
            case INSULT -> CitizenEmotionEvents.onPlayerInsult(profile, gameTime);
            case THANKS -> CitizenEmotionEvents.onPlayerThanks(profile, gameTime);
            default -> {
                if (relationshipChange > 0) {
                    CitizenEmotionEvents.onPositivePlayerInteraction(profile, gameTime);
                } else if (relationshipChange < 0) {
                    CitizenEmotionEvents.onNegativePlayerInteraction(profile, gameTime);
                }
            }
        }
    }

    /**
     * Terms are plain substrings of the lowercased text, so the phrase also matches inside a
     * longer sentence. "follow me please" is already matched by "follow me".
     */
    private static boolean isFollowRequest(String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        return containsAny(lower,
                "follow me",
                "follow me please",
                "come with me",
                "come with me please",
                "come with us",
                "follow along with me");
    }

    private static boolean isStopFollowRequest(String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        return containsAny(lower,
                "stop following",
                "stop follow",
                "don't follow",
                "do not follow",
                "stay here",
                "wait here",
                "stop following me");
    }

    /**
     * Returns on the first term found as a plain substring. With no terms it returns false.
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
     * A match needs the word between the string's edges or characters outside a-z. For example,
     * "hi" matches "hi there" and "oh, hi!" but not "this". The word goes into the regex
     * unescaped, so it should only contain plain letters.
     */
    private static boolean containsWord(String text, String word) {
        return text.matches(".*(?:^|[^a-z])" + word + "(?:$|[^a-z]).*");
    }

    /**
     * The canned reply used when neither the model nor the action supplied one. Trait values of 30
     * or more pick the warmer or more detailed variant for each intent.
     */
    private static String fallbackResponse(
            CitizenProfile profile,
            String playerName,
            PlayerConversationIntent intent,
            int relationshipChange
    ) {
        return switch (intent) {
            case GREETING -> profile.traits().get(PersonalityTrait.SOCIABILITY) >= 30
                    ? "Hello, " + playerName + ". It's good to see you."
                    : "Hello, " + playerName + ".";
            case WORK -> profile.traits().get(PersonalityTrait.DILIGENCE) >= 30
                    ? "I'm focused on my work, " + playerName + ", but things are progressing well."
                    : "I'm managing my duties as best I can, " + playerName + ".";
            case WELLBEING -> profile.traits().get(PersonalityTrait.DILIGENCE) >= 30
                    ? "I'm doing well, thank you, " + playerName + ". There's always more work to do."
                    : profile.traits().get(PersonalityTrait.EMPATHY) >= 30
                    ? "I'm doing well, thank you for asking, " + playerName + ". I hope you are too."
                    : "I'm doing well, " + playerName + ". Thank you for asking.";
            case THANKS -> "You're welcome, " + playerName + ". I'm glad to help the colony.";
            case HELP -> "I'll do what I can, " + playerName + ".";
            case INSULT -> "I'd rather keep this respectful, " + playerName + ".";
            case QUESTION -> profile.traits().get(PersonalityTrait.CURIOSITY) >= 30
                    ? "That's a thoughtful question, " + playerName + ". I will consider it."
                    : "I'm not sure, " + playerName + ", but I'll keep it in mind.";
            // A GENERAL message that raised the relationship, e.g. one containing "please", gets
            // the appreciative line.
            case GENERAL -> relationshipChange > 0
                    ? "I appreciate that, " + playerName + "."
                    : "I understand, " + playerName + ".";
        };
    }

    /**
     * State computed once in prepare and shared by every later stage. gameTime is the turn's start
     * time and is used for all records, while change is the clamped relationship change.
     */
    private record PreparedConversation(
            CitizenProfile profile,
            PlayerConversationIntent intent,
            int change,
            long gameTime,
            String playerSubject,
            String message,
            ActionOutcome deterministic,
            CitizenAIContext context,
            long dialogueGeneration
    ) {}

    /**
     * result describes the action for the reply context, fallbackResponse is the reply used when
     * the model gives none, and handled tells whether a command was matched.
     */
    private record ActionOutcome(String result, String fallbackResponse, boolean handled) {}

    /**
     * Carries the chosen action, the context the reply was generated from, and the model reply
     * into finalization.
     */
    private record DialogueResult(
            ActionOutcome action,
            CitizenAIContext context,
            Optional<CitizenAIResponse> response
    ) {}

    /**
     * Becomes the action result in the rebuilt context, so the reply can mention what the citizen
     * started doing.
     */
    private static String naturalLanguageActionResultText(
            CitizenIntentionType type
    ) {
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

    /**
     * Used as the reply only when the model returns no text for a turn whose natural-language
     * action started movement.
     */
    private static String naturalLanguageActionFallback(
            CitizenIntentionType type
    ) {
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
}
