package com.daltaren.minecoloniesai.mind;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.ai.CitizenAIContext;
import com.daltaren.minecoloniesai.ai.CitizenAIService;
import com.daltaren.minecoloniesai.ai.DecisionContinuity;
import com.daltaren.minecoloniesai.ai.IntentionModelClient;
import com.daltaren.minecoloniesai.ai.UnifiedCitizenContext;
import com.daltaren.minecoloniesai.citizen.CitizenEmotionEvents;
import com.daltaren.minecoloniesai.citizen.CitizenGoalEvents;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenOperationalContext;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.ExperienceRecall;
import com.daltaren.minecoloniesai.citizen.McIntentionWorldGateway;
import com.daltaren.minecoloniesai.citizen.McMindExecutionGateway;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshotCollector;
import com.daltaren.minecoloniesai.colony.ColonyDecisionContext;
import com.daltaren.minecoloniesai.colony.ColonyIntelligenceManager;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;
import com.daltaren.minecoloniesai.intention.CitizenIntentionGenerator;
import com.daltaren.minecoloniesai.intention.CitizenIntentionType;
import com.daltaren.minecoloniesai.intention.IntentionParseResult;
import com.daltaren.minecoloniesai.location.GroundedLocations;
import com.daltaren.minecoloniesai.location.GroundedLocationsCollector;
import com.daltaren.minecoloniesai.reality.ColonyRealitySnapshot;
import com.daltaren.minecoloniesai.reality.SpeakerRealityProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The citizen mind cycle: every few server ticks, select citizens who are at a
 * decision opportunity, build their grounded context, generate an intention
 * <em>asynchronously</em>, and resolve it on the server/main thread.
 *
 * <h3>Threading model</h3>
 * <p>Generation runs on a single dedicated daemon worker thread. The decision
 * result is handed back via {@link net.minecraft.server.MinecraftServer#execute}
 * and resolved on the main thread, where the citizen is re-resolved and the world
 * re-checked. A citizen stays in {@link CitizenMindPhase#GENERATING} until the
 * result lands, so no overlapping requests are started for the same citizen.
 *
 * <h3>Resolution</h3>
 * <p>Validation and execution of a generated intention live in the shared
 * {@link CitizenMindPipeline}. Whether a citizen is considered at all is decided by
 * {@link MindOpportunities#isDecisionOpportunity}.
 *
 * <h3>Public API</h3>
 * <ul>
 *   <li>{@link #offerOpportunity} — suggest a citizen be considered for a decision
 *       on the next sweep (it lets the citizen bypass the per-colony cap; cooldown
 *       and opportunity checks still apply).</li>
 * </ul>
 *
 * <h3>Server-event subscriber</h3>
 * <p>Annotated {@code @EventBusSubscriber} so it registers itself for the
 * {@link net.neoforged.neoforge.event.tick.ServerTickEvent.Post} and
 * {@link net.neoforged.neoforge.event.server.ServerStoppingEvent} events.
 */
@EventBusSubscriber
public final class CitizenMind {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final CitizenMindRegistry REGISTRY = new CitizenMindRegistry();
    private static final IntentionExecutionAdapter ADAPTER = IntentionExecutionAdapter.deterministic();

    /** Citizens offered for consideration on the next sweep. */
    private static final Set<CitizenIdentity> PENDING = ConcurrentHashMap.newKeySet();

    /** One dedicated daemon worker for generation, so it does not stall the main thread. */
    private static volatile ExecutorService worker;

    private CitizenMind() {
    }

    // ------------------------------------------------------------------
    // Public API — opportunity suggestions
    // ------------------------------------------------------------------

    /**
     * Offers a citizen as having just reached a decision opportunity, so the
     * sweep considers them next time. Idempotent. Thread-safe.
     */
    public static void offerOpportunity(CitizenIdentity citizen, DecisionOpportunity why) {
        if (citizen != null) {
            PENDING.add(citizen);    // `why` is informational; the sweep governs whether we act
        }
    }

    // ------------------------------------------------------------------
    // Event hooks
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PENDING.clear();
        // The field is cleared before shutdown, so a later worker() call builds a fresh pool
        // instead of handing work to a stopped one. shutdownNow interrupts a running generation
        // and drops queued ones.
        ExecutorService current = worker;
        worker = null;
        if (current != null) {
            current.shutdownNow();
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        boolean enabled;
        try {
            // Reading config before it loads throws IllegalStateException, so the tick is skipped
            // silently.
            enabled = MineColoniesAIServerConfig.mindEnabled();
        } catch (IllegalStateException configNotLoaded) {
            return;                  // config not ready yet — skip quietly
        }
        if (!enabled) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        // Server-tick guard: only sweep every N ticks (clamped to a floor so a
        // bad config can't spin every tick).
        int interval = Math.max(100, MineColoniesAIServerConfig.mindSweepIntervalTicks());
        // Sweeps run on ticks divisible by the interval: with 200, at ticks 0, 200 and 400. The
        // floor of 100 is five seconds at the normal 20 ticks per second.
        if (now % interval != 0) {
            return;
        }
        try {
            sweep(server, now);
        } catch (RuntimeException failure) {
            // Never let an inspection error take down the server tick loop.
            LOGGER.warn("[MIND] decision sweep failed; continuing", failure);
        }
    }

    // ------------------------------------------------------------------
    // The sweep
    // ------------------------------------------------------------------

    private static void sweep(MinecraftServer server, long now) {
        // This is checked every sweep, so a provider becoming active or inactive takes effect on
        // the next sweep. One generator serves every decision started in this sweep.
        Optional<IntentionModelClient> client = CitizenAIService.intentionModelClient();
        if (client.isEmpty()) {
            debug("no intention-capable AI provider is active; nothing to do");
            return;
        }
        CitizenIntentionGenerator generator = new CitizenIntentionGenerator(client.get());
        // Unlike the interval and the cap, the cooldown is used exactly as configured.
        long cooldown = MineColoniesAIServerConfig.mindCooldownTicks();
        // At least one citizen per colony may start each sweep, even when the config gives zero or
        // less.
        int perColonyCap = Math.max(1, MineColoniesAIServerConfig.mindCitizensPerSweep());

        Set<CitizenIdentity> live = new HashSet<>();
        for (IColony colony : IColonyManager.getInstance().getAllColonies()) {
            ServerLevel colonyLevel = CitizenIntegration.colonyServerLevel(colony).orElse(null);
            if (colonyLevel == null) {
                debug("colony #{} has no resolvable ServerLevel; skipping this sweep", safeColonyId(colony));
                continue;
            }
            int started = 0;
            for (ICitizenData citizen : CitizenIntegration.citizensIn(colony)) {
                CitizenIdentity id = CitizenIdentity.from(citizen);
                live.add(id);
                // The offer is consumed here, before the cap, cooldown and opportunity checks, so
                // an offer that then fails one of those checks is not carried to a later sweep.
                // Offers for citizens this loop never reaches, such as those in a colony skipped
                // for lacking a level, stay in the set.
                boolean pending = PENDING.remove(id);
                // Per-colony fairness: stop *starting* new decisions once the cap is
                // reached, but still consider pending opportunities.
                if (started >= perColonyCap && !pending) {
                    // A pending citizen that starts a decision still counts toward started. With a
                    // cap of 2 and two pending citizens met first, no unoffered citizen in that
                    // colony starts this sweep.
                    continue;
                }
                CitizenMindState state = REGISTRY.get(id);
                if (!state.canStartDecision(now, cooldown)) {
                    continue;
                }
                // The world is probed only after the cooldown check passes, so a citizen still
                // cooling down costs no world read.
                if (!isOpportunity(colonyLevel, citizen)) {
                    continue;
                }
                // started counts only dispatched decisions; a context failure does not use up the
                // cap.
                if (startDecision(server, colonyLevel, colony, citizen, id, state, generator, now)) {
                    started++;
                }
            }
        }
        // Only citizens seen in this sweep keep their state. Citizens of a colony skipped for
        // having no level were never added to live, so their state is dropped too, and a result
        // still in flight for them is later discarded.
        REGISTRY.retainOnly(live);
        REGISTRY.enforceBound();
    }

    /** A citizen is worth a cognitive tick only at a real opportunity (safety-gated). */
    private static boolean isOpportunity(ServerLevel level, ICitizenData citizen) {
        // Build the world view once and read it.
        McIntentionWorldGateway probe = new McIntentionWorldGateway(level, citizen);
        boolean mandatory = probe.colonyUnderRaid()
                || probe.selfSick()
                || probe.selfMourning()
                || probe.selfAsleep()
                || probe.selfInCriticalAiState();
        return MindOpportunities.isDecisionOpportunity(
                probe.selfEntityLoaded(),
                mandatory,
                probe.selfHasWorkAssignment(),
                // Flags the citizen itself reports; read failures count as false.
                safeBool(citizen::isIdleAtJob),
                safeBool(citizen::isWorking),
                CitizenIntegration.bestEffortAiStateOf(citizen));
    }

    /**
     * Builds context and dispatches asynchronous generation. Returns {@code true} if
     * a decision was started (the citizen is now in {@link CitizenMindPhase#GENERATING}).
     */
    private static boolean startDecision(MinecraftServer server,
                                         ServerLevel level,
                                         IColony colony,
                                         ICitizenData citizen,
                                         CitizenIdentity id,
                                         CitizenMindState state,
                                         CitizenIntentionGenerator generator,
                                         long now) {
        final CitizenAIContext aiContext;
        final UnifiedCitizenContext unified;
        try {
            // `level` is already the citizen's colony level (resolved in sweep()).
            CitizenProfile profile = CitizenIntegration.profile(level, citizen);
            // The previous decision's intention and outcome feed both the prompt and the recall
            // query.
            DecisionContinuity decisionContinuity = state.lastObservation()
                    .map(DecisionContinuity::from)
                    .orElseGet(DecisionContinuity::empty);
            // Situation-relevant memory recall: rank the whole journal against what
            // this citizen is doing now. Falls back to contextWindow() when recall is
            // disabled or the config isn't loaded.
            java.util.List<CitizenMemory> memories = mindRecallRelevantExperiencesSafe()
                    ? ExperienceRecall.select(profile.memories(),
                            situationQuery(profile.lastKnownJob(), decisionContinuity), "self",
                            level.getGameTime(), 8, 900)
                    : profile.contextWindow();
            unified = UnifiedCitizenContext.of(
                    CitizenWorldSnapshotCollector.capture(level, citizen),
                    profile,
                    memories,
                    null);
            String mood = MineColoniesAIServerConfig.emotionInfluenceIntentions()
                    ? CitizenEmotionEvents.renderForPrompt(profile, level.getGameTime()) : "";
            String personalGoals = MineColoniesAIServerConfig.goalsInfluenceIntentions()
                    ? CitizenGoalEvents.renderForPrompt(profile) : "";
            // Colony-level shared state of the colony this citizen belongs to; empty
            // when gated off.
            ColonyDecisionContext colonyDecisionContext = colonyDecisionContextFor(safeColonyId(colony));
            // Live operational context of the citizen, captured on the server thread.
            CitizenOperationalContext operationalContext = CitizenOperationalContext.capture(citizen);
            // Grounded world landmarks from the live colony; EMPTY when gated off.
            GroundedLocations groundedLocations = groundedLocationsSafe()
                    ? GroundedLocationsCollector.capture(colony) : GroundedLocations.EMPTY;
            // Physical-reality profile of the speaker; EMPTY when gated off.
            SpeakerRealityProfile realityProfile = colonyRealitySafe()
                    ? ColonyRealitySnapshot.speakerProfile(colony, citizen, java.util.List.of())
                    : SpeakerRealityProfile.EMPTY;
            aiContext = CitizenAIContext.builder(id)
                    .citizenName(profile.lastKnownName())
                    .colonyName(profile.colonyName())
                    .job(profile.lastKnownJob())
                    .forceValues(profile.forceValues())
                    .personality(profile.traits())
                    .memories(memories)
                    // Emotional state; empty when gated off.
                    .emotionalState(mood)
                    // Personal goal state; empty when gated off.
                    .personalGoals(personalGoals)
                    .gameTime(level.getGameTime())
                    // The already-captured unified context (memory + world snapshot).
                    .unifiedContext(unified)
                    .colonyDecisionContext(colonyDecisionContext)
                    .operationalContext(operationalContext)
                    .decisionContinuity(decisionContinuity)
                    .groundedLocations(groundedLocations)
                    .speakerRealityProfile(realityProfile)
                    .build();
        } catch (RuntimeException contextFailure) {
            LOGGER.warn("[MIND] failed to build context for citizen #{}; skipping", safeId(citizen), contextFailure);
            return false;
        }

        // The phase changes only after the context was built without error, so a failed build
        // leaves the citizen eligible next sweep. It changes before dispatch, so a later sweep
        // cannot start a second request while this one is in flight.
        state.beginGenerating(now);
        // Id and name are read now, on the server thread, so worker-side logging and the
        // continuation's log lines never read the citizen for them.
        int citizenId = safeId(citizen);
        String citizenName = safeName(citizen);
        debug("citizen #{} '{}': decision opportunity -> generating intention (async)", citizenId, citizenName);

        // The supplier runs on the worker thread and whenComplete only hands off to
        // server.execute, so completeDecision always runs on the main thread. Its tick is read
        // when the continuation runs, not when the request was sent.
        CompletableFuture
                .supplyAsync(() -> generator.generate(aiContext, rawResponse -> logRawIntentionResponse(citizenId, rawResponse)), worker())
                .whenComplete((generation, error) ->
                        server.execute(() -> completeDecision(server, id, citizenId, citizenName, unified, generation, error, server.getTickCount())));
        return true;
    }

    /**
     * Debug instrumentation (gated by {@code mindDebugLogging}): prints the
     * citizen's id plus the raw model text before any parsing, flattened and
     * truncated. Runs on the worker thread.
     */
    private static void logRawIntentionResponse(int citizenId, String rawResponseOrNull) {
        // This runs inside the generation call on the worker thread. Every failure here is
        // swallowed, so logging cannot fail a generation.
        try {
            if (!safeMindDebug()) {
                return;
            }
            String sanitized;
            if (rawResponseOrNull == null) {
                sanitized = "<null - the model produced no response>";
            } else if (rawResponseOrNull.isBlank()) {
                sanitized = "<empty>";
            } else {
                // Runs of whitespace collapse to one space, so a line break followed by
                // indentation logs as a single space.
                String flattened = rawResponseOrNull.replaceAll("\\s+", " ").strip();
                // Only the flattened text is measured: 1500 characters log as the first 1000 plus
                // the truncation marker.
                sanitized = flattened.length() > RAW_RESPONSE_LOG_LIMIT
                        ? flattened.substring(0, RAW_RESPONSE_LOG_LIMIT) + "...(truncated)"
                        : flattened;
            }
            LOGGER.info("[MineColoniesAI Mind] Citizen #{} intention raw response: {}", citizenId, sanitized);
        } catch (RuntimeException loggingFailure) {
            LOGGER.debug("[MineColoniesAI Mind] Citizen #{} raw-response logging failed (ignored)", citizenId, loggingFailure);
        }
    }

    private static final int RAW_RESPONSE_LOG_LIMIT = 1000;

    /** Main-thread continuation: settle state, re-check the world, record the observation. */
    private static void completeDecision(MinecraftServer server,
                                         CitizenIdentity id,
                                         int citizenId,
                                         String citizenName,
                                         UnifiedCitizenContext context,
                                         IntentionParseResult generation,
                                         Throwable error,
                                         long now) {
        // A citizen dropped from the registry meanwhile, or a result arriving outside GENERATING,
        // leaves the state untouched.
        CitizenMindState state = REGISTRY.peek(id).orElse(null);
        if (state == null || state.phase() != CitizenMindPhase.GENERATING) {
            // The state changed or was dropped meanwhile. Don't touch anything.
            debug("citizen #{}: decision result arrived in phase {}; discarded", citizenId,
                    state == null ? "FORGOTTEN" : state.phase());
            return;
        }
        // The citizen leaves GENERATING before any resolution work, so a second continuation for
        // the same citizen would fail the check above.
        state.beginExecuting();

        DecisionObservation observation;
        try {
            // A generation failure skips the pipeline entirely; the exception's simple class name
            // is the only detail kept.
            if (error != null) {
                observation = DecisionObservation.of(DecisionObservation.Outcome.GENERATION_ERROR, null,
                        error.getClass().getSimpleName(), now);
            } else {
                // Re-resolve the citizen on the main thread — it may have gone away
                // while the model was thinking.
                ICitizenData citizen = resolveCitizen(server, id);
                if (citizen == null) {
                    observation = DecisionObservation.of(DecisionObservation.Outcome.ABORTED_WORLD_CHANGED, null,
                            "citizen no longer resolvable", now);
                } else {
                    // Authoritative world + executor for THIS citizen's colony.
                    ServerLevel liveLevel = CitizenIntegration.colonyServerLevel(citizen.getColony()).orElse(null);
                    if (liveLevel == null) {
                        observation = DecisionObservation.of(DecisionObservation.Outcome.ABORTED_WORLD_CHANGED, null,
                                "citizen colony has no resolvable ServerLevel", now);
                    } else {
                        // Validation checks the context captured when the decision started against
                        // a world view built now, on the citizen's current colony level.
                        observation = CitizenMindPipeline.resolve(generation, context,
                                new McIntentionWorldGateway(liveLevel, citizen),
                                new McMindExecutionGateway(liveLevel, citizen),
                                ADAPTER, now);
                    }
                }
            }
        } catch (RuntimeException resolveFailure) {
            // Every branch, including a throw from re-resolution or the pipeline, yields an
            // observation, so the state is always settled below.
            observation = DecisionObservation.of(DecisionObservation.Outcome.GENERATION_ERROR, null,
                    "pipeline threw " + resolveFailure.getClass().getSimpleName(), now);
            LOGGER.warn("[MIND] decision pipeline threw for citizen #{}; failing safe", citizenId, resolveFailure);
        }

        // The state is settled before the emotion and memory updates, so a failure in either
        // cannot leave the citizen in EXECUTING.
        state.finish(observation, now);

        // The decision outcome feeds the citizen's emotions. The state is already
        // settled above; failures here are only logged.
        try {
            // observation is assigned in several branches, so it is not effectively final; this
            // copy lets the lambda capture it.
            final DecisionObservation finalObservation = observation;
            // Profiles come from the overworld's repository, not the colony level. A citizen with
            // no stored profile is skipped.
            CitizenProfileRepository.get(server.overworld()).existing(id)
                    .ifPresent(profile -> CitizenEmotionEvents.onDecisionObserved(profile, finalObservation,
                            server.overworld().getGameTime()));
        } catch (RuntimeException emotionFailure) {
            LOGGER.debug("[MIND] emotion update for citizen #{} skipped", citizenId, emotionFailure);
        }

        // One resolved decision ⇒ at most one lived experience: the finished
        // observation is turned into a (category, subject, text, importance,
        // confidence) draft and written through learn(). Gated.
        try {
            if (mindRecordDecisionExperiencesSafe()) {
                // An empty draft writes nothing, so a decision adds at most one journal entry.
                DecisionExperienceMemory.draftFrom(observation).ifPresent(experience ->
                        CitizenProfileRepository.get(server.overworld()).existing(id).ifPresent(profile ->
                                profile.learn(server.overworld().getGameTime(), experience.category(), experience.subject(),
                                        experience.text(), experience.importance(), experience.confidence())));
            }
        } catch (RuntimeException experienceFailure) {
            LOGGER.debug("[MIND] decision-experience memory for citizen #{} skipped", citizenId, experienceFailure);
        }

        // One concise debug line per decision.
        LOGGER.debug("[MIND] citizen #{} '{}': intention={} outcome={} detail='{}'",
                citizenId, citizenName,
                observation.proposedTypeOptional().map(Enum::name).orElse("-"),
                observation.outcome(), observation.detail());
        // This relies on the exact detail text for a missing eating building; any other detail
        // text does not trigger this line.
        if (observation.proposedTypeOptional().orElse(null) == com.daltaren.minecoloniesai.intention.CitizenIntentionType.GET_FOOD
                && "NO_EAT_CAPABLE_BUILDING".equals(observation.detail())) {
            LOGGER.info("[FOOD] citizen #{} '{}' is hungry but the colony has no EAT-capable building (no cook / dining hall); GET_FOOD cannot resolve a destination.",
                    citizenId, citizenName);
        }
        // A proposed intention with no supported execution is logged at info level,
        // so an intention without a real capability stays visible.
        CitizenIntentionType proposed = observation.proposedTypeOptional().orElse(null);
        // Both conditions are required: an UNSUPPORTED_EXECUTION outcome for a type that claims
        // supported execution is not logged here.
        if (proposed != null && !proposed.hasSupportedExecution()
                && observation.outcome() == DecisionObservation.Outcome.UNSUPPORTED_EXECUTION) {
            LOGGER.info("[REALITY] citizen #{} '{}' proposed {} which has no supported execution capability (framework-only intention); nothing was done.",
                    citizenId, citizenName, proposed);
        }
        // Debug mode echoes the full arc: intention -> validation -> execution result.
        if (safeMindDebug()) {
            LOGGER.info("[MIND DEBUG] #{} '{}' -> intention {} -> validation/execution -> {} ({})",
                    citizenId, citizenName,
                    observation.proposedTypeOptional().map(Enum::name).orElse("none"),
                    observation.outcome(), observation.detail());
        }
    }

    /** Re-resolves a citizen by its {@code (colonyId, citizenId)} identity via the loaded colonies. */
    private static ICitizenData resolveCitizen(MinecraftServer server, CitizenIdentity id) {
        try {
            // Every loaded colony with the matching id is checked. A match that lacks the citizen
            // keeps scanning and ends in null.
            for (IColony colony : IColonyManager.getInstance().getAllColonies()) {
                if (colony.getID() != id.colonyId()) {
                    continue;
                }
                ICitizenData data = CitizenIntegration.findCitizenData(colony, id.citizenId()).orElse(null);
                if (data != null) {
                    return data;
                }
            }
            return null;
        } catch (RuntimeException | LinkageError unresolved) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Worker + safe property reads
    // ------------------------------------------------------------------

    /** Lazily-created single daemon worker; {@link #onServerStopping} shuts it down. */
    private static ExecutorService worker() {
        // This is double-checked creation. The volatile field makes the pool visible across
        // threads, and the lock keeps two callers from each creating one. A pool shut down by
        // onServerStopping is replaced on next use.
        ExecutorService local = worker;
        if (local == null || local.isShutdown()) {
            synchronized (CitizenMind.class) {
                if (worker == null || worker.isShutdown()) {
                    worker = Executors.newFixedThreadPool(1, daemonFactory());
                }
                local = worker;
            }
        }
        return local;
    }

    private static ThreadFactory daemonFactory() {
        // Each pool gets a fresh counter, so a pool rebuilt after a server stop names its thread
        // mcai-mind-1 again.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, "mcai-mind-" + counter.incrementAndGet());
            thread.setDaemon(true);                 // never keeps the JVM alive
            thread.setPriority(Thread.MIN_PRIORITY); // favor server/main-thread latency
            return thread;
        };
    }

    /**
     * A read that throws counts as false. LinkageError is caught too, so a mismatched colony API
     * degrades the read instead of failing the sweep.
     */
    private static boolean safeBool(BooleanSupplier read) {
        try {
            return read.getAsBoolean();
        } catch (RuntimeException | LinkageError tolerated) {
            return false;
        }
    }

    /**
     * -1 marks an unreadable id and only appears in logs.
     */
    private static int safeId(ICitizenData citizen) {
        try {
            return citizen.getId();
        } catch (RuntimeException | LinkageError tolerated) {
            return -1;
        }
    }

    /**
     * "?" marks an unreadable name and only appears in logs.
     */
    private static String safeName(ICitizenData citizen) {
        try {
            return citizen.getName();
        } catch (RuntimeException | LinkageError tolerated) {
            return "?";
        }
    }

    private static boolean safeMindDebug() {
        try {
            return MineColoniesAIServerConfig.mindDebugLogging();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    /**
     * Whether relevance-ranked memory recall is enabled. Fails safe to
     * {@code false} while config isn't loaded, so the plain context window is used.
     */
    private static boolean mindRecallRelevantExperiencesSafe() {
        try {
            return MineColoniesAIServerConfig.mindRecallRelevantExperiences();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    /**
     * Whether a decision experience is written to the citizen's journal. Fails safe
     * to {@code false} while config isn't loaded, so nothing is written then.
     */
    private static boolean mindRecordDecisionExperiencesSafe() {
        try {
            return MineColoniesAIServerConfig.mindRecordDecisionExperiences();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    /**
     * A compact query describing this citizen's current situation, used only to
     * rank their own memories by relevance. Built from the profile's job and the
     * last decision's intention + outcome. Package-visible and static so it is
     * unit-testable without a server.
     */
    static String situationQuery(String job, DecisionContinuity previous) {
        StringBuilder query = new StringBuilder();
        // Example: job "farmer" with a previous GET_FOOD that ended EXECUTED gives "farmer get
        // food executed". A null or blank job with empty continuity gives an empty string.
        if (job != null && !job.isBlank()) {
            query.append(job).append(' ');
        }
        // Once continuity is non-empty, its intention and outcome are treated as non-null.
        if (previous != null && !previous.isEmpty()) {
            if (!previous.intention().isBlank()) {
                query.append(previous.intention().toLowerCase(java.util.Locale.ROOT).replace('_', ' ')).append(' ');
            }
            if (!previous.outcome().isBlank()) {
                query.append(previous.outcome().toLowerCase(java.util.Locale.ROOT).replace('_', ' ')).append(' ');
            }
        }
        return query.toString().strip();
    }

    /**
     * The colony-level state to render into the prompt for this citizen's colony.
     * {@link ColonyDecisionContext#empty} when {@code colony_influence_intentions} is
     * off or the config isn't loaded. Package-visible and static for unit testing.
     */
    static ColonyDecisionContext colonyDecisionContextFor(int colonyId) {
        if (!colonyInfluenceIntentionsSafe()) {
            return ColonyDecisionContext.empty();
        }
        return com.daltaren.minecoloniesai.colony.ColonyIntelligenceManager
                .decisionContextFor(colonyId, COLONY_INTENTION_TOP_NEEDS);
    }

    /** How many top colony needs are requested for the decision context. */
    static final int COLONY_INTENTION_TOP_NEEDS = 2;

    /** {@code colony_influence_intentions} gate, failing safe to OFF while config hasn't loaded. */
    static boolean colonyInfluenceIntentionsSafe() {
        try {
            return MineColoniesAIServerConfig.colonyInfluenceIntentions();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    /**
     * {@code grounded_locations} gate, failing safe to ON while config hasn't loaded.
     * Package-visible for the gate test.
     */
    static boolean groundedLocationsSafe() {
        try {
            return MineColoniesAIServerConfig.mindGroundedLocations();
        } catch (IllegalStateException configNotLoaded) {
            // Unlike recall, experience recording and colony influence, which fail OFF, this gate
            // fails ON before config loads.
            return true;
        }
    }

    /**
     * {@code colony_reality} gate for the physical-reality profile, failing safe to
     * ON while config hasn't loaded. Package-visible for the gate test.
     */
    static boolean colonyRealitySafe() {
        try {
            return MineColoniesAIServerConfig.mindColonyReality();
        } catch (IllegalStateException configNotLoaded) {
            // Like grounded locations, this gate fails ON before config loads.
            return true;
        }
    }

    private static int safeColonyId(IColony colony) {
        try {
            // A null colony and a failed read both give -1, which also reaches
            // colonyDecisionContextFor.
            return colony == null ? -1 : colony.getID();
        } catch (RuntimeException | LinkageError tolerated) {
            return -1;
        }
    }

    /**
     * With debug config on, messages go out at info with a [MIND DEBUG] prefix so they show
     * without changing the logger level; otherwise they go out at debug.
     */
    private static void debug(String message, Object... args) {
        if (safeMindDebug()) {
            LOGGER.info("[MIND DEBUG] " + message, args);
        } else {
            LOGGER.debug("[MIND] " + message, args);
        }
    }
}
