/*
 * Runs conversations between pairs of colony citizens from the server tick. Some start on their
 * own and some are started by a command. Each tick validates and advances the sessions held in a
 * static registry, ends sessions whose members a player engaged, and, on the configured interval,
 * scans colonies round-robin for new pairs. A turn builds its prompt context on the server thread,
 * generates the line on a daemon worker pool, then returns through server.execute to show a bubble
 * and optionally voice it; finishSpeech then advances the turn. Ending a session stops movement,
 * clears bubbles, unregisters with a pair cooldown and, for meaningful sessions, writes memories
 * to both profiles.
 */
package com.daltaren.minecoloniesai.social;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.entity.ai.statemachine.states.CitizenAIState;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.action.CitizenFollowAction;
import com.daltaren.minecoloniesai.action.CitizenMoveToActionHandler;
import com.daltaren.minecoloniesai.ai.CitizenAIContext;
import com.daltaren.minecoloniesai.ai.CitizenAIResponse;
import com.daltaren.minecoloniesai.ai.CitizenAIService;
import com.daltaren.minecoloniesai.ai.MemoryExtractionService;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.ai.UnifiedCitizenContext;
import com.daltaren.minecoloniesai.citizen.CitizenEmotionEvents;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenObserver;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.MemoryCategory;
import com.daltaren.minecoloniesai.citizen.MemoryConfidence;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFacts;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFactsCollector;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshotCollector;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;
import com.daltaren.minecoloniesai.location.GroundedLocations;
import com.daltaren.minecoloniesai.location.GroundedLocationsCollector;
import com.daltaren.minecoloniesai.mind.CitizenMind;
import com.daltaren.minecoloniesai.mind.DecisionOpportunity;
import com.daltaren.minecoloniesai.reality.ColonyRealitySnapshot;
import com.daltaren.minecoloniesai.reality.DialogueRealityLog;
import com.daltaren.minecoloniesai.reality.SpeakerRealityProfile;
import com.daltaren.minecoloniesai.voice.SpeechPriority;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Server-wide coordinator for citizen-to-citizen conversations. It scans colonies
 * for eligible pairs, ticks the active sessions, generates each line off-tick,
 * shows it as a speech bubble and, when Simple Voice Chat is active, speaks it in
 * the citizen's voice. When a session ends, both citizens get memories of it.
 */
