package com.daltaren.minecoloniesai.citizen;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;
import com.daltaren.minecoloniesai.mind.DecisionObservation;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Fire-and-forget deltas into {@link CitizenProfile}'s existing emotion model.
 * Each hook applies a capped delta with decay computed from the configured
 * half-lives, suppressed by a per-(citizen, event) cooldown.
 *
 * <p>The cooldown map is concurrent, but the check-and-apply sequence as a
 * whole is not atomic.</p>
 */
public final class CitizenEmotionEvents {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Last-delivered tick per (citizen, event), used for cooldown suppression.
     * Cleared wholesale once it grows past the soft cap.
     */
    private static final Map<String, Long> LAST_FIRED = new ConcurrentHashMap<>();
    static final int COOLDOWN_MAP_SOFT_CAP = 16_384;

    private CitizenEmotionEvents() {}

    // ---------------------------------------------------------------------------
    // Named hooks - each a one-liner and each enforces cooldown before apply.
    // ---------------------------------------------------------------------------

    public static void onPlayerInsult(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.PLAYER_INSULT, gameTime);
    }

    public static void onPlayerThanks(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.PLAYER_THANKS, gameTime);
    }

    public static void onPositivePlayerInteraction(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.PLAYER_INTERACTION_POSITIVE, gameTime);
    }

    public static void onNegativePlayerInteraction(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.PLAYER_INTERACTION_NEGATIVE, gameTime);
    }

    public static void onSignificantHealthDrop(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.SIGNIFICANT_HEALTH_DROP, gameTime);
    }

    public static void onAteFood(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.ATE_FOOD, gameTime);
    }

    public static void onRested(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.RESTED, gameTime);
    }

    public static void onJobChanged(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.JOB_CHANGED, gameTime);
    }

    public static void onRaidActive(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.RAID_ACTIVE, gameTime);
    }

    /**
     * Emotion reward for a completed goal. Driven by {@link CitizenGoalEvents}
     * so goal progress flows through the same bounded/cooldown emotion pipeline
     * as every other event.
     */
    public static void onGoalCompleted(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.GOAL_COMPLETED, gameTime);
    }

    /** Emotion pressure for a FAILED goal. */
    public static void onGoalFailed(CitizenProfile profile, long gameTime) {
        fire(profile, EmotionEvent.GOAL_FAILED, gameTime);
    }

    /** Decision observer entry point. Only executed or failed decisions deliver a delta. */
    public static void onDecisionObserved(CitizenProfile profile, DecisionObservation observation, long gameTime) {
        if (observation == null) {
            return;
        }
        // Outcomes that map to empty fire nothing and leave no cooldown entry.
        decisionEvent(observation.outcome()).ifPresent(event -> fire(profile, event, gameTime));
    }

    /**
     * Maps a {@link DecisionObservation.Outcome} onto the emotion event vocabulary.
     * Model, generation, parser and world-change outcomes map to empty.
     */
    public static Optional<EmotionEvent> decisionEvent(DecisionObservation.Outcome outcome) {
        if (outcome == null) {
            return Optional.empty();
        }
        // There is no default branch, so this switch expression must name every Outcome constant.
        // A new constant will not compile until it is mapped here.
        return switch (outcome) {
            case EXECUTED, EXECUTION_COMPLETED -> Optional.of(EmotionEvent.DECISION_EXECUTED);
            case VALIDATION_REJECTED, EXECUTION_FAILED, UNSUPPORTED_EXECUTION -> Optional.of(EmotionEvent.DECISION_FAILED);
            case MODEL_UNAVAILABLE, GENERATION_ERROR, PARSER_REJECTED, ABORTED_WORLD_CHANGED -> Optional.empty();
        };
    }

    /**
     * Single-line emotional state for prompt context. Returns an empty string
     * when emotion is disabled, the profile is null, or rendering fails.
     */
    public static String renderForPrompt(CitizenProfile profile, long gameTime) {
        if (profile == null || !emotionEnabledSafe()) {
            return "";
        }
        try {
            // Decay half-lives are read from config on every call. Any runtime failure collapses
            // to the same empty string as "disabled".
            return profile.emotionalStateAt(gameTime, decayFromConfig()).renderForPrompt();
        } catch (RuntimeException failure) {
            return "";
        }
    }

    /**
     * Writes the decayed emotional state back to the profile even when no
     * events are firing for the citizen. Safe to call with emotion disabled.
     */
    public static void settle(CitizenProfile profile, long gameTime) {
        // A settle interval of zero or less also disables settling, even with emotion enabled.
        // When the config is not loaded, the interval reads as 0.
        if (profile == null || !emotionEnabledSafe() || settleIntervalTicksSafe() <= 0) {
            return;
        }
        try {
            profile.settleEmotion(gameTime, decayFromConfig());
        } catch (RuntimeException ignored) {
            // Settling is best-effort.
        }
    }

    // ---------------------------------------------------------------------------
    // Internal
    // ---------------------------------------------------------------------------

    private static void fire(CitizenProfile profile, EmotionEvent event, long gameTime) {
        if (profile == null || event == null || !emotionEnabledSafe()) {
            return;
        }
        boolean applied = applyWithCooldown(profile, event, gameTime, decayFromConfig(),
                MineColoniesAIServerConfig.emotionMaxEventDelta(),
                MineColoniesAIServerConfig.emotionEventCooldownTicks());
        // Only applied deltas are logged; suppressed events stay silent.
        if (applied && emotionDebugSafe()) {
            LOGGER.info("[EMOTION DEBUG] {} <- {} -> {}",
                    profile.identity().serialized(), event, describe(profile.emotion()));
        }
    }

    /**
     * @return {@code true} when the delta was applied; {@code false} when the
     *         cooldown suppressed it or arguments were null.
     */
    static boolean applyWithCooldown(CitizenProfile profile, EmotionEvent event, long gameTime,
                                     EmotionDecay decay, int maxEventDelta, long cooldownTicks) {
        if (profile == null || event == null) {
            return false;
        }
        // The key joins the serialized identity and the event name, so cooldowns are per citizen
        // and per event. A different event on the same citizen is never suppressed by this one.
        String key = profile.identity().serialized() + "|" + event.name();
        Long last = LAST_FIRED.get(key);
        // The first firing (no entry) always applies, and a cooldown of zero or less disables
        // suppression. For example, with cooldown 100 and last 1000, tick 1099 is suppressed (gap
        // 99) and tick 1100 applies. A tick earlier than the recorded one gives a negative gap and
        // is also suppressed.
        if (last != null && cooldownTicks > 0 && (gameTime - last) < cooldownTicks) {
            return false;
        }
        // The tick is recorded before the delta is applied, so the cooldown starts even if
        // applyEmotionEvent throws.
        LAST_FIRED.put(key, gameTime);
        // Going past the cap clears every cooldown, including the key just stored. The entry that
        // pushes the size to 16,385 empties the map, and the next event for any citizen applies at
        // once.
        if (LAST_FIRED.size() > COOLDOWN_MAP_SOFT_CAP) {
            LAST_FIRED.clear();
        }
        profile.applyEmotionEvent(event, gameTime, decay, maxEventDelta);
        return true;
    }

    private static String describe(EmotionalState state) {
        String phrase = state.renderForPrompt();
        // An empty rendering is logged as "calm" so the debug line never ends blank.
        return phrase.isEmpty() ? "calm" : phrase;
    }

    static EmotionDecay decayFromConfig() {
        return EmotionDecay.of(
                MineColoniesAIServerConfig.emotionHalfLifeAnger(),
                MineColoniesAIServerConfig.emotionHalfLifeFear(),
                MineColoniesAIServerConfig.emotionHalfLifeHappiness(),
                MineColoniesAIServerConfig.emotionHalfLifeStress());
    }

    private static boolean emotionEnabledSafe() {
        try {
            // IllegalStateException is taken to mean the config is not loaded yet, and emotion
            // then counts as disabled.
            return MineColoniesAIServerConfig.emotionEnabled();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    private static boolean emotionDebugSafe() {
        try {
            return MineColoniesAIServerConfig.emotionDebugLogging();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    private static int settleIntervalTicksSafe() {
        try {
            return MineColoniesAIServerConfig.emotionSettleIntervalTicks();
        } catch (IllegalStateException configNotLoaded) {
            return 0;
        }
    }

    /** Test-only hook so cooldown tests start from a clean map each method. */
    static void resetCooldownsForTest() {
        // LAST_FIRED is static and shared by every caller, so tests must clear it between methods.
        LAST_FIRED.clear();
    }
}
