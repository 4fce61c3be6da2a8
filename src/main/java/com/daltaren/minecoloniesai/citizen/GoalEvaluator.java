package com.daltaren.minecoloniesai.citizen;

/**
 * Advances a citizen's long-term {@link CitizenGoal} against a fresh {@link GoalEvalInput}, keeping the
 * logic side-effect-free so it is unit-testable with no live server.
 *
 * <p><b>IMPROVE_AT_WORK</b> anchors at the citizen's total skill XP and reports progress as how much of
 * the supplied target XP has been earned since. A change of job invalidates the anchor, so the goal is
 * re-anchored to the new job's current XP rather than failed &mdash; the character picks up a new trade
 * and measures progress from there.</p>
 *
 * <p><b>SETTLE_AT_HOME</b> counts distinct evenings of home-occupancy tracked by a per-day-index
 * watermark, so it can't be inflated by re-polling one window. Its {@link CitizenGoal#anchor()} field
 * packs the streak state: the LOW base-8 digit is the consecutive-night streak so far
 * ({@code 0..TARGET_NIGHTS}), and the HIGH bits are the game-day index of the most recent counted night.
 * An anchor of {@link Long#MIN_VALUE} means no night has been counted yet.</p>
 *
 * <p>The streak is STRICTLY CONSECUTIVE: a night only extends the run when it is the day IMMEDIATELY
 * after the last counted night; a missed night breaks the run and the streak restarts. Progress is
 * {@code streak / TARGET_NIGHTS} and counts only CURRENT consecutive nights, so it dips when a night is
 * missed and climbs back as the run re-forms.</p>
 *
 * <p>Invariants: a status other than {@link GoalStatus#ACTIVE} is passed through unchanged (a terminal
 * or abandoned goal never re-evaluates); progress is clamped to {@code [0, 100]}; an XP measure that
 * has not yet recorded a baseline is anchored to the current total without setting any progress (you
 * cannot be credited for work done before the goal existed).</p>
 */
public final class GoalEvaluator {

    /** The in-game day-time tick at which the "evening" window begins (half of a 24000 period). */
    static final long EVENING_WINDOW_START = 12_000L;

    /** Consecutive home-nights required to complete {@link GoalType#SETTLE_AT_HOME}. */
    static final int TARGET_NIGHTS = 4;

    /** Base of the {@link CitizenGoal#anchor()} packing: low base-8 digit = streak, high bits = last-night day. */
    private static final long SETTLE_DAY_SCALE = 8L;

    private GoalEvaluator() {
    }

    /**
     * Returns {@code goal} advanced against {@code input}, at {@code gameTime}. See the class Javadoc for
     * the per-type rule. Terminal/abandoned goals and {@code null} inputs are returned unchanged.
     */
    public static CitizenGoal evaluate(final CitizenGoal goal, final GoalEvalInput input,
                                       final long gameTime, final int improveAtWorkXpTarget) {
        // A null goal comes back as null. A null input or any non-ACTIVE status returns the goal
        // untouched, not even re-timestamped.
        if (goal == null || input == null || goal.status() != GoalStatus.ACTIVE) {
            return goal;
        }
        // A target of 0 or below becomes 1, which keeps the division below from dividing by zero.
        final int xpTarget = Math.max(1, improveAtWorkXpTarget);
        // The switch has no default, so a new GoalType must get a case here or this will not
        // compile.
        return switch (goal.type()) {
            case IMPROVE_AT_WORK -> evaluateImproveAtWork(goal, input, gameTime, xpTarget);
            case SETTLE_AT_HOME -> evaluateSettleAtHome(goal, input, gameTime);
        };
    }

    private static CitizenGoal evaluateImproveAtWork(final CitizenGoal goal, final GoalEvalInput input,
                                                     final long gameTime, final int xpTarget) {
        // Job changed since the anchor was taken: the old XP anchor is meaningless, so re-anchor at the
        // new job's current XP instead of killing the goal.
        if (input.jobChanged() && input.hasJob() && input.totalSkillXp().isPresent()) {
            // A job change with no job or no measurable XP falls through to the timestamp refresh
            // below and keeps the old anchor.
            return reanchored(goal, Math.round(input.totalSkillXp().getAsDouble()), gameTime);
        }
        // No job (or no measurable XP) -> nothing to measure; just refresh the timestamp.
        if (!input.hasJob() || input.totalSkillXp().isEmpty()) {
            return goal.evaluatedAt(gameTime);
        }

        final long currentXp = Math.round(input.totalSkillXp().getAsDouble());
        // An anchor of -1 marks an IMPROVE_AT_WORK goal with no XP baseline yet.
        if (goal.anchor() == CitizenGoal.UNANCHORED) {
            // First measurable XP: anchor now, credit nothing yet.
            return reanchored(goal, currentXp, gameTime);
        }

        // Same job: progress is the XP earned since the anchor, against the target. Negative (a reset)
        // reads as zero rather than going below it.
        final long gained = currentXp - goal.anchor();
        final int progress;
        if (gained <= 0) {
            progress = 0;
        } else if (gained >= xpTarget) {
            progress = 100;
        } else {
            // Integer division truncates: 150 gained against 400 gives 37. This branch always
            // stays below 100 because gained is under the target.
            progress = (int) ((gained * 100L) / xpTarget);
        }
        // Completion therefore requires gained to reach the target.
        final GoalStatus status = progress >= 100 ? GoalStatus.COMPLETED : GoalStatus.ACTIVE;
        return new CitizenGoal(GoalType.IMPROVE_AT_WORK, status, progress,
                goal.createdGameTime(), gameTime, goal.anchor());
    }