@EventBusSubscriber
public final class SocialConversationManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Mod id checked through ModList in voicePipelineActive; voice is used only when this mod is
     * loaded and the voice runtime also reports itself active.
     */
    private static final String VOICECHAT_MOD_ID = "voicechat";

    /**
     * Converts configured seconds into server ticks, e.g. a 45 second maximum duration becomes 900
     * ticks for the session deadline.
     */
    private static final int TICKS_PER_SECOND = 20;
    /** Grace window for line audio/bubble to finish before a winding-down session is cleaned up. */
    private static final long WIND_DOWN_TAIL_TICKS = 30;
    /** Extra ticks on top of the AI timeout before a pending generation counts as stuck. */
    private static final long LLM_STUCK_GRACE_TICKS = 60;
    /** Grace window for walking sessions before drifting apart ends the session. */
    private static final long SEPARATION_GRACE_TICKS = 60;
    /** Watchdog for a speaker who never acks line completion (forces turn advance + one audio-failure strike). */
    private static final long SPEECH_STUCK_TICKS = 30 * TICKS_PER_SECOND;
    /**
     * validate ends a session with AUDIO_FAILED once the session's consecutive failure count
     * reaches 2; failed playback, a missing speaker entity and the speech watchdog each record one
     * failure.
     */
    private static final int MAX_AUDIO_FAILURES = 2;
    /**
     * Upper bound on the number of memories relevantMemories returns for one turn's prompt; it is
     * paired with the budget below.
     */
    private static final int RELEVANT_MEMORY_LIMIT = 6;
    /**
     * Size budget handed to relevantMemories together with the limit above; how it is measured is
     * decided by the profile.
     */
    private static final int RELEVANT_MEMORY_BUDGET = 700;

    /**
     * Shared by every start path and the tick: it holds the active sessions and answers busy,
     * pair-cooldown and capacity questions; every registration goes through tryRegister.
     */
    private static final SocialConversationRegistry REGISTRY = new SocialConversationRegistry();
    /** Citizens the player has just talked to; their conversations must end. */
    private static final Set<CitizenIdentity> PLAYER_ENGAGED = ConcurrentHashMap.newKeySet();
    /** Session id -> the walking leader's position at walk start; used for the wander-away guard. */
    private static final Map<UUID, BlockPos> WALK_ANCHORS = new HashMap<>();
    /** Round-robin cursor into each colony's citizen list, so every citizen gets a turn. */
    private static final Map<Integer, Integer> SCAN_CURSOR = new HashMap<>();

    /**
     * Created lazily by executor() with double-checked locking; the server-stopping handler nulls
     * it and shuts the old pool down, so the next generation after a restart builds a fresh pool.
     */
    private static volatile ExecutorService llmExecutor;

    /**
     * Importance given to the shared-need note that each citizen learns about the other in
     * recognizeSharedNeeds.
     */
    private static final int SHARED_NEED_NOTE_IMPORTANCE = 24;
    /**
     * Strict threshold for needsFood: a saturation of 9.5 counts as hungry, while exactly 10.0
     * does not.
     */
    private static final double NEEDS_FOOD_BELOW_SATURATION = 10.0;

    /**
     * Static-only holder with no instances.
     */
    private SocialConversationManager() {
    }

    /**
     * A null citizen is ignored. The flag is consumed either by validate, which removes it for the
     * members of a running session, or by drainPlayerEngaged; while it stays set,
     * playerEngagementBlocksInitiation keeps the citizen from starting a new conversation.
     */
    public static void notifyPlayerEngaged(CitizenIdentity citizen) {
        if (citizen != null) {
            PLAYER_ENGAGED.add(citizen);
            debug("notifyPlayerEngaged: citizen #{} - any social session it is in will end next tick",
                    citizen.citizenId());
        }
    }

    /**
     * Whether this manager owns social conversations, i.e. the social feature is
     * enabled. False while the config isn't loaded.
     */
    public static boolean supersedesLegacyTracker() {
        try {
            return MineColoniesAIServerConfig.socialEnabled();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    public static int activeSessionCount() {
        return REGISTRY.activeCount();
    }

    /**
     * Immutable snapshot of the active social sessions, for read-only consumers.
     * Never mutate the returned sessions.
     */
    public static List<SocialConversationSession> activeSessionsSnapshot() {
        // The list is copied, so later registry changes don't show through it, but the session
        // objects inside are the live ones the tick mutates.
        return List.copyOf(REGISTRY.activeSessions());
    }

    /** Configured maximum concurrent local social sessions (at least 1); 1 when config isn't loaded. */
    public static int maxConcurrentSessions() {
        try {
            // A zero or negative configured value is clamped to 1, so callers always get a usable
            // cap.
            return Math.max(1, MineColoniesAIServerConfig.socialMaxConcurrent());
        } catch (IllegalStateException configNotLoaded) {
            return 1;
        }
    }

    // ------------------------------------------------------------------ events

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Passing the server sends each session through endSession, which stops movement and
        // clears bubbles; SHUTDOWN sessions write no memories.
        endAll(SocialConversationSession.EndReason.SHUTDOWN, event.getServer());
        PLAYER_ENGAGED.clear();
        // The field is swapped to null before shutdownNow, so a later executor() call never
        // returns the dead pool; generations finishing after their session ended are discarded by
        // onGenerationComplete.
        ExecutorService executor = llmExecutor;
        llmExecutor = null;
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Session timing (deadlines, gaps, watchdogs, cooldowns) uses the server tick count;
        // player-interaction checks use the level's game time instead.
        long now = server.getTickCount();
        // Skip the tick entirely while the config isn't loaded.
        boolean featureEnabled;
        try {
            featureEnabled = MineColoniesAIServerConfig.socialEnabled();
        } catch (IllegalStateException configNotLoaded) {
            return;
        }
        try {
            // With the feature off, non-player-initiated sessions are ended as DISABLED, which
            // writes no memories, while player-initiated ones keep ticking to their normal end.
            if (!featureEnabled) {
                // Player-initiated conversations keep ticking; all others end.
                endSessions(s -> !s.isPlayerInitiated(),
                        SocialConversationSession.EndReason.DISABLED, server, now);
                tickSessions(server, now);
                drainPlayerEngaged(server, now);
                REGISTRY.sweepOrphans();
                return; // no NEW autonomous conversations when disabled
            }
            tickSessions(server, now);
            drainPlayerEngaged(server, now);
            REGISTRY.sweepOrphans();
            // Clamped to at least 1 so the modulo below never divides by zero; with an interval of
            // 100, scans run at ticks 0, 100, 200 and so on.
            int scanInterval = Math.max(1, MineColoniesAIServerConfig.socialScanIntervalTicks());
            if (now % scanInterval == 0L) {
                debug("Scan triggered at tick={} gameTime={} activeSessions={}", now,
                        server.overworld().getGameTime(), REGISTRY.activeCount());
                scan(server, now);
            }
        } catch (RuntimeException unexpected) {
            // Social is optional and must never break the server tick.
            LOGGER.warn("Social conversation tick failed; continuing", unexpected);
        }
    }

    // --------------------------------------------------------------- lifecycle

    private static void tickSessions(MinecraftServer server, long now) {
        // A failure in one session is caught here and ends only that session with ERROR, so the
        // other sessions still tick.
        for (SocialConversationSession session : REGISTRY.activeSessions()) {
            if (session.isEnded()) {
                continue;
            }
            try {
                tickOneSession(server, session, now);
            } catch (RuntimeException failure) {
                LOGGER.warn("Social session {} failed; ending it", session.id(), failure);
                endSession(server, session, SocialConversationSession.EndReason.ERROR, now);
            }
        }
    }

    /**
     * The order is fixed: resolve both citizens, validate, drive movement, mark started, run the
     * speech watchdog, schedule a turn or wind down, then end the session once the wind-down tail
     * has passed.
     */
    private static void tickOneSession(MinecraftServer server, SocialConversationSession session, long now) {
        ICitizenData dataA = findCitizen(server, session.a());
        ICitizenData dataB = findCitizen(server, session.b());
        // An unloaded entity becomes null here, and validate then reports it as DIED.
        AbstractEntityCitizen entA = dataA == null ? null : dataA.getEntity().orElse(null);
        AbstractEntityCitizen entB = dataB == null ? null : dataB.getEntity().orElse(null);

        SocialConversationSession.EndReason reason =
                validate(server, session, dataA, dataB, entA, entB, now);
        if (reason != null) {
            debug("Session {}: validate -> ending, reason={}", session.id(), reason);
            endSession(server, session, reason, now);
            return;
        }

        // Movement side: walking sessions drive the leader/follower movement;
        // stationary sessions begin and then tick the stationary hold.
        if (session.mode() == SocialConversationSession.Mode.WALKING) {
            // Only walking sessions reach this branch; startSession sets a leader only when
            // walking is chosen, and command sessions are stationary with a null leader.
            AbstractEntityCitizen leader = session.leader().equals(session.a()) ? entA : entB;
            AbstractEntityCitizen follower = session.leader().equals(session.a()) ? entB : entA;
            if (session.phase() == SocialConversationSession.Phase.STARTING) {
                SocialConversationMovement.beginWalking(leader, follower);
                // The leader's starting block is stored per session so tickWalking can judge how
                // far the pair has wandered; endSession removes the entry.
                WALK_ANCHORS.put(session.id(), leader.blockPosition());
            } else {
                SocialConversationMovement.WalkStatus status =
                        SocialConversationMovement.tickWalking(leader, follower,
                                WALK_ANCHORS.get(session.id()));
                // Any walk status other than OK ends the session as NAV_FAILED on this same tick.
                if (status != SocialConversationMovement.WalkStatus.OK) {
                    endSession(server, session, SocialConversationSession.EndReason.NAV_FAILED, now);
                    return;
                }
            }
        } else {
            if (session.phase() == SocialConversationSession.Phase.STARTING) {
                SocialConversationMovement.beginStationary(entA, entB);
            } else {
                SocialConversationMovement.tickStationary(entA, entB);
            }
        }
        // Runs after the movement step, so the STARTING branches above see the phase before it is
        // advanced.
        session.markStarted();

        // Turn scheduling.
        int maxTurns = Math.max(2, MineColoniesAIServerConfig.socialMaxTurns());
        long minGap = Math.max(1, MineColoniesAIServerConfig.socialMinTurnGapTicks());

        // Watchdog: a speaker who never acks completion must not wedge the turn loop.
        if (session.isSpeakingStuck(now, SPEECH_STUCK_TICKS)) {
            debug("Session {}: SPEECH watchdog fired for speaker #{}; forcing turn advance",
                    session.id(), session.currentSpeaker().citizenId());
            session.recordAudioFailure();
            session.completeSpeaking(now);
        }

        if (session.phase() == SocialConversationSession.Phase.ACTIVE) {
            // Wind-down waits for the IDLE stage so an in-flight generation or spoken line can
            // finish; with maxTurns 6, it begins on the first tick after the sixth line completes.
            if (session.turnsSpoken() >= maxTurns
                    && session.turnStage() == SocialConversationSession.TurnStage.IDLE) {
                session.beginWindDown();
            } else if (session.canRequestTurn(now, maxTurns, minGap)) {
                requestTurn(server, session, dataA, dataB, now);
            }
        }

        // The 30-tick tail lets the last bubble or audio play out before the session ends as
        // COMPLETED.
        if (session.readyToEndWindDown(now, WIND_DOWN_TAIL_TICKS)) {
            endSession(server, session, SocialConversationSession.EndReason.COMPLETED, now);
        }
    }

    /** Returns an end reason if the session must stop now, else null. */
    private static SocialConversationSession.EndReason validate(
            MinecraftServer server, SocialConversationSession session,
            ICitizenData dataA, ICitizenData dataB,
            AbstractEntityCitizen entA, AbstractEntityCitizen entB, long now) {
        // Checks run in order and the first match wins, so a missing citizen reports DESPAWNED
        // even if other conditions also hold.
        if (dataA == null || dataB == null) {
            return SocialConversationSession.EndReason.DESPAWNED;
        }
        if (entA == null || entB == null || !entA.isAlive() || !entB.isAlive()) {
            return SocialConversationSession.EndReason.DIED;
        }
        // Entities in different levels are treated like a despawn; the levels are compared by
        // reference.
        if (entA.level() != entB.level()) {
            return SocialConversationSession.EndReason.DESPAWNED;
        }
        // The non-short-circuit | removes both members' flags even when the first is set; with ||
        // a flag on b would linger and keep b from starting conversations later.
        if (PLAYER_ENGAGED.remove(session.a()) | PLAYER_ENGAGED.remove(session.b())) {
            return SocialConversationSession.EndReason.PLAYER_ENGAGED;
        }
        // A recent player interaction with either member ends the session, unless
        // the session itself was started by a player.
        CitizenProfile profileA = profileOf(server, dataA);
        CitizenProfile profileB = profileOf(server, dataB);
        if (!session.isPlayerInitiated()
                && anyRecentPlayerInteraction(profileA, profileB, entA.level().getGameTime())) {
            return SocialConversationSession.EndReason.PLAYER_ENGAGED;
        }
        // Sleep, sickness, mourning, eating or a critical AI state of either member, or a raid on
        // A's colony, ends the session as ESCALATED.
        if (isCriticalState(dataA) || isCriticalState(dataB) || colonyRaided(dataA)) {
            return SocialConversationSession.EndReason.ESCALATED;
        }
        if (session.isExpired(now)) {
            return SocialConversationSession.EndReason.DEADLINE;
        }
        // The stuck limit is the smaller of the session duration and the AI timeout plus 60 ticks;
        // with a 20 second timeout and a 60 second duration, the result is min(1200, 400 + 60) =
        // 460 ticks. The fallback is 500 ticks if the timeout can't be read.
        long stuckAfter = MineColoniesAIServerConfig.socialMaxDurationSeconds() * (long) TICKS_PER_SECOND;
        long llmTimeoutTicks;
        try {
            llmTimeoutTicks = MineColoniesAIServerConfig.aiTimeoutSeconds() * (long) TICKS_PER_SECOND
                    + LLM_STUCK_GRACE_TICKS;
        } catch (IllegalStateException configNotLoaded) {
            llmTimeoutTicks = 500L;
        }
        if (session.isLlmStuck(now, Math.min(stuckAfter, llmTimeoutTicks))) {
            return SocialConversationSession.EndReason.LLM_UNAVAILABLE;
        }
        // This reads the session's consecutive count, so isolated failures separated by successful
        // playback need not end the session.
        if (session.consecutiveAudioFailures() >= MAX_AUDIO_FAILURES) {
            return SocialConversationSession.EndReason.AUDIO_FAILED;
        }
        // Distances are compared squared, so a 6-block limit becomes 36. Walking pairs get a
        // 60-tick grace before drifting apart ends the session; stationary pairs pass zero grace.
        if (session.separationChecked()) {
            double maxPair = MineColoniesAIServerConfig.socialMaxPairDistance();
            double distanceSq = entA.distanceToSqr(entB);
            long grace = session.mode() == SocialConversationSession.Mode.WALKING
                    ? SEPARATION_GRACE_TICKS : 0L;
            if (session.updateSeparation(distanceSq, maxPair * maxPair, now, grace)) {
                return SocialConversationSession.EndReason.SEPARATED;
            }
        }
        return null;
    }

    /**
     * Runs on the server thread. It reads everything the prompt needs here, because the worker
     * thread only calls the AI service with the finished context.
     */
    private static void requestTurn(
            MinecraftServer server, SocialConversationSession session,
            ICitizenData dataA, ICitizenData dataB, long now) {
        // The speaker for this turn decides which data is the speaker and which is the addressee.
        boolean speakerIsA = session.speakerForTurn().equals(session.a());
        ICitizenData speakerData = speakerIsA ? dataA : dataB;
        ICitizenData addresseeData = speakerIsA ? dataB : dataA;
        CitizenIdentity speakerId = session.speakerForTurn();

        // validate ran earlier in this same tick and confirmed the speaker's entity is loaded and
        // alive, which is why orElseThrow is used here.
        ServerLevel level = (ServerLevel) speakerData.getEntity().orElseThrow().level();
        CitizenProfile speakerProfile = CitizenIntegration.profile(level, speakerData);
        CitizenProfile addresseeProfile = CitizenIntegration.profile(level, addresseeData);

        // The first turn gets an opening cue naming the addressee; later turns get
        // the last spoken line.
        String prompt = session.turnsSpoken() == 0
                ? openingCue(addresseeData)
                : session.lastLineText();
        // With a blank prompt, the profile's context window is used. Otherwise memories are ranked
        // against the prompt and the addressee's "citizen:<id>" subject, within the limit and
        // budget above.
        List<CitizenMemory> memories = prompt.isBlank()
                ? speakerProfile.contextWindow()
                : speakerProfile.relevantMemories(prompt,
                        "citizen:" + addresseeData.getId(), now, RELEVANT_MEMORY_LIMIT, RELEVANT_MEMORY_BUDGET);

        // Bundles the speaker's name, colony, job, traits, values, chosen memories, relationship
        // with the addressee and current emotion text into the speaker side of the shared context.
        SharedTranscriptContextBuilder.Speaker speaker = new SharedTranscriptContextBuilder.Speaker(
                speakerId, speakerProfile.lastKnownName(), speakerProfile.colonyName(),
                speakerProfile.lastKnownJob(), speakerProfile.traits(), speakerProfile.forceValues(),
                memories,
                speakerProfile.relationshipWith(CitizenIdentity.from(addresseeData)),
                CitizenEmotionEvents.renderForPrompt(speakerProfile, now));
        SharedTranscriptContextBuilder.Addressee addressee =
                new SharedTranscriptContextBuilder.Addressee(
                        addresseeData.getName(), CitizenObserverJob.of(addresseeData),
                        addresseeProfile.traits(), familyRelation(speakerData, addresseeData));
        // Combines a world snapshot of the speaker with its profile and the same memory list, so
        // both context blocks agree on what the speaker remembers.
        UnifiedCitizenContext unified = UnifiedCitizenContext.of(
                CitizenWorldSnapshotCollector.capture(level, speakerData), speakerProfile,
                memories, null);

        // Colony social layer: reputation, colony mood and gossip.
        int colonyId = speakerData.getColony() == null ? -1 : speakerData.getColony().getID();
        // Reputation is looked up by the addressee's serialized identity within the speaker's
        // colony; a speaker without a colony uses id -1.
        SharedTranscriptContextBuilder.ColonySocial colonySocial =
                new SharedTranscriptContextBuilder.ColonySocial(
                        ColonySocialManager.reputationOf(colonyId, CitizenIdentity.from(addresseeData).serialized()),
                        ColonySocialManager.colonyMoodFor(colonyId),
                        ColonySocialManager.gossipSnippetsFor(
                                speakerProfile, ColonySocialManager.selfKeysOf(addresseeData), now));

        // Grounded colony locations, when enabled in the config.
        GroundedLocations groundedLocations =
                groundedLocationsSafe()
                        ? GroundedLocationsCollector
                        .capture(speakerData.getColony())
                        : GroundedLocations.EMPTY;

        // Colony reality facts for the speaker, when enabled in the config.
        var realityProfile = colonyRealitySafe()
                ? ColonyRealitySnapshot.speakerProfile(speakerData.getColony(), speakerData,
                        List.of(addresseeData.getId()))
                : SpeakerRealityProfile.EMPTY;

        // History is capped at MAX_SHARED_HISTORY_LINES of the shared transcript, so long sessions
        // keep a bounded prompt.
        CitizenAIContext context = SharedTranscriptContextBuilder.build(
                speaker, addressee, session.transcriptLines(SharedTranscriptContextBuilder.MAX_SHARED_HISTORY_LINES), prompt,
                sceneDescription(level, speakerProfile.colonyName()), now, unified, colonySocial,
                groundedLocations, realityProfile);

        // Reserve the turn now; generate off-tick.
        session.markTurnRequested(now);
        // Captured as a plain string, so the async callback doesn't need to resolve the citizen
        // again just to log its name.
        String speakerName = speakerData.getName();
        debug("Session {}: TURN_START speaker=#{} '{}' turn={} (prompt {} chars, shared history {} line(s))",
                session.id(), speakerData.getId(), speakerName, session.turnsSpoken() + 1,
                prompt.length(), session.transcriptLines(SharedTranscriptContextBuilder.MAX_SHARED_HISTORY_LINES).size());
        // The callback goes back through server.execute, so onGenerationComplete runs on the
        // server thread. It carries the session id, not the session object, and looks the session
        // up again before using it.
        CompletableFuture
                .supplyAsync(() -> CitizenAIService.generateResponse(context), executor())
                .whenComplete((result, error) -> server.execute(() ->
                        onGenerationComplete(server, session.id(), speakerId, speakerName, result, error)));
        debug("Session {}: LLM task submitted for #{} on the worker executor",
                session.id(), speakerData.getId());
    }

    /**
     * The result is accepted only if the session still exists, is not ended, is ACTIVE and is in
     * the GENERATING stage; otherwise it is dropped and any in-flight marker is cleared.
     */
    private static void onGenerationComplete(
            MinecraftServer server, UUID sessionId, CitizenIdentity speakerId, String speakerName,
            Optional<CitizenAIResponse> result, Throwable error) {
        // endSession flags a session ended before tearing it down, so a generation that completes
        // afterwards stops here.
        SocialConversationSession session = REGISTRY.session(sessionId).orElse(null);
        if (session == null || session.isEnded()) {
            debug("Session {}: LLM result arrived after the session ended; discarded", sessionId);
            return; // session/server gone
        }
        long now = server.getTickCount();
        if (session.phase() != SocialConversationSession.Phase.ACTIVE
                || session.turnStage() != SocialConversationSession.TurnStage.GENERATING) {
            debug("Session {}: LLM result arrived while phase={} stage={}; discarded",
                    sessionId, session.phase(), session.turnStage());
            session.clearLlmInFlight();
            return;
        }

        // An error, a null result or an empty Optional all collapse to "", and that empty string
        // takes the wind-down path below.
        String text = (error == null && result != null && result.isPresent())
                ? result.get().text().strip() : "";
        debug("Session {}: GENERATION_COMPLETE speaker=#{} '{}': {} ({} chars){}",
                sessionId, speakerId.citizenId(), speakerName,
                error != null ? "ERROR " + error.getClass().getSimpleName()
                        : (text.isBlank() ? "empty" : "ok"),
                text.length(), preview(text));
        // Logged at info level regardless of the debug flag; transcriptText caps the copy at 1000
        // characters.
        if (!text.isBlank()) {
            LOGGER.info("[SOCIAL CHAT] #{} '{}' -> #{} '{}': {}",
                    speakerId.citizenId(), speakerName,
                    session.other(speakerId).citizenId(), session.other(speakerId).serialized(),
                    transcriptText(text));
        }
        // An empty or failed generation winds the session down instead of ending it with an error,
        // so memories can still be written if the session was meaningful.
        if (text.isBlank()) {
            // Failure is non-fatal: wind down gracefully rather than erroring.
            session.clearLlmInFlight();
            session.beginWindDown();
            return;
        }
        // beginSpeaking can refuse a stale result; the line is then dropped without changing the
        // turn.
        if (!session.beginSpeaking(speakerId, speakerName, text, now)) {
            debug("Session {}: beginSpeaking rejected (stale); discarded", sessionId);
            session.clearLlmInFlight();
            return;
        }

        // The citizens are resolved again because they may have unloaded during generation; each
        // step below tolerates a null entity.
        ICitizenData speakerData = findCitizen(server, speakerId);
        ICitizenData otherData = findCitizen(server, session.other(speakerId));
        AbstractEntityCitizen speakerEntity = speakerData == null
                ? null : speakerData.getEntity().orElse(null);
        AbstractEntityCitizen otherEntity = otherData == null
                ? null : otherData.getEntity().orElse(null);

        // Log mechanical contradictions in the final spoken line (never rewrite it).
        if (speakerData != null) {
            // The reality audit only logs contradictions in the line and never changes it; any
            // failure is swallowed.
            try {
                SpeakerRealityProfile speakerReality =
                        ColonyRealitySnapshot.speakerProfile(
                                speakerData.getColony(), speakerData, List.of());
                DialogueRealityLog.review(
                        speakerName, text, speakerReality, List.of());
            } catch (RuntimeException ignored) {
                // Auditing is best-effort observability; never affects play.
            }
        }

        // Conversation flourish: face each other and play a speaking gesture.
        if (speakerEntity != null && otherEntity != null) {
            // Both entities must be present for the gesture; the arm swing and particles are
            // cosmetic and guarded.
            SocialConversationMovement.faceEachOther(speakerEntity, otherEntity);
            try {
                speakerEntity.swing(InteractionHand.MAIN_HAND);
            } catch (RuntimeException ignored) {
            }
            emitParticles(speakerEntity);
        }

        // Text fallback / visual cue for everyone in earshot.
        debug("Session {}: SPEECH_START speaker=#{} '{}'", sessionId, speakerId.citizenId(), speakerName);
        // Without a loaded speaker entity, no bubble is shown, but the turn still completes below.
        if (speakerEntity != null) {
            speechBubbleStart(sessionId, speakerEntity, text);
        }

        // Text-only mode finishes at once with played=true, which records a success and advances
        // the turn on this same tick.
        if (!voicePipelineActive()) {
            // No active voice pipeline: complete the turn right away as text-only.
            debug("Session {}: SPEECH_SKIPPED (text-only) speaker=#{}", sessionId, speakerId.citizenId());
            finishSpeech(server, sessionId, speakerId, speakerName, true);
            return;
        }

        // Voice pipeline: the generated line is synthesized in THIS citizen's voice and
        // streamed to nearby players. The reply to completion arrives off-tick.
        ServerLevel level = speakerEntity != null && speakerEntity.level() instanceof ServerLevel sl ? sl : null;
        // A missing speaker or level completes the turn with played=false, which counts toward the
        // consecutive audio failure limit.
        if (speakerData == null || level == null) {
            finishSpeech(server, sessionId, speakerId, speakerName, false);
            return;
        }
        try {
            SpeechData speechData = SpeechData.from(text);
            // Speaks at active-conversation priority, keyed by the session id. The turn advances
            // only when the async completion arrives, and counts as played only if there was no
            // error and the result is exactly TRUE; a null result counts as failed.
            SimpleVoiceChatRuntime.speakAsync(level, speakerData, speechData,
                            SpeechPriority.ACTIVE_CONVERSATION, sessionId.toString())
                    .whenComplete((played, speechError) -> server.execute(() ->
                            finishSpeech(server, sessionId, speakerId, speakerName,
                                    speechError == null && Boolean.TRUE.equals(played))));
        } catch (LinkageError | RuntimeException unavailable) {
            // Voice is a progressive enhancement: fall back to text-only.
            debug("Session {}: speakAsync dispatch failed ({}); continuing text-only",
                    sessionId, unavailable.getClass().getSimpleName());
            // LinkageError is caught too, so missing voice classes fall back to text and count as
            // a success, not a failure.
            finishSpeech(server, sessionId, speakerId, speakerName, true);
        }
    }

    /**
     * Reached either straight from onGenerationComplete or from the voice completion through
     * server.execute; in both cases it runs on the server thread.
     */
    private static void finishSpeech(
            MinecraftServer server, UUID sessionId, CitizenIdentity speakerId, String speakerName,
            boolean played) {
        SocialConversationSession session = REGISTRY.session(sessionId).orElse(null);
        if (session == null || session.isEnded()) {
            debug("Session {}: audio completion arrived after the session ended; not advancing", sessionId);
            return;
        }
        // Only a SPEAKING stage may be advanced, so a late callback after the watchdog doesn't
        // advance the turn twice.
        if (session.turnStage() != SocialConversationSession.TurnStage.SPEAKING) {
            // The watchdog already advanced this turn (a late audio callback); never double-advance.
            debug("Session {}: audio completion for a turn already advanced (stage={}); ignored",
                    sessionId, session.turnStage());
            return;
        }
        long now = server.getTickCount();
        // Success or failure is recorded before completeSpeaking, so the next tick's validate sees
        // the updated failure count.
        if (played) {
            session.recordAudioSuccess();
        } else {
            session.recordAudioFailure();
        }
        CitizenIdentity next = session.other(speakerId);
        debug("Session {}: SPEECH_COMPLETE speaker=#{} '{}' played={}",
                sessionId, speakerId.citizenId(), speakerName, played);
        // After the turn advances, only the speaker's bubble is cleared; the other member's bubble
        // is cleared when that member finishes its own line.
        session.completeSpeaking(now);
        debug("Session {}: TURN_ADVANCE #{} -> #{}", sessionId, speakerId.citizenId(), next.citizenId());
        ICitizenData speakerData = findCitizen(server, speakerId);
        speechBubbleEnd(sessionId, speakerData == null ? null : speakerData.getEntity().orElse(null));
    }

    // -------------------------------------------------------------- initiation

    private static void scan(MinecraftServer server, long now) {
        // Capacity is checked once up front; with a cap of 3 and 3 active sessions, the whole scan
        // is skipped.
        int maxConcurrent = Math.max(1, MineColoniesAIServerConfig.socialMaxConcurrent());
        if (REGISTRY.atCapacity(maxConcurrent)) {
            debug("Scan: already at capacity ({}/{}); skipping", REGISTRY.activeCount(), maxConcurrent);
            return;
        }
        double radius = MineColoniesAIServerConfig.socialInitiationRadius();
        int perScan = Math.max(1, MineColoniesAIServerConfig.socialInitiatorsPerScan());
        double baseChance = MineColoniesAIServerConfig.socialBaseInitiationChance();
        boolean allowChildren = MineColoniesAIServerConfig.socialAllowChildren();
        // Counted only for the debug line below.
        int totalColonies = IColonyManager.getInstance().getAllColonies().size();
        debug("Scan: config radius={} initiatorsPerScan={} maxConcurrent={} baseChance={} allowChildren={}; "
                        + "{} colony(ies) known across the server",
                fmt(radius), perScan, maxConcurrent, fmt(baseChance), allowChildren, totalColonies);
        // Each colony is visited inside the level that matches its dimension, and capacity is
        // checked again per colony because sessions started earlier in this scan count against it.
        for (ServerLevel level : server.getAllLevels()) {
            for (IColony colony : IColonyManager.getInstance().getAllColonies()) {
                if (!colony.getDimension().equals(level.dimension())) {
                    continue;
                }
                if (REGISTRY.atCapacity(maxConcurrent)) {
                    debug("Scan: reached capacity mid-scan; stopping");
                    return;
                }
                // The per-colony switch falls back to the server default and reads as disabled if
                // it fails.
                boolean colonyEnabled = socialEnabledFor(level, colony);
                boolean raided = safelyRaided(colony);
                List<ICitizenData> citizens = colony.getCitizenManager().getCitizens();
                debug("Colony {} ('{}') in {}: citizens={} socialEnabledForColony={} raided={}",
                        colony.getID(), colony.getName(), level.dimension().location(),
                        citizens.size(), colonyEnabled, raided);
                if (!colonyEnabled) {
                    debug("Colony {}: social conversations disabled for this colony; skipping", colony.getID());
                    continue;
                }
                // At least two citizens are needed to form a pair.
                if (citizens.size() < 2) {
                    debug("Colony {}: fewer than 2 citizens; skipping", colony.getID());
                    continue;
                }

                // Round-robin: start scanning from a per-colony cursor so every citizen
                // gets rolled eventually.
                int start = SCAN_CURSOR.getOrDefault(colony.getID(), 0);
                // The cursor advances by perScan every scan, whether or not a session starts, and
                // floorMod wraps it. With 5 citizens, perScan 2 and cursor 4, indices 4 and 0 are
                // tried, and the next scan starts at 6, which wraps to 1 and 2.
                SCAN_CURSOR.put(colony.getID(), start + perScan);
                boolean started = false;
                // The loop stops at the first successful start, so a colony gets at most one new
                // conversation per scan.
                for (int k = 0; k < perScan; k++) {
                    ICitizenData initiator = citizens.get(
                            Math.floorMod(start + k, citizens.size()));
                    if (tryStartFrom(level, colony, initiator, radius, baseChance,
                            allowChildren, raided, now)) {
                        started = true;
                        break; // one conversation per colony per scan
                    }
                }
                if (!started) {
                    debug("Colony {}: no conversation started this scan "
                                    + "(tried {} rotating initiator(s) from index {})",
                            colony.getID(), perScan, start);
                }
            }
        }
    }

    /**
     * Tries one initiator: checks its own eligibility, then rolls the initiation
     * probability independently for every eligible pair in range, nearest first.
     * Returns true if a session started.
     */
    private static boolean tryStartFrom(
            ServerLevel level, IColony colony, ICitizenData initiator, double radius,
            double baseChance, boolean allowChildren, boolean raided, long now) {
        // Eligibility is judged before the loaded-entity check, so the ineligible reason is logged
        // first; the view reports an unloaded citizen as not loaded.
        AbstractEntityCitizen initEntity = initiator.getEntity().orElse(null);
        debug("Colony {}: initiator #{} '{}' entityId={}", colony.getID(), initiator.getId(),
                initiator.getName(), initEntity == null ? "unloaded" : initEntity.getId());
        SocialEligibility.View initView = viewOf(level, initiator, allowChildren);
        Optional<String> initReason = SocialEligibility.ineligibleReason(initView);
        if (initReason.isPresent()) {
            debug("  initiator #{} ineligible: {}", initiator.getId(), initReason.get());
            return false;
        }
        if (initEntity == null) {
            debug("  initiator #{} has no loaded entity; skipping", initiator.getId());
            return false;
        }
        debug("  initiator #{} eligibility: PASS", initiator.getId());

        // Nearby citizens, nearest first.
        AABB box = initEntity.getBoundingBox().inflate(radius);
        // The query box is a cube around the initiator, so corner entities can lie beyond the
        // radius; pairIneligibleReason applies the true distance check using distanceSq.
        List<AbstractEntityCitizen> nearby = level.getEntitiesOfClass(
                AbstractEntityCitizen.class, box,
                other -> other != initEntity && other.isAlive());
        // Sorting nearest first means rolls are made in distance order and the closest eligible
        // partner that passes its roll wins.
        nearby.sort(Comparator.comparingDouble(initEntity::distanceToSqr));
        debug("  initiator #{}: {} other citizen(s) inside the {}-block query box",
                initiator.getId(), nearby.size(), fmt(radius));
        List<ICitizenData> eligibleCandidates = new ArrayList<>();
        for (AbstractEntityCitizen candidateEntity : nearby) {
            // Entities without citizen data are skipped.
            ICitizenData candidate = candidateEntity.getCitizenData();
            if (candidate == null) {
                continue;
            }
            double distanceSq = initEntity.distanceToSqr(candidateEntity);
            debug("  candidate #{} '{}' entityId={} distance={} (5-block limit is {})",
                    candidate.getId(), candidate.getName(), candidateEntity.getId(),
                    fmt(Math.sqrt(distanceSq)), fmt(radius));
            SocialEligibility.View candView = viewOf(level, candidate, allowChildren);
            // The pair cooldown is set by unregister when one of this pair's earlier sessions
            // ended.
            boolean pairCooldown = REGISTRY.pairOnCooldown(
                    initView.identity(), candView.identity(), now);
            Optional<String> pairReason = SocialEligibility.pairIneligibleReason(
                    initView, candView, distanceSq, radius, raided, pairCooldown);
            if (pairReason.isPresent()) {
                debug("  pair #{}<->#{} rejected: {}", initiator.getId(), candidate.getId(),
                        pairReason.get());
                continue;
            }
            debug("  pair #{}<->#{} eligibility: PASS", initiator.getId(), candidate.getId());
            eligibleCandidates.add(candidate);
        }
        if (eligibleCandidates.isEmpty()) {
            return false;
        }
        // Traits, leisure and working state belong to the initiator, so they are read once and
        // reused for every candidate roll.
        Map<PersonalityTrait, Integer> traits = profileTraits(level, initiator);
        int leisure = safeLeisureTime(initiator);
        boolean working = isWorking(initiator);
        // Scan-bucketed determinism: roughly one evaluation per scan cycle per pair.
        long scanBucket = now / Math.max(1, MineColoniesAIServerConfig.socialScanIntervalTicks());
        debug("  initiator #{}: {} eligible candidate(s); rolling once per pair "
                        + "(sociability={} humor={} empathy={} leisure={} working={})",
                initiator.getId(), eligibleCandidates.size(),
                traits.getOrDefault(PersonalityTrait.SOCIABILITY, 0),
                traits.getOrDefault(PersonalityTrait.HUMOR, 0),
                traits.getOrDefault(PersonalityTrait.EMPATHY, 0), leisure, working);

        for (ICitizenData candidate : eligibleCandidates) {
            // Integer division of the tick by the scan interval gives the bucket, so a pair keeps
            // the same roll within one scan interval; with an interval of 100, ticks 1200 to 1299
            // all fall in bucket 12.
            long seed = SocialInitiationDecision.pairSeed(
                    initView.identity().serialized(),
                    CitizenIdentity.from(candidate).serialized(), scanBucket);
            // The probability and roll are recomputed only for the debug trace; the start decision
            // itself comes only from shouldInitiate.
            boolean start = SocialInitiationDecision.shouldInitiate(
                    traits, leisure, working, baseChance, seed);
            if (debugEnabled()) {
                double chance = SocialInitiationDecision.probability(
                        traits, leisure, working, baseChance);
                double roll = SocialInitiationDecision.roll(seed);
                debug("  pair #{}<->#{} chance={} roll={} result={}",
                        initiator.getId(), candidate.getId(), fmt(chance), fmt(roll),
                        start ? "START" : "NO_START");
            }
            // A passing roll can still fail to register; the loop then tries the next candidate
            // rather than giving up on this initiator.
            if (start && startSession(level, colony, initiator, candidate, now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walking needs both the config switch and a draw below the walking probability. The Random is
     * seeded from both identities' hashes and the tick; with a probability of 0.25, roughly a
     * quarter of such starts walk.
     */
    private static boolean startSession(
            ServerLevel level, IColony colony, ICitizenData a, ICitizenData b, long now) {
        CitizenIdentity idA = CitizenIdentity.from(a);
        CitizenIdentity idB = CitizenIdentity.from(b);
        int maxConcurrent = Math.max(1, MineColoniesAIServerConfig.socialMaxConcurrent());
        boolean walking = MineColoniesAIServerConfig.socialWalkingEnabled()
                && new Random((long) idA.serialized().hashCode() * 7 + idB.serialized().hashCode() + now)
                        .nextDouble() < MineColoniesAIServerConfig.socialWalkingProbability();

        SocialConversationSession.Mode mode = walking
                ? SocialConversationSession.Mode.WALKING
                : SocialConversationSession.Mode.STATIONARY;
        // The leader stays null for stationary sessions; tickOneSession uses it only in walking
        // mode.
        CitizenIdentity leader = null;
        if (walking) {
            CitizenProfile pa = CitizenIntegration.profile(level, a);
            CitizenProfile pb = CitizenIntegration.profile(level, b);
            leader = LeaderSelection.chooseLeader(idA, pa.traits(), idB, pb.traits());
        }
        // Deadline in ticks: a 45 second limit started at tick 1000 expires at tick 1900, after
        // which validate reports DEADLINE.
        long deadline = now + MineColoniesAIServerConfig.socialMaxDurationSeconds() * (long) TICKS_PER_SECOND;
        SocialConversationSession session = new SocialConversationSession(
                UUID.randomUUID(), idA, idB, colony.getID(), mode, leader, now, deadline);
        debug("Creating session: #{} '{}' <-> #{} '{}' mode={}{}",
                a.getId(), a.getName(), b.getId(), b.getName(), mode,
                walking ? " leader=#" + (leader.equals(idA) ? a.getId() : b.getId()) : "");
        // tryRegister checks the busy/cooldown/capacity invariants before registering.
        if (!REGISTRY.tryRegister(session, maxConcurrent, now)) {
            debug("  registry rejected the session (busy / pair cooldown / capacity)");
            return false;
        }
        debug("  session {} registered ({} active); the session tick will now drive turns",
                session.id(), REGISTRY.activeCount());
        LOGGER.debug("Social conversation started: {} <-> {} ({}), colony {}",
                idA.serialized(), idB.serialized(), mode, colony.getID());
        // Reached only after the registry accepted the session; the tick drives it from here on.
        return true;
    }

    // ------------------------------------------------- /minecoloniesai chat path

    /** Outcome of a command-started conversation attempt (user-facing). */
    public enum CommandStartResult {
        STARTED(true, "Started a voiced conversation between the two citizens; "
                + "they will talk over the next few moments."),
        CITIZEN_BUSY(false, "One of those citizens is already in a conversation. "
                + "Try again in a moment."),
        AT_CAPACITY(false, "Too many conversations are already running right now. "
                + "Try again shortly."),
        NOT_LOADED(false, "Both citizens must be loaded and alive to talk."),
        DIFFERENT_LEVEL(false, "Those two citizens are in different dimensions."),
        SAME_CITIZEN(false, "Choose two different citizens."),
        INVALID_CITIZEN(false, "Could not resolve one of the citizens."),
        ERROR(false, "Could not start the conversation. Check the server log for details.");

        /**
         * STARTED is the only constant with success true; every other constant carries a refusal
         * or error message for the player.
         */
        private final boolean success;
        private final String message;

        CommandStartResult(final boolean success, final String message) {
            this.success = success;
            this.message = message;
        }

        public boolean success() {
            return success;
        }

        public String message() {
            return message;
        }
    }

    /**
     * Starts an admin-requested stationary conversation for the /minecoloniesai
     * commands. The session is marked player-initiated, registered under the
     * normal registry invariants, and then driven by the regular session tick.
     * Both entities must be loaded and alive, and neither citizen may already be
     * in a conversation.
     */
    public static CommandStartResult startCommandConversation(
            ServerLevel level, ICitizenData a, ICitizenData b) {
        // Any RuntimeException during the checks or registration is logged and returned as ERROR
        // rather than thrown back to the command.
        try {
            if (level == null || a == null || b == null) {
                return CommandStartResult.INVALID_CITIZEN;
            }
            CitizenIdentity idA = CitizenIdentity.from(a);
            CitizenIdentity idB = CitizenIdentity.from(b);
            // Identities are compared, so two references to the same citizen are refused.
            if (idA.equals(idB)) {
                return CommandStartResult.SAME_CITIZEN;
            }
            AbstractEntityCitizen entA = a.getEntity().orElse(null);
            AbstractEntityCitizen entB = b.getEntity().orElse(null);
            // Both entities must already be loaded and alive; this path never waits for them.
            if (entA == null || entB == null || !entA.isAlive() || !entB.isAlive()) {
                return CommandStartResult.NOT_LOADED;
            }
            if (entA.level() != entB.level()) {
                return CommandStartResult.DIFFERENT_LEVEL;
            }
            int maxConcurrent = Math.max(1, MineColoniesAIServerConfig.socialMaxConcurrent());
            // Busy is checked before capacity, so a busy citizen reports CITIZEN_BUSY even when
            // the server is also at capacity.
            if (REGISTRY.isBusy(idA) || REGISTRY.isBusy(idB)) {
                debug("Command conversation refused: citizen #{} or #{} is already in a conversation",
                        a.getId(), b.getId());
                return CommandStartResult.CITIZEN_BUSY;
            }
            if (REGISTRY.atCapacity(maxConcurrent)) {
                debug("Command conversation refused: at capacity ({}/{})", REGISTRY.activeCount(), maxConcurrent);
                return CommandStartResult.AT_CAPACITY;
            }
            // Tick count and deadline use the same server-tick basis as autonomous sessions.
            long now = level.getServer().getTickCount();
            long deadline = now + MineColoniesAIServerConfig.socialMaxDurationSeconds()
                    * (long) TICKS_PER_SECOND;
            // Always stationary with no leader, and filed under A's colony; if A has no colony,
            // the exception is caught and reported as ERROR.
            SocialConversationSession session = new SocialConversationSession(
                    UUID.randomUUID(), idA, idB, a.getColony().getID(),
                    SocialConversationSession.Mode.STATIONARY, null, now, deadline);
            // Marked before registration, so the session keeps ticking while the feature is
            // disabled and is not ended by its members' recent player interaction.
            session.markPlayerInitiated();
            // Uses the four-argument registration; if it still rejects, for example because
            // another path claimed a citizen after the checks above, the result is reported as
            // CITIZEN_BUSY.
            if (!REGISTRY.tryRegister(session, maxConcurrent, now, true)) {
                debug("Command conversation refused: registry rejected (race on the busy lock)");
                return CommandStartResult.CITIZEN_BUSY;
            }
            LOGGER.info("[SOCIAL] /minecoloniesai conversation started a voiced session: #{} '{}' <-> #{} '{}' (colony {})",
                    a.getId(), a.getName(), b.getId(), b.getName(), a.getColony().getID());
            debug("Command session {} registered; the session tick will drive turns -> LLM -> per-citizen voice -> TTS -> RVC -> Simple Voice Chat",
                    session.id());
            return CommandStartResult.STARTED;
        } catch (RuntimeException failure) {
            LOGGER.warn("Failed to start /minecoloniesai conversation voiced session", failure);
            return CommandStartResult.ERROR;
        }
    }

    // ---------------------------------------------------------------- teardown

    private static void endSession(
            MinecraftServer server, SocialConversationSession session,
            SocialConversationSession.EndReason reason, long now) {
        // Safe to call repeatedly; a second call for the same session returns here without undoing
        // or repeating teardown.
        if (session.isEnded()) {
            return;
        }
        // Flag ended FIRST so any in-flight LLM/voice callback stands down before we
        // tear down state.
        session.end(reason);
        // Citizens are resolved after the end flag is set; teardown copes with either member being
        // gone.
        ICitizenData dataA = findCitizen(server, session.a());
        ICitizenData dataB = findCitizen(server, session.b());
        AbstractEntityCitizen entA = dataA == null ? null : dataA.getEntity().orElse(null);
        AbstractEntityCitizen entB = dataB == null ? null : dataB.getEntity().orElse(null);
        // Movement stop is guarded because an entity can disappear during teardown.
        try {
            SocialConversationMovement.stop(entA, entB);
        } catch (RuntimeException ignored) {
            // On teardown the entity may already be gone.
        }
        // Both members' bubbles for this session are cleared; a null entity is a no-op.
        speechBubbleEnd(session.id(), entA);
        speechBubbleEnd(session.id(), entB);
        WALK_ANCHORS.remove(session.id());
        // The configured cooldown is applied on unregister, which blocks the same pair from
        // re-pairing until it expires.
        long pairCooldown = MineColoniesAIServerConfig.socialPairCooldownTicks();
        REGISTRY.unregister(session.id(), pairCooldown, now);
        // Shutdown and the feature being disabled write no memories; every other
        // reason does, provided the session was meaningful.
        boolean wroteMemories = reason != SocialConversationSession.EndReason.SHUTDOWN
                && reason != SocialConversationSession.EndReason.DISABLED
                && session.isMeaningful();
        // Memories follow unregistration and only for meaningful sessions that did not end through
        // shutdown or the master switch.
        if (wroteMemories) {
            applyMemories(server, session, dataA, dataB, now);
        }
        debug("Session {}: ended reason={} turns={} playerInitiated={} memoriesWritten={}; both citizens released",
                session.id(), reason, session.turnsSpoken(), session.isPlayerInitiated(), wroteMemories);
        LOGGER.debug("Social conversation ended ({}) after {} turn(s): {} <-> {}",
                reason, session.turnsSpoken(), session.a().serialized(), session.b().serialized());
    }

    /**
     * With no server (the test reset), sessions are only flagged ended, and the registry and
     * anchors are cleared directly, with no entity access and no memories.
     */
    private static void endAll(SocialConversationSession.EndReason reason, MinecraftServer server) {
        long now = server == null ? 0L : server.getTickCount();
        for (SocialConversationSession session : REGISTRY.activeSessions()) {
            if (server != null) {
                endSession(server, session, reason, now);
            } else {
                session.end(reason);
            }
        }
        if (server == null) {
            REGISTRY.clear();
            WALK_ANCHORS.clear();
        }
    }

    /** Ends every active session matching {@code which} (used when the master switch flips off). */
    private static void endSessions(Predicate<SocialConversationSession> which,
            SocialConversationSession.EndReason reason, MinecraftServer server, long now) {
        // Sessions already ended are skipped, so endSession is not entered twice from here.
        for (SocialConversationSession session : REGISTRY.activeSessions()) {
            if (!session.isEnded() && which.test(session)) {
                endSession(server, session, reason, now);
            }
        }
    }

    /**
     * Ends every active session involving a citizen the player just engaged with,
     * then clears the flags that were handled.
     */
    static void drainPlayerEngaged(MinecraftServer server, long now) {
        // Returns early when nothing is flagged, the common case on most ticks.
        if (PLAYER_ENGAGED.isEmpty()) {
            return;
        }
        // The flags are copied first, so a flag added while the loop runs survives the removeAll
        // below and is handled on a later tick.
        List<CitizenIdentity> flagged = List.copyOf(PLAYER_ENGAGED);
        for (SocialConversationSession session : REGISTRY.activeSessions()) {
            // The double negative means "any flagged citizen is a member of this session".
            if (!session.isEnded() && !flagged.stream().noneMatch(session::involves)) {
                if (server != null) {
                    endSession(server, session, SocialConversationSession.EndReason.PLAYER_ENGAGED, now);
                } else {
                    session.end(SocialConversationSession.EndReason.PLAYER_ENGAGED);
                    // Without a server, the session is unregistered with zero cooldown, so the
                    // same pair can start again at once.
                    REGISTRY.unregister(session.id(), 0L, now);
                }
            }
        }
        // Remove only the flags captured above; flags added meanwhile stay.
        PLAYER_ENGAGED.removeAll(flagged);
    }

    // ----------------------------------------------------------------- helpers

    /**
     * Applies the conversation's relationship outcomes to BOTH citizens and submits
     * the async transcript extraction for tasks/facts. The slow extraction runs off
     * the tick in {@link MemoryExtractionService}.
     */
    private static void applyMemories(MinecraftServer server, SocialConversationSession session,
            ICitizenData dataA, ICitizenData dataB, long now) {
        // Both citizens and both stored profiles must exist; existing() does not create a missing
        // profile, so nothing is written for an unknown citizen.
        if (dataA == null || dataB == null) {
            return;
        }
        // Profiles are read from the overworld's repository whatever dimension the colony is in,
        // matching profileOf.
        ServerLevel level = server.overworld();
        CitizenProfile profileA = CitizenProfileRepository.get(level)
                .existing(session.a()).orElse(null);
        CitizenProfile profileB = CitizenProfileRepository.get(level)
                .existing(session.b()).orElse(null);
        if (profileA == null || profileB == null) {
            return;
        }
        // The topic comes from at most the last 10 transcript lines.
        String topic = SocialConversationMemory.topicFromTranscript(session.transcriptLines(10));
        // Each side's delta is computed from its own traits against the partner's, so the two
        // changes can differ.
        int deltaA = SocialConversationMemory.relationshipDelta(
                profileA.traits(), profileB.traits());
        int deltaB = SocialConversationMemory.relationshipDelta(
                profileB.traits(), profileA.traits());
        SocialConversationMemory.recordOutcome(
                profileA, session.b(), dataB.getName(), topic, deltaA, now);
        SocialConversationMemory.recordOutcome(
                profileB, session.a(), dataA.getName(), topic, deltaB, now);

        // Each citizen learns an EXPERIENCE note about the other's work.
        recordWorkKnowledge(profileB, dataA, now);
        // The work notes are crossed: B learns about A's job, and A learns about B's.
        recordWorkKnowledge(profileA, dataB, now);

        // Shared-need recognition (hunger).
        recognizeSharedNeeds(profileA, dataA, profileB, dataB, now);

        // Colony gossip; guarded so a failure never skips the extraction below.
        try {
            // Gossip errors are swallowed so the transcript extraction below still runs.
            ColonySocialManager.applyGossip(dataA, dataB, profileA, profileB, now);
        } catch (RuntimeException ignored) {
            // Gossip is flavor; never affects play.
        }

        // Tasks/facts come from a conservative transcript pass.
        try {
            // Extraction is gated by its own config switch; a failure leaves the relationship
            // outcome already recorded.
            if (MineColoniesAIServerConfig.socialTranscriptMemoryExtraction()) {
                submitTranscriptExtraction(server, level, session, dataA, dataB, now);
            }
        } catch (RuntimeException ignored) {
            // Extraction is the optional layer; relationship already recorded.
        }
    }

    /**
     * Hands the two sides of a finished conversation to the async extractor
     * (one job per speaker, using their final turn).
     */
    private static void submitTranscriptExtraction(MinecraftServer server, ServerLevel level,
            SocialConversationSession session, ICitizenData dataA, ICitizenData dataB, long now) {
        // Two or more turns are needed, and each member must have a non-blank last line, or no
        // jobs are submitted.
        List<SocialConversationSession.Turn> turns = session.transcript();
        if (turns.size() < 2) {
            return; // single-line sessions carry little extractable content
        }
        String lastA = lastLineBy(turns, session.a());
        String lastB = lastLineBy(turns, session.b());
        if (lastA.isBlank() || lastB.isBlank()) {
            return;
        }
        // Each job gets the partner's name and "citizen:<id>" subject, the partner's last line,
        // then the citizen's own last line, plus the citizen's own work facts.
        MemoryExtractionService.submit(server, level, session.a(), dataB.getName(),
                "citizen:" + dataB.getId(), lastB, lastA, now,
                CitizenWorkFactsCollector.fromJob(dataA));
        MemoryExtractionService.submit(server, level, session.b(), dataA.getName(),
                "citizen:" + dataA.getId(), lastA, lastB, now,
                CitizenWorkFactsCollector.fromJob(dataB));
    }

    /**
     * Records a note about {@code speaker}'s work into {@code learnerProfile} as an
     * EXPERIENCE memory, when one can be built from the speaker's job. Gated on
     * {@link MineColoniesAIServerConfig#socialRecordWorkKnowledge()}.
     */
    private static void recordWorkKnowledge(CitizenProfile learnerProfile, ICitizenData speaker, long now) {
        // A null learner or speaker is a no-op.
        if (learnerProfile == null || speaker == null) {
            return;
        }
        // Any RuntimeException from the config read counts as off.
        try {
            if (!MineColoniesAIServerConfig.socialRecordWorkKnowledge()) {
                return;
            }
        } catch (RuntimeException configNotLoaded) {
            return; // config not loaded -> skip
        }
        // The note is built from the speaker's job facts; if none can be built, nothing is
        // learned.
        CitizenWorkFacts speakerFacts =
                CitizenWorkFactsCollector.fromJob(speaker);
        SocialWorkKnowledgeRecorder.noteForAddressee(
                        speaker.getName(), speakerFacts)
                .ifPresent(note -> learnerProfile.learn(now,
                        MemoryCategory.EXPERIENCE,
                        note.subjectKey(), note.text(), SocialWorkKnowledgeRecorder.NOTE_IMPORTANCE,
                        MemoryConfidence.OBSERVED));
    }

    /** True when the grounded-location block is enabled (true when config isn't loaded). */
    private static boolean groundedLocationsSafe() {
        // Unlike most switches here, this one defaults to enabled when the config can't be read.
        try {
            return MineColoniesAIServerConfig.mindGroundedLocations();
        } catch (RuntimeException configNotLoaded) {
            return true;
        }
    }

    /** True when the colony-reality grounding is enabled (true when config isn't loaded). */
    private static boolean colonyRealitySafe() {
        try {
            return MineColoniesAIServerConfig.mindColonyReality();
        } catch (RuntimeException configNotLoaded) {
            return true;
        }
    }

    /**
     * Shared-need recognition for the two citizens: when the recognizer finds a
     * shared need from their hunger, each learns a note about the other and both
     * get a decision opportunity. Gated on
     * {@link MineColoniesAIServerConfig#socialSharedNeedCoordination()}.
     */
    private static void recognizeSharedNeeds(CitizenProfile profileA, ICitizenData dataA,
            CitizenProfile profileB, ICitizenData dataB, long now) {
        // Any failure reading the switch counts as off, so no notes or opportunities are produced.
        try {
            if (!MineColoniesAIServerConfig.socialSharedNeedCoordination()) {
                return;
            }
        } catch (RuntimeException configNotLoaded) {
            return; // config not loaded -> skip
        }
        // Hunger is judged per citizen; the recognizer decides from both flags whether a shared
        // need exists.
        boolean aHungry = needsFood(dataA);
        boolean bHungry = needsFood(dataB);
        SharedNeedRecognizer
                .recognize(dataA.getName(), aHungry, dataB.getName(), bHungry)
                .ifPresent(shared -> {
                    // Each profile files its note under the other citizen's "citizen:<id>"
                    // subject, with the shared-need importance and OBSERVED confidence.
                    profileA.learn(now, MemoryCategory.EXPERIENCE,
                            "citizen:" + dataB.getId(), shared.noteForA(), SHARED_NEED_NOTE_IMPORTANCE,
                            MemoryConfidence.OBSERVED);
                    profileB.learn(now, MemoryCategory.EXPERIENCE,
                            "citizen:" + dataA.getId(), shared.noteForB(), SHARED_NEED_NOTE_IMPORTANCE,
                            MemoryConfidence.OBSERVED);
                    // Both minds are offered an opportunity, and a failure in one does not skip
                    // the other.
                    safeOfferOpportunity(dataA);
                    safeOfferOpportunity(dataB);
                });
    }

    /**
     * Hunger check: the MineColonies EAT status, or saturation below the threshold.
     * Fails soft to "not hungry" on any read problem.
     */
    private static boolean needsFood(ICitizenData citizen) {
        // The EAT status wins first; otherwise saturation is compared against the threshold, e.g.
        // 7.0 counts as hungry.
        try {
            if (citizen.getStatus() == VisibleCitizenStatus.EAT) {
                return true;
            }
            return citizen.getSaturation() < NEEDS_FOOD_BELOW_SATURATION;
        } catch (RuntimeException | LinkageError unreadable) {
            return false;
        }
    }

    /** Offers an external-hook {@link DecisionOpportunity} to {@code citizen}'s mind. Fails soft. */
    private static void safeOfferOpportunity(ICitizenData citizen) {
        // Errors, including missing classes, are swallowed.
        try {
            CitizenMind.offerOpportunity(
                    CitizenIdentity.from(citizen),
                    DecisionOpportunity.EXTERNAL_HOOK);
        } catch (RuntimeException | LinkageError ignored) {
            // Never affects play.
        }
    }

    /**
     * Scans from the newest turn backwards, so the citizen's latest line is found first; "" when
     * the citizen never spoke.
     */
    private static String lastLineBy(List<SocialConversationSession.Turn> turns, CitizenIdentity who) {
        for (int i = turns.size() - 1; i >= 0; i--) {
            if (turns.get(i).speaker().equals(who)) {
                return turns.get(i).text();
            }
        }
        return "";
    }

    /** Finds a live citizen by identity across the server's levels/colonies, or null. */
    private static ICitizenData findCitizen(MinecraftServer server, CitizenIdentity identity) {
        // The dimension string, colony id, colony dimension and citizen id must all match; this is
        // a linear scan over every colony and citizen on each call.
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().location().toString().equals(identity.dimensionId())) {
                continue;
            }
            for (IColony colony : IColonyManager.getInstance().getAllColonies()) {
                if (colony.getID() != identity.colonyId()
                        || !colony.getDimension().equals(level.dimension())) {
                    continue;
                }
                for (ICitizenData citizen : colony.getCitizenManager().getCitizens()) {
                    if (citizen.getId() == identity.citizenId()) {
                        return citizen;
                    }
                }
            }
        }
        return null;
    }

    /** Sleep, sickness, mourning, raids, eating or a critical AI state all warrant ending a conversation. */
    private static boolean isCriticalState(ICitizenData data) {
        // Any read failure counts as critical, so an unreadable citizen ends the session instead
        // of staying in it.
        try {
            if (data.isAsleep()) {
                return true;
            }
            if (data.getCitizenDiseaseHandler() != null && data.getCitizenDiseaseHandler().isSick()) {
                return true;
            }
            if (data.getCitizenMournHandler() != null && data.getCitizenMournHandler().isMourning()) {
                return true;
            }
            VisibleCitizenStatus status = data.getStatus();
            // EAT is included, so a citizen who starts eating leaves the conversation even when
            // its AI state is not EATING.
            if (status == VisibleCitizenStatus.SICK
                    || status == VisibleCitizenStatus.SLEEP
                    || status == VisibleCitizenStatus.MOURNING
                    || status == VisibleCitizenStatus.RAIDED
                    || status == VisibleCitizenStatus.EAT) {
                return true;
            }
            return isInCriticalAiState(data);
        } catch (RuntimeException unexpected) {
            return true; // unknown data means uncertain; stand down
        }
    }

    /** Whether the citizen's AI is eating, sick, sleeping, mourning or fleeing. */
    private static boolean isInCriticalAiState(ICitizenData data) {
        // Only EntityCitizen exposes the AI state; any other entity, or a state that isn't a
        // CitizenAIState, counts as not critical.
        try {
            AbstractEntityCitizen entity = data.getEntity().orElse(null);
            if (!(entity instanceof EntityCitizen citizen)) {
                return false;
            }
            Object state = citizen.getCitizenAI().getState();
            if (!(state instanceof CitizenAIState aiState)) {
                return false;
            }
            return switch (aiState) {
                case EATING, SICK, SLEEP, MOURN, FLEE -> true;
                default -> false;
            };
        } catch (RuntimeException | LinkageError unavailable) {
            return false; // classes absent in unit-test runtimes; other guards still apply
        }
    }

    /**
     * No colony, or a failure reading it, counts as not raided.
     */
    private static boolean colonyRaided(ICitizenData data) {
        try {
            return data.getColony() != null && data.getColony().getRaiderManager().isRaided();
        } catch (RuntimeException unexpected) {
            return false;
        }
    }

    /**
     * A failed read counts as not raided, so scanning carries on.
     */
    private static boolean safelyRaided(IColony colony) {
        try {
            return colony.getRaiderManager().isRaided();
        } catch (RuntimeException unexpected) {
            return false;
        }
    }

    /**
     * Idle-at-job citizens count as not working, which feeds the initiation roll as free time.
     */
    private static boolean isWorking(ICitizenData data) {
        try {
            return data.isWorking() && !data.isIdleAtJob();
        } catch (RuntimeException unexpected) {
            return false;
        }
    }

    /**
     * A failed read gives 0 leisure.
     */
    private static int safeLeisureTime(ICitizenData data) {
        try {
            return data.getLeisureTime();
        } catch (RuntimeException unexpected) {
            return 0;
        }
    }

    /**
     * Builds the eligibility snapshot from the registry, profile and entity. A follow or move-to
     * order is folded into the critical-AI flag, so such citizens are never picked; the helper
     * flags default to false on failure.
     */
    private static SocialEligibility.View viewOf(
            ServerLevel level, ICitizenData data, boolean allowChildren) {
        CitizenIdentity identity = CitizenIdentity.from(data);
        AbstractEntityCitizen entity = data.getEntity().orElse(null);
        CitizenProfile profile = profileOf(level.getServer(), data);
        boolean loaded = entity != null && entity.isAlive();
        // A recent player interaction blocks initiating a new conversation.
        boolean recentlyPlayer = playerEngagementBlocksInitiation(profile,
                level.getGameTime(), identity);
        boolean busy = REGISTRY.isBusy(identity);
        // Citizens on a follow or move-to order count as being in a critical state.
        boolean followOrMove = entity != null
                && (CitizenFollowAction.hasTemporaryMovement(entity)
                        || CitizenMoveToActionHandler.isMovingTo(entity));
        return new SocialEligibility.View(
                identity,
                data.getColony() == null ? -1 : data.getColony().getID(),
                loaded,
                safeAsleep(data),
                safeSick(data),
                safeMourning(data),
                safeChild(data),
                isInCriticalAiState(data) || followOrMove,
                recentlyPlayer,
                busy,
                allowChildren);
    }

    /**
     * A failed read counts as awake.
     */
    private static boolean safeAsleep(ICitizenData d) {
        try {
            return d.isAsleep();
        } catch (RuntimeException unexpected) {
            return false;
        }
    }

    /**
     * A missing disease handler or a failed read counts as healthy.
     */
    private static boolean safeSick(ICitizenData d) {
        try {
            return d.getCitizenDiseaseHandler() != null && d.getCitizenDiseaseHandler().isSick();
        } catch (RuntimeException unexpected) {
            return false;
        }
    }

    /**
     * A missing mourn handler or a failed read counts as not mourning.
     */
    private static boolean safeMourning(ICitizenData d) {
        try {
            return d.getCitizenMournHandler() != null && d.getCitizenMournHandler().isMourning();
        } catch (RuntimeException unexpected) {
            return false;
        }
    }

    /**
     * A failed read counts as adult.
     */
    private static boolean safeChild(ICitizenData d) {
        try {
            return d.isChild();
        } catch (RuntimeException unexpected) {
            return false;
        }
    }

    /**
     * A missing profile gives an empty trait map, which the initiation decision sees as no trait
     * values.
     */
    private static Map<PersonalityTrait, Integer> profileTraits(ServerLevel level, ICitizenData data) {
        CitizenProfile profile = profileOf(level.getServer(), data);
        return profile == null ? Map.of() : profile.traits();
    }

    /**
     * getOrCreate can add a profile for a citizen seen for the first time; any failure returns
     * null, which callers treat as having no profile.
     */
    private static CitizenProfile profileOf(MinecraftServer server, ICitizenData data) {
        try {
            return CitizenProfileRepository.get(server.overworld())
                    .getOrCreate(CitizenIdentity.from(data), data.getName());
        } catch (RuntimeException unexpected) {
            return null;
        }
    }

    /**
     * A colony setting overrides the server default; a failure disables social for that colony.
     */
    private static boolean socialEnabledFor(ServerLevel level, IColony colony) {
        try {
            boolean serverDefault = MineColoniesAIServerConfig.socialEnabled();
            return CitizenProfileRepository.get(level).isSocialEnabled(colony.getID(), serverDefault);
        } catch (RuntimeException unexpected) {
            return false;
        }
    }

    /**
     * Used only on the first turn, where there is no previous line to answer.
     */
    private static String openingCue(ICitizenData addressee) {
        return "*You have a free moment near " + addressee.getName()
                + ". Strike up a short, natural conversation about your work, "
                + "colony life, the weather, or something you both know. Keep your first line brief.*";
    }

    private static String sceneDescription(ServerLevel level, String colonyName) {
        // Day time is reduced modulo 24000. Dawn covers below 1000 or from 23000 up, so 24500
        // becomes 500 and reads as dawn; 12500 is evening and 18000 is night.
        long timeOfDay = level.getDayTime() % 24000L;
        String part;
        if (timeOfDay < 1000 || timeOfDay >= 23000) {
            part = "around dawn";
        } else if (timeOfDay < 6000) {
            part = "in the morning";
        } else if (timeOfDay < 12000) {
            part = "in the afternoon";
        } else if (timeOfDay < 13500) {
            part = "in the evening";
        } else {
            part = "at night";
        }
        // A null or blank colony name falls back to "the colony".
        String where = (colonyName == null || colonyName.isBlank()) ? "the colony" : colonyName;
        return "standing together in " + where + ", " + part
                + (level.isRaining() ? ", in the rain" : "");
    }

    /**
     * Checks partner, child, sibling, relative and housemate in that order, and the first match
     * wins; no match or any error yields "", which adds no relation text.
     */
    private static String familyRelation(ICitizenData self, ICitizenData other) {
        try {
            if (self.getPartner() != null && self.getPartner().getId() == other.getId()) {
                return "your partner";
            }
            if (self.getChildren() != null && self.getChildren().contains(other.getId())) {
                return "your child";
            }
            if (self.getSiblings() != null && self.getSiblings().contains(other.getId())) {
                return "your sibling";
            }
            if (self.isRelatedTo(other)) {
                return "a relative";
            }
            if (self.doesLiveWith(other)) {
                return "a housemate";
            }
        } catch (RuntimeException ignored) {
            return "";
        }
        return "";
    }

    /** Shows a citizen's spoken line through the shared speech-bubble subsystem. */
    private static void speechBubbleStart(UUID sessionId, AbstractEntityCitizen speaker, String text) {
        // The bubble is keyed by session id, so speechBubbleEnd later clears only this session's
        // bubble.
        CitizenSpeechBubbles.show(sessionId, speaker, text);
        debug("Session {}: SPEECH_BUBBLE_START citizen={}", sessionId, speaker.getName());
    }

    /** Clears one member's social-owned speech bubble; no-op for a null citizen. */
    private static void speechBubbleEnd(UUID sessionId, AbstractEntityCitizen citizen) {
        // A null entity does nothing, so callers can pass an unresolved member.
        if (citizen == null) {
            return;
        }
        CitizenSpeechBubbles.clear(sessionId, citizen);
        debug("Session {}: SPEECH_BUBBLE_END citizen={}", sessionId, citizen.getName());
    }

    /**
     * Sends 3 happy-villager particles 0.4 above the eyes, spread 0.2, 0.1, 0.2 with zero speed; a
     * failed cast or send is ignored.
     */
    private static void emitParticles(AbstractEntityCitizen speaker) {
        try {
            ServerLevel level = (ServerLevel) speaker.level();
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    speaker.getX(), speaker.getEyeY() + 0.4, speaker.getZ(),
                    3, 0.2, 0.1, 0.2, 0.0);
        } catch (RuntimeException ignored) {
            // cosmetic only
        }
    }

    /**
     * Needs both the mod being present and the runtime being active; a missing class or runtime
     * error means text-only.
     */
    private static boolean voicePipelineActive() {
        try {
            return ModList.get().isLoaded(VOICECHAT_MOD_ID)
                    && SimpleVoiceChatRuntime.isActive();
        } catch (LinkageError | RuntimeException unavailable) {
            return false; // no SVC / no voice pipeline: text-only, never an error
        }
    }

    // ---------------------------------------------------------- debug logging

    /** Live check of the social debug-logging config flag (false before config load). */
    static boolean debugEnabled() {
        // The flag is read on every call, so toggling it takes effect without a restart.
        try {
            return MineColoniesAIServerConfig.socialDebugLogging();
        } catch (RuntimeException configNotLoaded) {
            return false;
        }
    }

    /** Social trace; emits only when the social debug-logging config flag is on. */
    private static void debug(String format, Object... args) {
        if (debugEnabled()) {
            // The prefix is prepended to the SLF4J pattern, and output goes at info level, so
            // traces show up without changing logger levels.
            LOGGER.info("[SOCIAL DEBUG] " + format, args);
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator, e.g. 0.25 becomes "0.250".
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /** A short single-line preview of a spoken line for the debug log. */
    private static String preview(String text) {
        // Whitespace runs collapse to single spaces. The result starts with a space and is quoted;
        // anything longer than 48 characters is cut to 48 plus "...".
        if (text == null || text.isBlank()) {
            return "";
        }
        String flat = text.replaceAll("\\s+", " ").strip();
        return flat.length() <= 48 ? " \"" + flat + "\"" : " \"" + flat.substring(0, 48) + "...\"";
    }

    /** A bounded single-line copy of a spoken line for end-to-end social chat tracing. */
    private static String transcriptText(String text) {
        // Same flattening as preview, with no leading space or quotes and a 1000-character cap.
        if (text == null || text.isBlank()) {
            return "";
        }
        String flat = text.replaceAll("\\s+", " ").strip();
        return flat.length() <= 1000 ? flat : flat.substring(0, 1000) + "...";
    }

    /**
     * Double-checked creation: the volatile read avoids locking on the common path, and the second
     * check inside the lock stops two threads from each building a pool. The thread count is the
     * concurrency cap read when the pool is built.
     */
    private static ExecutorService executor() {
        ExecutorService local = llmExecutor;
        if (local == null || local.isShutdown()) {
            synchronized (SocialConversationManager.class) {
                if (llmExecutor == null || llmExecutor.isShutdown()) {
                    int threads = Math.max(1, MineColoniesAIServerConfig.socialMaxConcurrent());
                    llmExecutor = Executors.newFixedThreadPool(threads, daemonFactory());
                }
                local = llmExecutor;
            }
        }
        return local;
    }

    /**
     * Threads are numbered from 1 per factory; as daemons they don't hold the JVM open, and
     * minimum priority keeps them from crowding the server thread.
     */
    private static ThreadFactory daemonFactory() {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, "mcai-social-llm-" + counter.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        };
    }

    /** Whether either profile has had a recent player interaction at the given game time. */
    static boolean anyRecentPlayerInteraction(CitizenProfile a, CitizenProfile b, long worldGameTime) {
        // A null profile counts as having no recent interaction.
        return (a != null && a.hasRecentPlayerInteraction(worldGameTime))
                || (b != null && b.hasRecentPlayerInteraction(worldGameTime));
    }

    /**
     * Whether a citizen is blocked from initiating a new conversation: either its
     * profile has a recent player interaction, or it is currently flagged in
     * {@link #PLAYER_ENGAGED}.
     */
    static boolean playerEngagementBlocksInitiation(CitizenProfile profile,
            long worldGameTime, CitizenIdentity identity) {
        // A set flag blocks initiation even without a profile record.
        return (profile != null && profile.hasRecentPlayerInteraction(worldGameTime))
                || PLAYER_ENGAGED.contains(identity);
    }

    /**
     * Ends sessions without a server, so no entities are touched and no memories are written, then
     * clears every piece of static state except the executor.
     */
    static void resetForTest() {
        endAll(SocialConversationSession.EndReason.CANCELLED, null);
        PLAYER_ENGAGED.clear();
        SCAN_CURSOR.clear();
        WALK_ANCHORS.clear();
        REGISTRY.clear();
    }

    static SocialConversationRegistry registryForTest() {
        return REGISTRY;
    }

    /** Whether {@code citizen} is currently flagged for player engagement (for lifecycle tests). */
    static boolean isFlaggedPlayerEngagedForTest(CitizenIdentity citizen) {
        // Reads the flag without consuming it.
        return PLAYER_ENGAGED.contains(citizen);
    }

    /** Display name of a citizen's job, via {@link CitizenObserver}; empty on failure. */
    private static final class CitizenObserverJob {
        /**
         * Maps the citizen's job key to a display name; any failure gives "".
         */
        static String of(ICitizenData data) {
            try {
                return CitizenObserver.displayJob(
                        CitizenIntegration.jobKeyOf(data));
            } catch (RuntimeException unexpected) {
                return "";
            }
        }
    }
}
