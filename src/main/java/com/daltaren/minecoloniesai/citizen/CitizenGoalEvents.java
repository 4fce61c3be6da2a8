package com.daltaren.minecoloniesai.citizen;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Thin orchestrator: creates eligible goals, hands each active goal to the
 * {@link GoalEvaluator}, stores the update in the profile, fires transitional
 * emotions, and prunes old terminal goals.
 *
 * <ul>
 *   <li>Goals live inside {@link CitizenProfile}.</li>
 *   <li>Transitional emotion fires once per {@code ACTIVE -> terminal} flip; the
 *       per-event cooldown in {@link CitizenEmotionEvents} additionally
 *       suppresses repeats.</li>
 * </ul>
 */
public final class CitizenGoalEvents {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** XP target used when the config is not loaded. */
    static final int DEFAULT_XP_TARGET = 250;
    /**
     * Terminal goals whose last evaluation is older than this many ticks are
     * dropped so the profile does not accumulate dead goals.
     */
    static final long TERMINAL_RETENTION_TICKS = 72_000L;

    /** Cap on how many goal lines reach the prompt. */
    static final int MAX_RENDERED_GOALS = 2;

    private CitizenGoalEvents() {
    }

    /**
     * One evaluation pass for the profile. No-op when goals are disabled or
     * either argument is null. Transitional emotions fire via
     * {@link CitizenEmotionEvents} once per {@code ACTIVE -> terminal} flip.
     */
    public static void evaluate(CitizenProfile profile, GoalEvalInput input, long gameTime) {
        if (profile == null || input == null || !goalsEnabledSafe()) {
            return;
        }
        try {
            // Creation runs before the loop, so a goal created in this pass can be evaluated in
            // the same pass.
            createEligibleGoals(profile, input, gameTime);
            int xpTarget = xpTargetSafe();
            for (CitizenGoal goal : profile.goals()) {
                // Terminal goals stay unchanged until they age out.
                if (goal.status() != GoalStatus.ACTIVE) {
                    continue;
                }
                CitizenGoal updated = GoalEvaluator.evaluate(goal, input, gameTime, xpTarget);
                // A null or equal result means nothing changed: no profile write and no emotion.
                if (updated == null || updated.equals(goal)) {
                    continue;
                }
                profile.applyGoalUpdate(updated);
                // Terminal goals are skipped on later passes, so this branch runs once per goal,
                // on the pass where it stops being ACTIVE.
                if (goal.status() == GoalStatus.ACTIVE && updated.status() != GoalStatus.ACTIVE) {
                    // Transitional emotion: once per ACTIVE -> terminal flip.
                    fireTransitionEmotion(profile, updated.status(), gameTime);
                    if (debugSafe()) {
                        LOGGER.info("[GOAL DEBUG] {} {} {} -> {}",
                                profile.identity().serialized(), updated.type(),
                                goal.status(), updated.status());
                    }
                }
            }
            // Pruning runs after evaluation. Terminal goals are skipped above, so their
            // lastEvaluatedGameTime no longer advances and the retention clock runs from it.
            pruneTerminalGoals(profile, gameTime);
        } catch (RuntimeException ignored) {
            // Goal evaluation must not break the caller.
        }
    }

    /** Up to {@link #MAX_RENDERED_GOALS} goal phrases joined by {@code "; "}, or empty. */
    public static String renderForPrompt(CitizenProfile profile) {
        if (profile == null || !goalsEnabledSafe()) {
            return "";
        }
        try {
            List<CitizenGoal> goals = new ArrayList<>(profile.goals());
            if (goals.isEmpty()) {
                return "";
            }
            // Ordered by goal type so the rendered text stays stable across ticks.
            goals.sort(Comparator.comparingInt((CitizenGoal candidate) -> candidate.type().ordinal()));
            List<String> phrases = new ArrayList<>();
            for (CitizenGoal goal : goals) {
                if (phrases.size() >= MAX_RENDERED_GOALS) {
                    break;
                }
                String phrase = goal.type().render(goal.status(), goal.progressBand());
                // Blank phrases are dropped and do not use up one of the MAX_RENDERED_GOALS slots.
                if (phrase != null && !phrase.isBlank()) {
                    phrases.add(phrase);
                }
            }
            return String.join("; ", phrases);
        } catch (RuntimeException failure) {
            return "";
        }
    }