    /**
     * A re-anchored IMPROVE_AT_WORK: progress resets to 0 against {@code anchorXp}. Shared by the
     * job-change path and the first-measurable-XP baseline path.
     */
    private static CitizenGoal reanchored(final CitizenGoal goal, final long anchorXp, final long gameTime) {
        return new CitizenGoal(GoalType.IMPROVE_AT_WORK, GoalStatus.ACTIVE, 0,
                goal.createdGameTime(), gameTime, anchorXp);
    }

    private static CitizenGoal evaluateSettleAtHome(final CitizenGoal goal, final GoalEvalInput input,
                                                    final long gameTime) {
        // A missing home fails the goal outright, whatever the streak.
        if (!input.homeResolvable()) {
            // No home to return to -> fail.
            return goal.withStatus(GoalStatus.FAILED, gameTime);
        }

        // Game-day index, e.g. gameTime 50000 is day 2; floorDiv keeps negative times on earlier
        // days.
        final long day = Math.floorDiv(gameTime, 24000L);
        long anchor = goal.anchor();
        // Decode the streak from the packed anchor: low base-8 digit = consecutive-night streak, high =
        // the game-day index of the last counted night. SETTLE_NEVER means "no night counted yet".
        final boolean everCounted = anchor != CitizenGoal.SETTLE_NEVER;
        final long lastCountedDay = everCounted ? Math.floorDiv(anchor, SETTLE_DAY_SCALE) : Long.MIN_VALUE;
        // Decode example: anchor 19 is day 2 with a run of 3, since 19 = 2 x 8 + 3. A base-8 digit
        // holds 0..7, so a TARGET_NIGHTS of 4 fits.
        int run = everCounted ? (int) Math.floorMod(anchor, SETTLE_DAY_SCALE) : 0;
        // Caps a run that a larger stored digit would push past the target.
        run = Math.min(run, TARGET_NIGHTS);

        // A gap of >1 day since the last counted night breaks the consecutive run: the missed night
        // means the streak can't include it, so reset to 0 BEFORE counting tonight.
        if (everCounted && day > lastCountedDay + 1 && run > 0) {
            run = 0;
            // The last counted day is kept, so the watermark still holds. For example, last day 2
            // and today 4 reset the run, and counting tonight then stores 4 x 8 + 1 = 33.
            anchor = lastCountedDay * SETTLE_DAY_SCALE; // re-pack with a zeroed streak, same last day
        }

        // Count tonight only when inside the evening window, this citizen has occupancy tonight, and it
        // is a NEW night we haven't already counted (watermark: the last counted day != today).
        // Because the watermark becomes today, this fires at most once per night.
        final boolean inEveningWindow = input.dayTimeTicks() >= EVENING_WINDOW_START;
        // Same-day watermark: a second poll in the same evening counts nothing.
        final boolean alreadyCountedTonight = everCounted && lastCountedDay == day;
        if (inEveningWindow && !alreadyCountedTonight && input.atHomeOrAsleep()) {
            // A run of 4 completes the goal, and the status check on entry then stops further
            // evaluation.
            run = Math.min(TARGET_NIGHTS, run + 1);
            // Re-pack example: day 5 with a run of 1 stores 41. Outside the window, or away from
            // home, the anchor is stored unchanged, including Long.MIN_VALUE.
            anchor = day * SETTLE_DAY_SCALE + run; // re-pack: streak = run, last-counted day = day
        }

        // Progress follows the decoded run, not the raw anchor: a run of 3 of 4 gives 75.
        final int progress = progressForStreak(run);
        final GoalStatus status = run >= TARGET_NIGHTS ? GoalStatus.COMPLETED : GoalStatus.ACTIVE;
        return new CitizenGoal(GoalType.SETTLE_AT_HOME, status, progress,
                goal.createdGameTime(), gameTime, anchor);
    }

    /** Maps a consecutive-night streak to a clamped 0-100 percentage of {@link #TARGET_NIGHTS}. */
    private static int progressForStreak(final long streak) {
        // The parameter receives the run (0..4), so the only results are 0, 25, 50, 75 and 100.
        return CitizenGoal.clampProgress((int) ((Math.max(0, streak) * 100) / TARGET_NIGHTS));
    }
}
