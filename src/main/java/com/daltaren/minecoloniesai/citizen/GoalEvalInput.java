package com.daltaren.minecoloniesai.citizen;

import java.util.OptionalDouble;

/**
 * The facts about a citizen, already gathered by the caller, that the pure {@link GoalEvaluator}
 * advances goals against. Keeping the delta logic here in pure data is what lets goal evaluation be
 * unit-tested with no live server.
 *
 * <ul>
 *   <li>{@code hasJob} &mdash; the citizen currently has a job.</li>
 *   <li>{@code jobChanged} &mdash; the citizen's job differs from the one the goal was anchored against.
 *       {@link GoalEvaluator} re-anchors on this.</li>
 *   <li>{@code totalSkillXp} &mdash; the citizen's total skill XP, when measurable; {@code null} becomes
 *       empty.</li>
 *   <li>{@code homeResolvable} &mdash; the citizen still has a resolvable home.</li>
 *   <li>{@code atHomeOrAsleep} &mdash; the citizen is currently at their home or sleeping, the per-night
 *       occupancy signal the evening window keys off. (The pure layer also requires the evening
 *       day-cycle window itself; see {@link GoalEvaluator}.)</li>
 *   <li>{@code dayTimeTicks} &mdash; the world's day-time tick, normalized into {@code [0, 24000)}; the
 *       evening window is {@code [12000, 24000)} of this.</li>
 * </ul>
 */
public record GoalEvalInput(
        boolean hasJob,
        boolean jobChanged,
        OptionalDouble totalSkillXp,
        boolean homeResolvable,
        boolean atHomeOrAsleep,
        long dayTimeTicks
) {

    public GoalEvalInput {
        // A null XP measure becomes empty, so the evaluator can test isPresent without a null
        // check.
        totalSkillXp = totalSkillXp == null ? OptionalDouble.empty() : totalSkillXp;
        // floorMod keeps the result non-negative, e.g. -1 becomes 23999 and 30000 becomes 6000.
        // The evening test at 12000 therefore works for any raw tick.
        dayTimeTicks = Math.floorMod(dayTimeTicks, 24000L);
    }
}
