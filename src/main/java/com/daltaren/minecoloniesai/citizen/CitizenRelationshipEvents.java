package com.daltaren.minecoloniesai.citizen;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Entry point for relationship updates, sibling of {@link CitizenEmotionEvents}. Each event on a player-
 * or citizen-conversation path maps to a per-dimension delta (affinity/familiarity/trust) folded into the
 * {@link CitizenProfile} keyed by the other party's identity.
 *
 * <p>Relationship drift is applied by {@link #settle(CitizenProfile, long)}, called alongside the emotion
 * {@code CitizenEmotionEvents.settle}, so untouched relationships cool without any event firing.
 *
 * <p>The affinity delta an event maps to is the conversation's classified affinity delta (capped per
 * event), supplied by the conversation pipeline; relationships add the event-class familiarity/trust
 * growth on top.
 */
public final class CitizenRelationshipEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Per (profile, otherKey, eventName) last-fire times, for the source cooldown. */
    private static final Map<String, Long> LAST_FIRED = new ConcurrentHashMap<>();

    /** Soft cap on cooldown entries; crossed -> map is dropped (worst case: one extra delta after a prune). */
    static final int COOLDOWN_MAP_SOFT_CAP = 16_384;

    private CitizenRelationshipEvents() {
    }

    /**
     * Fires the player-conversation relationship event for a completed player-to-citizen exchange.
     *
     * @param classifiedAffinityDelta the conversation's already-classified affinity delta for this turn
     *     (unclamped here); the relationship layer folds it in capped per event.
     */
    public static void onPlayerConversation(CitizenProfile profile, String playerKey,
                                            PlayerConversationIntent intent, int classifiedAffinityDelta,
                                            long gameTime) {
        RelationshipEvent event = playerEvent(intent, classifiedAffinityDelta);
        fire(profile, playerKey, event, classifiedAffinityDelta, gameTime);
    }

    /** Fires the citizen-citizen conversation relationship event from the initiator's view of the partner. */
    public static void onCitizenConversation(CitizenProfile initiatorProfile, CitizenIdentity partnerIdentity,
                                             int classifiedAffinityDelta, long gameTime) {
        if (partnerIdentity == null) {
            return;
        }
        RelationshipEvent event = citizenEvent(classifiedAffinityDelta);
        fire(initiatorProfile, partnerIdentity.serialized(), event, classifiedAffinityDelta, gameTime);
    }

    /**
     * The decayed relationship toward {@code otherKey} rendered as the compact prompt clause. Empty when the
     * feature is disabled, the profile/key is missing, rendering fails, or there is nothing to report
     * ({@link CitizenRelationship#renderForPrompt} omits a no-history stranger).
     */
    public static String renderForPrompt(CitizenProfile profile, String otherKey, long gameTime) {
        // Disabled feature, or null profile or key, yields an empty clause before the profile is
        // read.
        if (profile == null || otherKey == null || !relationshipsEnabledSafe()) {
            return "";
        }
        try {
            CitizenRelationship relationship = profile.relationshipAt(otherKey, gameTime, decayFromConfig());
            // An empty label makes the wording use "them".
            return relationship.renderForPrompt("");
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Runs the relationship background drift for {@code profile} when the feature is enabled and the
     * settle interval is positive. Safe to call every observer pass.
     */
    public static void settle(CitizenProfile profile, long gameTime) {
        // Requires both the feature flag and a positive settle interval. The interval value is not
        // otherwise used here.
        if (profile == null || !relationshipsEnabledSafe() || settleIntervalTicksSafe() <= 0) {
            return;
        }
        try {
            profile.settleRelationships(gameTime, decayFromConfig());
        } catch (RuntimeException ignored) {
            // Settlement failures are ignored.
        }
    }

    private static void fire(CitizenProfile profile, String otherKey, RelationshipEvent event,
                             int classifiedAffinityDelta, long gameTime) {
        if (profile == null || otherKey == null || event == null) {
            return;
        }
        // The disabled path skips the cooldown, decay and familiarity/trust entirely.
        if (!relationshipsEnabledSafe()) {
            // Feature off: do NOT route through the dimension model. Fall back to legacy behavior - write
            // the classified affinity delta raw onto the affinity dimension (no decay, no cooldown).
            applyLegacyAffinityOnly(profile, otherKey, classifiedAffinityDelta, gameTime);
            return;
        }
        // The cooldown is checked before any delta is applied. A passing check records this fire
        // time.
        if (!passesCooldown(profile, otherKey, event, gameTime)) {
            return;
        }
        CitizenRelationship.RelationshipDeltas deltas = new CitizenRelationship.RelationshipDeltas(
                classifiedAffinityDelta,
                event.baseDelta(RelationshipDimension.FAMILIARITY),
                event.baseDelta(RelationshipDimension.TRUST));
        profile.applyRelationshipEvent(otherKey, deltas, gameTime, decayFromConfig(), maxEventDeltaSafe());
        if (debugSafe()) {
            // Reads back the stored result for logging, with neutral if nothing was stored.
            CitizenRelationship after = profile.relationship(otherKey).orElseGet(CitizenRelationship::neutral);
            LOGGER.info("[RELATIONSHIP DEBUG] {} <- {} on {} -> {} (affinity {}, familiarity {}, trust {})",
                    profile.identity().serialized(), event, otherKey, after.label(),
                    after.affinity(), after.familiarity(), after.trust());
        }
    }

    /**
     * The relationship-DISABLED path: the classified affinity delta applied raw onto the affinity
     * dimension (clamped, no decay, no familiarity/trust side effects). A zero delta with no existing
     * relationship is a no-op (no gratuitous empty entry); otherwise the affinity is written through.
     */
    private static void applyLegacyAffinityOnly(CitizenProfile profile, String otherKey,
                                                int classifiedAffinityDelta, long gameTime) {
        // A zero delta with an existing entry still rewrites the same affinity with the new time.
        if (classifiedAffinityDelta == 0 && profile.relationship(otherKey).isEmpty()) {
            return;
        }
        int current = profile.relationship(otherKey)
                .map(CitizenRelationship::affinity).orElse(0);
        int next = RelationshipDimension.AFFINITY.clamp(current + classifiedAffinityDelta);
        profile.setRelationship(otherKey, next, gameTime);
    }

    /** True = fire; false = a fire of the same source-event already happened within the cooldown window. */
    private static boolean passesCooldown(CitizenProfile profile, String otherKey, RelationshipEvent event,
                                          long gameTime) {
        long cooldown = eventCooldownTicksSafe();
        if (cooldown <= 0L) {
            return true;
        }
        String key = profile.identity().serialized() + "|" + otherKey + "|" + event.name();
        Long last = LAST_FIRED.get(key);
        // With cooldown 100 and last 1000, fires are blocked through 1099 and allowed at 1100. If
        // game time moved backward, the difference is negative and the fire stays blocked.
        if (last != null && gameTime - last < cooldown) {
            return false;
        }
        // The entry is recorded before the size check, so when the cap trips the just-recorded
        // entry is cleared as well.
        LAST_FIRED.put(key, gameTime);
        // Strictly greater, so the clear happens when the 16385th key is added.
        if (LAST_FIRED.size() > COOLDOWN_MAP_SOFT_CAP) {
            // Coarse bound: drop the whole map rather than track LRU. Worst case a pair fires twice once
            // after a prune.
            LAST_FIRED.clear();
        }
        return true;
    }

    /**
     * Explicit intents win over the delta's sign. A null or other intent falls through to the sign
     * check, and zero maps to neutral.
     */
    static RelationshipEvent playerEvent(PlayerConversationIntent intent, int affinityDelta) {
        if (intent == PlayerConversationIntent.INSULT) {
            return RelationshipEvent.PLAYER_INSULT;
        }
        if (intent == PlayerConversationIntent.THANKS) {
            return RelationshipEvent.PLAYER_THANKS;
        }
        if (intent == PlayerConversationIntent.GREETING) {
            return RelationshipEvent.PLAYER_GREETING;
        }
        if (affinityDelta > 0) {
            return RelationshipEvent.PLAYER_INTERACTION_POSITIVE;
        }
        if (affinityDelta < 0) {
            return RelationshipEvent.PLAYER_INTERACTION_NEGATIVE;
        }
        return RelationshipEvent.PLAYER_CONVERSATION_NEUTRAL;
    }

    static RelationshipEvent citizenEvent(int affinityDelta) {
        if (affinityDelta > 0) {
            return RelationshipEvent.CITIZEN_PLEASANT_CHAT;
        }
        if (affinityDelta < 0) {
            return RelationshipEvent.CITIZEN_TENSE_CHAT;
        }
        return RelationshipEvent.CITIZEN_NEUTRAL_CHAT;
    }

    static RelationshipDecay decayFromConfig() {
        try {
            return RelationshipDecay.of(
                    MineColoniesAIServerConfig.relationshipsHalfLifeAffinity(),
                    MineColoniesAIServerConfig.relationshipsHalfLifeTrust());
        } catch (IllegalStateException configNotLoaded) {
            // An unloaded config falls back to default half-lives.
            return RelationshipDecay.defaults();
        }
    }

    private static boolean relationshipsEnabledSafe() {
        try {
            return MineColoniesAIServerConfig.relationshipsEnabled();
        } catch (IllegalStateException configNotLoaded) {
            // Pre config-load - treat the feature as off.
            return false;
        }
    }

    private static int maxEventDeltaSafe() {
        try {
            return MineColoniesAIServerConfig.relationshipsMaxEventDelta();
        } catch (IllegalStateException configNotLoaded) {
            // Fallback per-event cap when the config is not loaded.
            return 8;
        }
    }

    private static long eventCooldownTicksSafe() {
        try {
            return MineColoniesAIServerConfig.relationshipsEventCooldownTicks();
        } catch (IllegalStateException configNotLoaded) {
            // 0 disables the cooldown (see passesCooldown).
            return 0L;
        }
    }

    private static int settleIntervalTicksSafe() {
        try {
            return MineColoniesAIServerConfig.relationshipsSettleIntervalTicks();
        } catch (IllegalStateException configNotLoaded) {
            return 0; // Pre config-load -> settlement no-ops (matches the enabled default-off).
        }
    }

    private static boolean debugSafe() {
        try {
            return MineColoniesAIServerConfig.relationshipsDebugLogging();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    /** Test reset of the cooldown tracker. */
    static void resetCooldownsForTest() {
        LAST_FIRED.clear();
    }
}
