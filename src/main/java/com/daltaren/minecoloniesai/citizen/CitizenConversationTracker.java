/*
 * Polls on server ticks for pairs of citizens who can chat and starts at most one conversation per
 * colony per check. Every 1200 ticks it prunes old pair timestamps, then for each loaded level
 * scans the colonies in that dimension, skipping citizens who are asleep, paused, without an
 * entity, more than six blocks apart, on pair cooldown, or recently engaged by a player. The
 * chosen pair's timestamp is written to an access-ordered map before the asynchronous conversation
 * starts, and that map is the only state shared between ticks. The whole tracker stands down while
 * SocialConversationManager reports it supersedes this tracker.
 */
package com.daltaren.minecoloniesai.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.daltaren.minecoloniesai.social.SocialConversationManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Starts autonomous conversations for nearby, awake citizen pairs not recently talking to a player. */
@EventBusSubscriber
public final class CitizenConversationTracker {
    /**
     * 1200 ticks between scans, one minute at the standard 20 ticks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 20 * 60;
    /**
     * 12000 ticks, ten minutes at 20 ticks per second, before the same pair may talk again.
     */
    private static final long PAIR_COOLDOWN_TICKS = 20L * 60L * 10L;
    /**
     * Compared with squared distance, so 36 means six blocks.
     */
    private static final double MAX_CONVERSATION_DISTANCE_SQUARED = 36.0D;
    /**
     * Size cap for the pair map; beyond it the least recently accessed pair is evicted.
     */
    private static final int MAX_TRACKED_PAIRS = 2_048;
    // Entries older than the per-pair cooldown can no longer gate anything;
    // drop them so dead entries do not linger until the LRU cap evicts them.
    private static final long PAIR_RETENTION_TICKS = PAIR_COOLDOWN_TICKS * 6L;
    /**
     * 256 entries; pruning scans only at or above this size.
     */
    private static final int PRUNE_THRESHOLD = MAX_TRACKED_PAIRS / 8;
    /**
     * The true flag makes iteration follow access order, so both the cooldown get and the put
     * refresh an entry, and removeEldestEntry drops the pair untouched for longest once size
     * exceeds 2048.
     */
    private static final Map<String, Long> lastConversationByPair = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_TRACKED_PAIRS;
        }
    };

    private CitizenConversationTracker() {
    }

    @SubscribeEvent
    public static void findConversations(ServerTickEvent.Post event) {
        // Returns before any scanning, so the timestamp map stays untouched while the newer
        // manager is active.
        if (SocialConversationManager.supersedesLegacyTracker()) {
            return;
        }
        long gameTime = event.getServer().overworld().getGameTime();
        // Uses overworld time for the cadence, so all levels are scanned on the same tick.
        if (gameTime % CHECK_INTERVAL_TICKS != 0L) {
            return;
        }
        pruneStaleEntries(gameTime);
        event.getServer().getAllLevels().forEach(level -> {
            long levelTime = level.getGameTime();
            IColonyManager.getInstance().getAllColonies().stream()
                    .filter(colony -> colony.getDimension().equals(level.dimension()))
                    .forEach(colony -> tryStartOne(level, colony, levelTime));
        });
    }

    private static void tryStartOne(ServerLevel level, IColony colony, long gameTime) {
        List<ICitizenData> citizens = colony.getCitizenManager().getCitizens();
        // Pairs are visited with secondIndex > firstIndex, so each unordered pair is tried once
        // per scan; the first eligible pair starts a conversation and the method returns.
        for (int firstIndex = 0; firstIndex < citizens.size(); firstIndex++) {
            ICitizenData first = citizens.get(firstIndex);
            Optional<AbstractEntityCitizen> firstEntity = conversationalEntity(first);
            if (firstEntity.isEmpty()) {
                continue;
            }
            for (int secondIndex = firstIndex + 1; secondIndex < citizens.size(); secondIndex++) {
                ICitizenData second = citizens.get(secondIndex);
                Optional<AbstractEntityCitizen> secondEntity = conversationalEntity(second);
                if (secondEntity.isEmpty()
                        || !areNearby(firstEntity.get(), secondEntity.get())) {
                    continue;
                }
                String pairKey = pairKey(first, second);
                Long lastConversation =
                        lastConversationByPair.get(pairKey);
                // E.g. last talk at 12000 and now 18000: 6000 < 12000, so the pair is skipped; a
                // missing entry never blocks.
                if (lastConversation != null
                        && gameTime - lastConversation < PAIR_COOLDOWN_TICKS) {
                    continue;
                }
                // Check if either citizen has recent player interactions
                if (isCitizenInPlayerConversation(first, level)
                        || isCitizenInPlayerConversation(second, level)) {
                    continue;
                }
                // The timestamp is recorded before the conversation runs, so a failed or stale
                // conversation still puts the pair on cooldown.
                lastConversationByPair.put(pairKey, gameTime);
                // Failures, including superseded exchanges, are swallowed so they never surface
                // from the tick handler.
                CitizenConversationAsyncService
                        .haveConversationAsync(level, first, second)
                        .exceptionally(error -> null);
                return;
            }
        }
    }

    private static boolean isCitizenInPlayerConversation(ICitizenData citizen, ServerLevel level) {
        CitizenProfile profile = CitizenIntegration.profile(level, citizen);
        return profile.hasRecentPlayerInteraction(level.getGameTime());
    }

    private static Optional<AbstractEntityCitizen> conversationalEntity(ICitizenData citizen) {
        // Sleeping or paused citizens are excluded; otherwise the entity optional is returned as
        // the data reports it, which may itself be empty.
        if (citizen.isAsleep() || citizen.isPaused()) {
            return Optional.empty();
        }
        return citizen.getEntity();
    }

    private static boolean areNearby(AbstractEntityCitizen first, AbstractEntityCitizen second) {
        return first.distanceToSqr(second) <= MAX_CONVERSATION_DISTANCE_SQUARED;
    }

    private static String pairKey(ICitizenData first, ICitizenData second) {
        String firstKey = CitizenIdentity.from(first).serialized();
        String secondKey = CitizenIdentity.from(second).serialized();
        // Sorting the two identity strings makes (A, B) and (B, A) share one cooldown entry.
        return firstKey.compareTo(secondKey) < 0
                ? firstKey + "|" + secondKey
                : secondKey + "|" + firstKey;
    }

    private static void pruneStaleEntries(long gameTime) {
        // Cheap fast-path: the LRU cap already bounds the map, so only bother
        // scanning once it is a meaningful fraction of that bound.
        if (lastConversationByPair.size() < PRUNE_THRESHOLD) {
            return;
        }
        // Removes entries older than 72000 ticks relative to the current overworld time.
        lastConversationByPair.entrySet().removeIf(
                entry -> gameTime - entry.getValue() > PAIR_RETENTION_TICKS);
    }
}
