package com.daltaren.minecoloniesai.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
 * Owns the colony-intelligence cache: the per-colony {@link ColonySnapshot}, its derived {@link ColonyAssessment}, and its collapsed
 * {@link ColonyPrioritySignal}, refreshed periodically off the server tick and cached for cheap reads at any other time.
 *
 * <p>It only <b>observes</b> colonies; it never changes colony or world state.
 *
 * <h2>Where it runs</h2>
 *
 * Every scheduled refresh is driven by {@link ServerTickEvent.Post}:
 *
 * <ul>
 *   <li>{@link #onServerTick} returns immediately unless the tick count lands on the refresh interval;</li>
 *   <li>even then it enumerates the colony list and reads each colony through {@link ColonySnapshotCollector}.</li>
 * </ul>
 *
 * <h2>Failure safety</h2>
 *
 * A failing refresh is caught and logged, keeping the previous snapshots; a failing per-colony capture only skips that colony.
 *
 * <h2>Lifecycle</h2>
 *
 * The cache is a {@code ConcurrentHashMap} that {@link #onServerStopping} clears, so nothing leaks across server starts and nothing is written
 * to disk.
 */
@EventBusSubscriber
public final class ColonyIntelligenceManager {

    /**
     * Refresh outcomes are logged here: failures at warn or debug, and pass counts at info when
     * debug logging is on.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The refresh interval used when the config is not loaded. */
    static final int DEFAULT_REFRESH_TICKS = 2400;

    /** Lower bound applied to the configured refresh interval. */
    public static final int MIN_REFRESH_TICKS = 600;

    /**
     * The latest intelligence per colony id. {@link ConcurrentHashMap} because the refresh and the reads may happen on different threads. A
     * null-safe {@link #snapshotFor} absorbs a miss before the first completed refresh.
     */
    private static final Map<Integer, ColonyIntelligence> CACHE = new ConcurrentHashMap<>();

    /**
     * Static-only holder; the cache below is process-wide rather than per server.
     */
    private ColonyIntelligenceManager() {
    }

    /**
     * One colony's intelligence: the snapshot, its assessment, the collapsed priority signal, and when it was built. {@link #empty} is the safe
     * fallback for an unknown colony.
     */
    public record ColonyIntelligence(ColonySnapshot snapshot, ColonyAssessment assessment, ColonyPrioritySignal priority, long builtAtGameTime) {

        /** Safe empty intelligence for {@code colonyId} (all-unknown snapshot, neutral signal). */
        public static ColonyIntelligence empty(int colonyId) {
            // A builtAtGameTime of 0 marks a value that no refresh or on-demand capture produced.
            return new ColonyIntelligence(ColonySnapshot.empty(colonyId), ColonyAssessment.empty(), ColonyPrioritySignal.neutral(), 0L);
        }

        /** Convenience: the short posture phrase for this colony. */
        public String posture() {
            return ColonyPosture.describe(assessment);
        }

        /** Convenience: the overall colony pressure score. */
        public int pressureScore() {
            return assessment.pressureScore();
        }
    }

    // ---------------------------------------------------------------------
    // Refresh (server tick)
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The static map outlives a server instance, so a second server started in the same JVM
        // would otherwise read colonies cached by the previous one.
        CACHE.clear();
    }

    /**
     * Cheap-path gate, then on the configured interval (at least {@link #MIN_REFRESH_TICKS}) re-assess every colony.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The disabled check comes first, so a disabled feature costs one config read per tick and
        // never touches the server.
        if (!enabledSafe()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // The floor also keeps the modulo below from dividing by zero or a negative number. For
        // example, a configured 100 or 0 becomes 600.
        int interval = Math.max(MIN_REFRESH_TICKS, refreshIntervalSafe());
        // Only ticks that are exact multiples run a pass. With the default 2400, that is ticks 0,
        // 2400, 4800 and so on.
        if (server.getTickCount() % interval != 0) {
            return;
        }
        try {
            refreshAll(server);
        } catch (RuntimeException failure) {
            // Defensive catch-all: a failure degrades to the previous snapshots, never a crash. The real failure is logged.
            LOGGER.warn("Colony intelligence refresh failed; keeping the previous snapshots", failure);
        }
    }

    /**
     * Captures a fresh snapshot+assessment for every colony using the overworld level; a colony whose capture yields nothing is dropped from the
     * cache.
     */
    private static void refreshAll(MinecraftServer server) {
        // Every colony is captured against the overworld, and its game time stamps each entry,
        // whatever the colony's own dimension.
        ServerLevel overworld = server.overworld();
        Set<Integer> liveIds = new HashSet<>();
        for (IColony colony : IColonyManager.getInstance().getAllColonies()) {
            int colonyId;
            try {
                // The id is read in its own try so that a colony whose id cannot be resolved is
                // skipped before any cache write. LinkageError is caught too, not just
                // RuntimeException.
                colonyId = colony.getID();
            } catch (RuntimeException | LinkageError unresolved) {
                continue;
            }
            liveIds.add(colonyId);
            try {
                // An empty capture removes the entry, so the colony reads as empty. A thrown
                // capture leaves its previous entry in place.
                ColonySnapshotCollector.capture(overworld, colony)
                        .ifPresentOrElse(
                                snapshot -> CACHE.put(colonyId, build(snapshot, overworld.getGameTime())),
                                () -> CACHE.remove(colonyId));
            } catch (RuntimeException failure) {
                // Logged at debug with only the message, and the loop carries on with the next
                // colony.
                LOGGER.debug("Colony intelligence snapshot skipped for colony {}: {}", colonyId, failure.toString());
            }
        }
        // Colonies no longer listed by the colony manager are dropped from the cache.
        CACHE.keySet().retainAll(liveIds);
        if (debugSafe()) {
            // This is the total cache size. It includes entries kept from earlier passes, not just
            // those written in this one.
            LOGGER.info("[COLONY DEBUG] refreshed {} colony intelligence snapshot(s)", CACHE.size());
        }
    }

    private static ColonyIntelligence build(ColonySnapshot snapshot, long gameTime) {
        // Always assessed against the default thresholds; no config value reaches the assessment.
        ColonyAssessment assessment = ColonyAssessment.assess(snapshot, ColonyThresholds.defaults());
        return new ColonyIntelligence(snapshot, assessment, ColonyPrioritySignal.from(assessment), gameTime);
    }

    // ---------------------------------------------------------------------
    // Cheap read
    // ---------------------------------------------------------------------

    /**
     * The cached intelligence for {@code colonyId}, or {@link ColonyIntelligence#empty(int)} on a miss — never null, so callers can read it without a
     * null check. It is a map read, so it is cheap to call freely.
     */
    public static ColonyIntelligence snapshotFor(int colonyId) {
        ColonyIntelligence intelligence = CACHE.get(colonyId);
        // A miss returns a new empty value each call and never stores it, so hasSnapshot stays
        // false.
        return intelligence != null ? intelligence : ColonyIntelligence.empty(colonyId);
    }

    /** {@code true} once a snapshot has been cached for {@code colonyId}. */
    public static boolean hasSnapshot(int colonyId) {
        return CACHE.containsKey(colonyId);
    }

    /**
     * Compute a fresh {@link ColonyIntelligence} for one colony <b>right now</b>, on the calling thread, and return it (without requiring the periodic
     * refresh to have run). It does not write the cache. When the capture yields nothing or fails, the cached value (or the empty fallback) is
     * returned.
     */
    public static ColonyIntelligence snapshotNow(ServerLevel level, IColony colony) {
        if (level == null || colony == null) {
            // A null colony reports id -1, the same value safeId uses for an unreadable id.
            return ColonyIntelligence.empty(colony == null ? -1 : safeId(colony));
        }
        try {
            return ColonySnapshotCollector.capture(level, colony)
                    .map(snapshot -> build(snapshot, level.getGameTime()))
                    .orElseGet(() -> snapshotFor(safeId(colony)));
        } catch (RuntimeException failure) {
            LOGGER.debug("On-demand colony intelligence failed for colony {}: {}", safeId(colony), failure.toString());
            return snapshotFor(safeId(colony));
        }
    }

    // ---------------------------------------------------------------------
    // Cached read accessors
    //
    // Every accessor below is a read-only cached read: it reads the last
    // completed per-colony snapshot/assessment and returns a value. A missing
    // snapshot or a disabled feature collapses to the neutral/empty value --
    // never an exception, never a null.
    // ---------------------------------------------------------------------

    /** Whether colony intelligence is enabled; {@code false} while the config is not loaded. Read fresh each call. */
    public static boolean enabledSafe() {
        try {
            // Only IllegalStateException is read as "not loaded"; any other exception propagates
            // to the caller.
            return MineColoniesAIServerConfig.colonyIntelligenceEnabled();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    /** The configured refresh interval, or {@link #DEFAULT_REFRESH_TICKS} while the config is not loaded. */
    static int refreshIntervalSafe() {
        try {
            return MineColoniesAIServerConfig.colonyRefreshIntervalTicks();
        } catch (IllegalStateException configNotLoaded) {
            return DEFAULT_REFRESH_TICKS;
        }
    }

    private static boolean debugSafe() {
        try {
            return MineColoniesAIServerConfig.colonyDebugLogging();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    private static int safeId(IColony colony) {
        try {
            // -1 is the unreadable-id sentinel, matching ColonyIdentity.unknown().
            return colony.getID();
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /** The short posture phrase for {@code colonyId}, or {@code ""} when disabled. A pure cached read. */
    public static String postureFor(int colonyId) {
        // Disabled returns "" even when a snapshot is cached. ColonyPosture never yields "", so ""
        // only ever means disabled.
        if (!enabledSafe()) {
            return "";
        }
        return snapshotFor(colonyId).posture();
    }

    /** The overall pressure score for {@code colonyId}, or 0 when disabled. A pure cached read. */
    public static int pressureScoreFor(int colonyId) {
        if (!enabledSafe()) {
            return 0;
        }
        return snapshotFor(colonyId).pressureScore();
    }

    /** The top {@code n} ranked needs for {@code colonyId}, or an empty list when disabled / nothing was flagged. A pure cached read. */
    public static List<ColonyAssessment.Finding> topNeedsFor(int colonyId, int n) {
        // With n at or below zero the list is empty. A larger n is cut to the list size, so n=5
        // with 3 needs returns all 3.
        if (!enabledSafe() || n <= 0) {
            return List.of();
        }
        List<ColonyAssessment.Finding> needs = snapshotFor(colonyId).assessment().needs();
        // List.copyOf returns an unmodifiable list sized to the requested needs, not a view of the
        // assessment list.
        return List.copyOf(needs.subList(0, Math.min(n, needs.size())));
    }

    /** The collapsed {@link ColonyPrioritySignal} for {@code colonyId}, or {@link ColonyPrioritySignal#neutral()} when disabled. Pure cached read. */
    public static ColonyPrioritySignal prioritySignalFor(int colonyId) {
        if (!enabledSafe()) {
            return ColonyPrioritySignal.neutral();
        }
        return snapshotFor(colonyId).priority();
    }

    /**
     * The {@link ColonyDecisionContext} for {@code colonyId}: the cached signal + the top-{@code topNeeds} ranked needs on one value. Disabled
     * collapses to {@link ColonyDecisionContext#empty()}. A pure cached read.
     */
    public static ColonyDecisionContext decisionContextFor(int colonyId, int topNeeds) {
        if (!enabledSafe()) {
            return ColonyDecisionContext.empty();
        }
        ColonyIntelligence intelligence = snapshotFor(colonyId);
        return ColonyDecisionContext.of(intelligence.priority(), intelligence.assessment().needs(), topNeeds);
    }

    /**
     * Test-only hook; it clears the same static map as server stop.
     */
    static void resetForTest() {
        CACHE.clear();
    }

}
