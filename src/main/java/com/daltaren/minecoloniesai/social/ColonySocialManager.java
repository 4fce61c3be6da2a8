package com.daltaren.minecoloniesai.social;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Turns the persisted per-citizen affinity edges into a per-colony social
 * structure and runs gossip exchanges between citizens.
 *
 * <p>On a periodic {@code ServerTickEvent.Post} refresh it rebuilds a cached
 * {@link ColonySocialSnapshot} per colony from the profiles in
 * {@code CitizenProfileRepository}. The graph is derived, not stored: each
 * refresh reads the profiles' relationship views and rebuilds the
 * {@link ColonySocialGraph}. {@link #onServerStopping} empties the cache so a
 * world reload never reads stale data.</p>
 *
 * <p>Everything is gated on {@code MineColoniesAIServerConfig#socialEnabled} and
 * {@code #gossipEnabled}. Public methods fail safe: failures are logged or
 * answered with neutral values instead of being thrown.</p>
 */
@EventBusSubscriber
public final class ColonySocialManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Maximum number of gossip snippets returned by {@link #gossipSnippetsFor}. */
    private static final int GOSSIP_SNIPPET_LIMIT = 3;

    /** Importance retention passed to the gossip config. */
    private static final double IMPORTANCE_RETENTION = 0.7;

    /** colonyId -> cached snapshot. */
    private static final Map<Integer, ColonySocialSnapshot> CACHE = new ConcurrentHashMap<>();

    private ColonySocialManager() {
    }

    /**
     * One colony's social snapshot: the structural {@link ColonySocialGraph}, the
     * {@link ReputationIndex}, the current colony mood phrase, and the game time
     * it was built at. Immutable.
     */
    public record ColonySocialSnapshot(int colonyId, String colonyName, ColonySocialGraph graph,
                                       ReputationIndex reputation, String mood, long builtAtGameTime) {
        public static ColonySocialSnapshot empty(final int colonyId, final String colonyName) {
            return new ColonySocialSnapshot(colonyId, colonyName == null ? "" : colonyName,
                    ColonySocialGraph.build(colonyId, List.of()),
                    ReputationIndex.empty(colonyId), "", 0L);
        }
    }

    // === Server-tick refresh ===============================================================

    /** Drop the cached snapshots on server stop so a reload never reads stale data. */
    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        CACHE.clear();
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        if (!enabledSafe()) {
            return; // a disabled feature does no work per tick
        }
        final MinecraftServer server = event.getServer();
        // The interval is clamped to at least 1 so the modulo never divides by zero. With the
        // fallback 1200, the refresh runs once every 1200 ticks.
        final int interval = Math.max(1, refreshIntervalSafe());
        if (server.getTickCount() % interval != 0) {
            return;
        }
        try {
            // A failure here leaves every already-cached snapshot untouched.
            refreshAll(server);
        } catch (final RuntimeException failure) {
            LOGGER.warn("Colony social refresh failed; keeping the previous snapshots", failure);
        }
    }

    private static void refreshAll(final MinecraftServer server) {
        // Profiles are always read from the overworld's repository, whatever level a colony is in.
        final ServerLevel overworld = server.overworld();
        final CitizenProfileRepository repository = CitizenProfileRepository.get(overworld);
        final var colonies = IColonyManager.getInstance().getAllColonies();
        for (final var colony : colonies) {
            try {
                // Entries are replaced but never removed here. A colony no longer listed keeps its
                // last snapshot until server stop.
                CACHE.put(colony.getID(), buildSnapshot(colony, repository, overworld.getGameTime()));
            } catch (final RuntimeException failure) { // a failing colony is skipped, the rest still refresh
                LOGGER.debug("Colony social snapshot skipped for colony {}: {}", colony.getID(), failure.toString());
            }
        }
        if (debugSafe()) {
            // The size counts every cached entry, including ones not refreshed in this pass.
            LOGGER.info("[GOSSIP DEBUG] refreshed {} colony social snapshot(s)", CACHE.size());
        }
    }

    private static ColonySocialSnapshot buildSnapshot(final IColony colony, final CitizenProfileRepository repository,
                                                      final long gameTime) {
        final int colonyId = colony.getID();
        final List<ColonySocialGraph.Input> members = new ArrayList<>();
        final List<Map<String, Integer>> outboundAffinity = new ArrayList<>();
        for (final var citizen : colony.getCitizenManager().getCitizens()) {
            // Only citizens that already have a profile are graphed.
            final Optional<CitizenProfile> profile = repository.existing(CitizenIdentity.from(citizen));
            if (profile.isEmpty()) {
                continue; // a citizen with no profile has no opinions to graph
            }
            final Map<String, Integer> view = profile.get().relationshipsView();
            // Members are keyed by the serialized identity. Relationship edges written under any
            // other key form are dropped by the graph as non-members.
            members.add(new ColonySocialGraph.Input(CitizenIdentity.from(citizen).serialized(),
                    citizen.getName(), view));
            // The reputation index gets the raw views, not the roster-filtered, clamped edges the
            // graph uses.
            outboundAffinity.add(view);
        }

        final ColonySocialGraph graph = ColonySocialGraph.build(colonyId, members);
        final ReputationIndex reputation = ReputationIndex.build(colonyId, outboundAffinity);
        return new ColonySocialSnapshot(colonyId, colony.getName(), graph, reputation,
                moodPhrase(colony), gameTime);
    }

    /**
     * The colony's current mood as a single human phrase, read fail-safely from
     * live state: an active raid dominates, otherwise the overall happiness band.
     * Returns "" when happiness is not readable or not above zero.
     */
    static String moodPhrase(final IColony colony) {
        if (safelyUnderAttack(colony)) {
            return "the colony is on edge - a raid is underway";
        }
        // Bands: above 0 and below 4 is low, 4 up to but not including 8 is steady, and 8 or more
        // is good. For example, 5.5 reads as steady.
        final double happiness = safeHappiness(colony); // 0 or less is treated as unknown
        if (happiness <= 0.0) {
            return "";
        }
        if (happiness < 4.0) {
            return "spirits in the colony are low";
        }
        if (happiness >= 8.0) {
            return "the colony is in good spirits";
        }
        return "the colony's mood is steady";
    }

    // === Read API =========================================================================

    /** The cached snapshot of {@code colonyId}; an empty (neutral) one when not yet built. */
    public static ColonySocialSnapshot snapshotFor(final int colonyId) {
        final ColonySocialSnapshot cached = CACHE.get(colonyId);
        // The neutral fallback is built fresh on every miss and never stored, so hasSnapshot stays
        // false.
        return cached != null ? cached : ColonySocialSnapshot.empty(colonyId, "");
    }

    /** Whether {@code colonyId} has a real cached snapshot (vs the neutral fallback). */
    public static boolean hasSnapshot(final int colonyId) {
        return CACHE.containsKey(colonyId);
    }

    /**
     * Builds a colony's social snapshot on demand from the live relationship data,
     * outside the refresh cadence. Falls back to the cached snapshot when the build
     * fails, and to an empty one when {@code level} or {@code colony} is null.
     */
    public static ColonySocialSnapshot snapshotNow(final ServerLevel level, final IColony colony) {
        if (level == null || colony == null) {
            // A null colony yields id -1. A null level with a real colony keeps that colony's id.
            return ColonySocialSnapshot.empty(colony == null ? -1 : colony.getID(), "");
        }
        try {
            // The on-demand build is returned but not written into CACHE, so later cached reads
            // keep the periodic snapshot.
            return buildSnapshot(colony, CitizenProfileRepository.get(level), level.getGameTime());
        } catch (final RuntimeException failure) {
            LOGGER.debug("On-demand colony social snapshot failed for colony {}: {}",
                    colony.getID(), failure.toString());
            return snapshotFor(colony.getID());
        }
    }

    /**
     * Reputation standing of {@code targetKey} within {@code colonyId}, read from
     * the cached snapshot, or {@code 0} when the feature is disabled.
     */
    public static int reputationOf(final int colonyId, final String targetKey) {
        if (!enabledSafe()) {
            return ReputationIndex.NEUTRAL;
        }
        // This reads the cache, so the value can be up to one refresh interval old.
        return snapshotFor(colonyId).reputation().reputationOf(targetKey);
    }

    /** The colony mood phrase ("" when disabled or unknown). */
    public static String colonyMoodFor(final int colonyId) {
        if (!enabledSafe()) {
            return "";
        }
        return snapshotFor(colonyId).mood();
    }

    // === Gossip ===========================================================================

    /**
     * The gossip snippets {@code speaker} would share with a listener whose own keys
     * are {@code addresseeSelfKeys}, capped to {@link #GOSSIP_SNIPPET_LIMIT}. Empty,
     * never a throw, when the speaker is null, the feature is off or the lookup fails.
     */
    public static List<String> gossipSnippetsFor(final CitizenProfile speaker, final Set<String> addresseeSelfKeys,
                                                 final long gameTime) {
        if (speaker == null || !enabledSafe()) {
            return List.of();
        }
        try {
            return GossipPropagation.shareableFacts(speaker.memories(), addresseeSelfKeys, gameTime,
                    configFromServer(), GOSSIP_SNIPPET_LIMIT);
        } catch (final RuntimeException failure) {
            return List.of(); // gossip is flavour; never propagate a failure into a conversation
        }
    }

    /**
     * Runs the gossip exchange between two citizens whose conversation just
     * finished: facts flow A-to-B, then B-to-A, each planned by
     * {@link GossipPropagation#plan} and stored via {@code learn}. Does nothing
     * when the feature is off or any argument is null; failures are logged, never
     * thrown.
     */
    public static void applyGossip(final ICitizenData dataA, final ICitizenData dataB,
                                   final CitizenProfile profileA, final CitizenProfile profileB, final long gameTime) {
        if (!enabledSafe() || dataA == null || dataB == null || profileA == null || profileB == null) {
            return;
        }
        try {
            final GossipPropagation.Config config = configFromServer();
            // A-to-B runs first, so the B-to-A plan is computed after learn has already been
            // called on profileB.
            final int aToB = tell(profileA, profileB, dataA.getName(), selfKeysOf(dataB), gameTime, config);
            final int bToA = tell(profileB, profileA, dataB.getName(), selfKeysOf(dataA), gameTime, config);
            // The debug line is logged only when at least one fact moved in either direction.
            if (debugSafe() && (aToB > 0 || bToA > 0)) {
                LOGGER.info("[GOSSIP DEBUG] {} passed {} fact(s) to {}, and back {} the other way",
                        dataA.getName(), aToB, dataB.getName(), bToA);
            }
        } catch (final RuntimeException failure) {
            // A failure in the second exchange leaves the first exchange's learned facts in place.
            LOGGER.debug("Gossip skipped for a finished conversation: {}", failure.toString());
        }
    }

    /** One directed exchange: {@code speaker} shares, {@code listener} learns; returns the fact count. */
    private static int tell(final CitizenProfile speaker, final CitizenProfile listener, final String speakerName,
                            final Set<String> listenerSelfKeys, final long gameTime,
                            final GossipPropagation.Config config) {
        final List<CitizenMemory> speakerMemories = speaker.memories();
        final List<CitizenMemory> listenerMemories = listener.memories();
        // The plan is built in full before any learn call, so facts taught in this exchange cannot
        // feed its own planning.
        final List<GossipPropagation.Instruction> plan = GossipPropagation.plan(speakerName, speakerMemories,
                listenerMemories, listenerSelfKeys, gameTime, config);
        for (final GossipPropagation.Instruction instruction : plan) {
            listener.learn(gameTime, instruction.category(), instruction.subject(), instruction.text(),
                    instruction.importance(), instruction.confidence(), instruction.heardFrom(), instruction.hops());
        }
        return plan.size();
    }

    /**
     * The keys naming {@code citizen}: its {@code citizen:<id>} key and its
     * serialized identity key.
     */
    static Set<String> selfKeysOf(final ICitizenData citizen) {
        return Set.of("citizen:" + citizen.getId(), CitizenIdentity.from(citizen).serialized());
    }

    // === Fail-safe config reads (fall back when the config is not loaded) ===================

    public static boolean enabledSafe() {
        try {
            // Both social and gossip must be on. Every public entry point checks this gate first.
            return MineColoniesAIServerConfig.socialEnabled() && MineColoniesAIServerConfig.gossipEnabled();
        } catch (final IllegalStateException configNotLoaded) {
            return false;
        }
    }

    static GossipPropagation.Config configFromServer() {
        try {
            return new GossipPropagation.Config(MineColoniesAIServerConfig.gossipMaxHops(),
                    MineColoniesAIServerConfig.gossipMaxFactsPerConversation(),
                    MineColoniesAIServerConfig.gossipMinImportance(), IMPORTANCE_RETENTION);
        } catch (final IllegalStateException configNotLoaded) {
            // Without loaded config, the gossip defaults apply instead of the configured limits.
            return GossipPropagation.Config.defaults();
        }
    }

    private static int refreshIntervalSafe() {
        try {
            return MineColoniesAIServerConfig.gossipRefreshIntervalTicks();
        } catch (final IllegalStateException configNotLoaded) {
            // This fallback cadence applies only while the config is unreadable.
            return 1200;
        }
    }

    private static boolean debugSafe() {
        try {
            return MineColoniesAIServerConfig.gossipDebugLogging();
        } catch (final IllegalStateException configNotLoaded) {
            return false;
        }
    }

    private static boolean safelyUnderAttack(final IColony colony) {
        try {
            return colony != null && colony.isColonyUnderAttack();
        } catch (final RuntimeException | LinkageError ignored) {
            return false; // a failed read counts as not under attack
        }
    }

    private static double safeHappiness(final IColony colony) {
        try {
            return colony == null ? 0.0 : colony.getOverallHappiness();
        } catch (final RuntimeException | LinkageError ignored) {
            return 0.0; // unknown
        }
    }

    // === Test seams =======================================================================

    /** Clears the cache between isolated tests. */
    static void resetForTest() {
        CACHE.clear();
    }
}