    private static void createEligibleGoals(CitizenProfile profile, GoalEvalInput input, long gameTime) {
        // IMPROVE_AT_WORK: employed. The anchor is the total skill XP
        // at creation so progress represents "+XP since the goal opened".
        if (input.hasJob() && profile.goal(GoalType.IMPROVE_AT_WORK).isEmpty()) {
            // XP is rounded to a long, so 123.6 becomes an anchor of 124. Without XP the goal
            // stays UNANCHORED (-1).
            long anchor = input.totalSkillXp().isPresent()
                    ? Math.round(input.totalSkillXp().getAsDouble())
                    : CitizenGoal.UNANCHORED;
            // A goal is only created when none of this type exists. A terminal goal still held
            // blocks recreation until it is pruned.
            profile.applyGoalUpdate(CitizenGoal.created(GoalType.IMPROVE_AT_WORK, gameTime, anchor));
            if (debugSafe()) {
                LOGGER.info("[GOAL DEBUG] {} created {}",
                        profile.identity().serialized(), GoalType.IMPROVE_AT_WORK);
            }
        }
        // SETTLE_AT_HOME: only when the home resolves at creation moment.
        // Anchor is unused; pass a stable marker.
        if (input.homeResolvable() && profile.goal(GoalType.SETTLE_AT_HOME).isEmpty()) {
            profile.applyGoalUpdate(CitizenGoal.created(GoalType.SETTLE_AT_HOME, gameTime, CitizenGoal.SETTLE_NEVER));
            if (debugSafe()) {
                LOGGER.info("[GOAL DEBUG] {} created {}",
                        profile.identity().serialized(), GoalType.SETTLE_AT_HOME);
            }
        }
    }

    private static void fireTransitionEmotion(CitizenProfile profile, GoalStatus terminalStatus, long gameTime) {
        switch (terminalStatus) {
            case COMPLETED -> CitizenEmotionEvents.onGoalCompleted(profile, gameTime);
            case FAILED -> CitizenEmotionEvents.onGoalFailed(profile, gameTime);
            // Terminal statuses other than COMPLETED and FAILED fire no emotion.
            default -> {
                // Other statuses fire no emotion.
            }
        }
    }

    private static void pruneTerminalGoals(CitizenProfile profile, long gameTime) {
        for (CitizenGoal goal : profile.goals()) {
            if (goal.status() == GoalStatus.ACTIVE) {
                continue;
            }
            // The check is strict, so a goal exactly 72,000 ticks old survives one more pass. At
            // 20 ticks per second that is one hour.
            if (gameTime - goal.lastEvaluatedGameTime() > TERMINAL_RETENTION_TICKS) {
                // Removal is keyed by goal type.
                profile.removeGoal(goal.type());
                if (debugSafe()) {
                    LOGGER.info("[GOAL DEBUG] {} pruned terminal {}",
                            profile.identity().serialized(), goal.type());
                }
            }
        }
    }

    private static boolean goalsEnabledSafe() {
        try {
            return MineColoniesAIServerConfig.goalsEnabled();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }

    private static int xpTargetSafe() {
        try {
            return MineColoniesAIServerConfig.goalsImproveAtWorkXpTarget();
        } catch (IllegalStateException configNotLoaded) {
            // Without a loaded config the XP target falls back to 250.
            return DEFAULT_XP_TARGET;
        }
    }

    private static boolean debugSafe() {
        try {
            return MineColoniesAIServerConfig.goalsDebugLogging();
        } catch (IllegalStateException configNotLoaded) {
            return false;
        }
    }
}
