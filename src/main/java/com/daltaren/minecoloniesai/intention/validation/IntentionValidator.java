package com.daltaren.minecoloniesai.intention.validation;

import com.daltaren.minecoloniesai.ai.UnifiedCitizenContext;
import com.daltaren.minecoloniesai.intention.CitizenIntention;
import com.daltaren.minecoloniesai.intention.IntentionTarget;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Pure, deterministic classifier of a {@link CitizenIntention} against the validated
 * {@link UnifiedCitizenContext} snapshot and an {@link IntentionWorldGateway}.
 *
 * <p>This is data-level feasibility, not permission: it asks "could this citizen, given this
 * snapshot, reasonably do this?", not "may the server let them?".</p>
 *
 * <p>The validator never writes state and never issues commands. It depends on nothing but the
 * snapshot and the gateway interface.</p>
 */
public final class IntentionValidator {
    private IntentionValidator() {
    }

    /**
     * Classifies {@code intention} against {@code context} and {@code gateway} with a per-type
     * feasibility check.
     */
    public static IntentionValidationResult validate(
            CitizenIntention intention, UnifiedCitizenContext context, IntentionWorldGateway gateway) {
        Objects.requireNonNull(intention, "intention is required");
        Objects.requireNonNull(context, "context is required");
        Objects.requireNonNull(gateway, "world gateway is required");
        // Read before the switch for every type, but only the citizen-directed branches compare a
        // target against it.
        int selfCitizenId = context.identity().citizenId();

        // The switch has no default, so every intention type must map to a branch here. No branch
        // returns UNSUPPORTED_INTENTION.
        return switch (intention.type()) {
            // ---- Self-directed: never target a citizen ----
            // CONTINUE_WORK: requires an active work assignment and no blocking state.
            case CONTINUE_WORK -> validateContinueWork(intention, gateway);
            // RETURN_TO_WORK: needs a known work-building position and no blocking state, and only
            // when the citizen is not already at or heading to work (a no-op is not possible).
            case RETURN_TO_WORK -> validateReturnToWork(intention, gateway);
            // GATHER / FETCH_RESOURCE: job-bound activities. Possible only while the citizen holds a
            // work assignment and no higher-priority state blocks them.
            case GATHER, FETCH_RESOURCE -> validateJobBoundActivity(intention, gateway);
            // EAT: blocked only by a colony raid, sickness or mourning — valid even while asleep —
            // and possible only when the citizen needs food.
            case EAT -> validateEat(intention, gateway);
            // GET_FOOD: like EAT, and the colony must also report a food building. Target-free.
            case GET_FOOD -> validateGetFood(intention, gateway);
            // REST: requires no blocking higher-priority state.
            case REST -> validateRest(intention, gateway);
            // SLEEP: already asleep ⇒ accepted without re-check. Otherwise requires no blocking
            // state, a bed, and night.
            case SLEEP -> validateSleep(intention, gateway);
            // MOVE_TO: requires a real location target.
            case MOVE_TO -> validateMoveTo(intention, gateway);

            // ---- Citizen-directed: valid target, not the actor, and the target must still exist ----
            // HELP_CITIZEN / ASSIST need an existing non-self citizen target. SOCIALIZE's target is
            // optional. VISIT additionally needs the target to have a known position.
            case HELP_CITIZEN, ASSIST -> validateCitizenDirected(intention, gateway, selfCitizenId);
            case SOCIALIZE -> validateSocialize(intention, gateway, selfCitizenId);
            case VISIT -> validateVisit(intention, gateway, selfCitizenId);

            // ---- Activity invites ----
            // INVITE_ACTIVITY: target optional. A targeted invite needs a real, non-self citizen;
            // a target-free invite is valid. ACCEPT/DECLINE are valid whenever no higher-priority
            // state blocks them.
            case INVITE_ACTIVITY -> validateInviteActivity(intention, gateway, selfCitizenId);
            case ACCEPT_ACTIVITY, DECLINE_ACTIVITY ->
                    validateActivityResponse(intention, gateway);
            // FOLLOW_CITIZEN: requires a non-self citizen target still in the colony.
            case FOLLOW_CITIZEN -> validateFollowCitizen(intention, gateway, selfCitizenId);

            // ---- Player-directed ----
            case FOLLOW_PLAYER -> validateFollowPlayer(intention, gateway);

            // ---- Already following (of either kind): revocable only while actually following ----
            case STOP_FOLLOWING -> validateStopFollowing(intention, gateway);

            // ---- Return home: needs a known home and no blocking state ----
            case RETURN_HOME -> validateReturnHome(intention, gateway);

            // ---- Idle: possible unless a higher-priority state blocks it ----
            case IDLE -> validateIdle(intention, gateway);
        };
    }

    /** Raid, sickness, mourning, sleep or a critical AI state — states that block ordinary activity. */
    private static boolean blockedByHigherPriority(IntentionWorldGateway g) {
        // This includes selfAsleep, which is why EAT, GET_FOOD and SLEEP test their own subset
        // instead of calling this.
        return g.colonyUnderRaid() || g.selfSick() || g.selfMourning() || g.selfAsleep()
                || g.selfInCriticalAiState();
    }

    /** Shared accepted result. */
    private static IntentionValidationResult accept(CitizenIntention intention) {
        return IntentionValidationResult.accepted(intention);
    }

    /** Shared rejected result. */
    private static IntentionValidationResult reject(CitizenIntention intention, IntentionValidationResult.Rejection reason) {
        return IntentionValidationResult.rejected(intention, reason);
    }

    // ---- Self-directed ------------------------------------------------------------------------

    private static IntentionValidationResult validateContinueWork(CitizenIntention intention, IntentionWorldGateway g) {
        // Without an assignment there is nothing to continue; otherwise only a higher-priority
        // state can block it.
        if (!g.selfHasWorkAssignment()) {
            // Checked before the blocking state, so a citizen with no assignment gets
            // MISSING_REQUIRED_CONDITION even during a raid. Tests assert the exact reason, so
            // keep this order.
            return reject(intention, IntentionValidationResult.Rejection.MISSING_REQUIRED_CONDITION);
        }
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        return accept(intention);
    }

    /**
     * EAT: ONLY a colony raid or a sickness/mourning state blocks it — it is valid while asleep,
     * idle, or otherwise occupied. It is possible only when the citizen actually needs food.
     */
    private static IntentionValidationResult validateEat(CitizenIntention intention, IntentionWorldGateway g) {
        // This omits selfAsleep and selfInCriticalAiState, so a sleeping citizen, or one in a
        // critical AI state, can still eat.
        if (g.colonyUnderRaid() || g.selfSick() || g.selfMourning()) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        // A satiated citizen has nothing to eat for.
        if (!g.selfNeedsFood()) {
            return reject(intention, IntentionValidationResult.Rejection.IMPOSSIBLE_IN_CURRENT_STATE);
        }
        return accept(intention);
    }

    /**
     * REST: valid whenever no higher-priority state blocks it.
     */
    private static IntentionValidationResult validateRest(CitizenIntention intention, IntentionWorldGateway g) {
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        return accept(intention);
    }

    /**
     * SLEEP: already asleep ⇒ accepted, never re-checked against bed/night. Otherwise a colony
     * raid, sickness, mourning or a critical AI state blocks sleeping; it requires a known bed;
     * and it is possible only at night.
     */
    private static IntentionValidationResult validateSleep(CitizenIntention intention, IntentionWorldGateway g) {
        // Runs first, so a citizen already asleep is accepted even during a raid, sickness or
        // mourning, and even with no bed or in daytime.
        if (g.selfAsleep()) {
            return accept(intention);
        }
        // This is blockedByHigherPriority minus selfAsleep, which the check above already handled.
        if (g.colonyUnderRaid() || g.selfSick() || g.selfMourning() || g.selfInCriticalAiState()) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        if (!g.selfHasBed()) {
            return reject(intention, IntentionValidationResult.Rejection.MISSING_REQUIRED_CONDITION);
        }
        // The bed check comes first, so a citizen with no bed at noon gets
        // MISSING_REQUIRED_CONDITION, not IMPOSSIBLE_IN_CURRENT_STATE.
        if (!g.nightAtColony()) {
            return reject(intention, IntentionValidationResult.Rejection.IMPOSSIBLE_IN_CURRENT_STATE);
        }
        return accept(intention);
    }

    /**
     * SOCIALIZE: valid unless a higher-priority state blocks it. The target is optional; a
     * supplied one must be an existing citizen other than the actor.
     */
    private static IntentionValidationResult validateSocialize(
            CitizenIntention intention, IntentionWorldGateway g, int selfCitizenId) {
        // Here the blocking state is checked before the target, while VISIT, HELP_CITIZEN and
        // FOLLOW_CITIZEN check the target first. A blocked citizen with a bad target therefore
        // gets different reasons across these types.
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        Optional<IntentionTarget> target = intention.target();
        if (target.isPresent()) {
            IntentionTarget t = target.get();
            if (t.kind() != IntentionTarget.Kind.CITIZEN) {
                return reject(intention, IntentionValidationResult.Rejection.INVALID_TARGET);
            }
            // The -1 from a non-numeric id fails the positive check below, so it reports
            // INVALID_TARGET rather than TARGET_NOT_FOUND.
            int targetId = parseIntOrMinusOne(t.id());
            if (targetId <= 0 || targetId == selfCitizenId) {
                return reject(intention, IntentionValidationResult.Rejection.INVALID_TARGET);
            }
            if (!g.colonyCitizenExists(targetId)) {
                return reject(intention, IntentionValidationResult.Rejection.TARGET_NOT_FOUND);
            }
        }
        return accept(intention);
    }

    /**
     * VISIT: needs an existing non-self citizen target with a known position, and no blocking
     * higher-priority state.
     */
    private static IntentionValidationResult validateVisit(
            CitizenIntention intention, IntentionWorldGateway g, int selfCitizenId) {
        IntentionValidationResult targetCheck =
                requireOtherCitizenTarget(intention, g, selfCitizenId);
        // null means the target passed; any other result is returned unchanged.
        if (targetCheck != null) {
            return targetCheck;
        }
        // target() is present here, because requireOtherCitizenTarget returned null only for a
        // present CITIZEN target.
        int targetId = parseIntOrMinusOne(intention.target().get().id());
        if (!g.colonyCitizenHasPosition(targetId)) {
            return reject(intention, IntentionValidationResult.Rejection.TARGET_NOT_FOUND);
        }
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        return accept(intention);
    }

    /**
     * HELP_CITIZEN / ASSIST: a possible assist needs a valid non-self citizen target that still
     * exists in the colony, and no blocking higher-priority state.
     */
    private static IntentionValidationResult validateCitizenDirected(
            CitizenIntention intention, IntentionWorldGateway g, int selfCitizenId) {
        IntentionValidationResult targetCheck =
                requireOtherCitizenTarget(intention, g, selfCitizenId);
        if (targetCheck != null) {
            return targetCheck;
        }
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        return accept(intention);
    }

    /**
     * INVITE_ACTIVITY: the invitation is valid unless a higher-priority state blocks it.
     * The target is OPTIONAL — a targeted invite needs a real, non-self, still-present citizen, but a
     * target-free invite is valid.
     */
    private static IntentionValidationResult validateInviteActivity(
            CitizenIntention intention, IntentionWorldGateway g, int selfCitizenId) {
        // As in SOCIALIZE, the blocking state precedes the target checks. The checks below match
        // requireOtherCitizenTarget, except that an absent target is accepted.
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        // Validate the target only when one was supplied; an absent target is an invite to all.
        java.util.Optional<IntentionTarget> target = intention.target();
        if (target.isPresent()) {
            if (target.get().kind() != IntentionTarget.Kind.CITIZEN) {
                return reject(intention, IntentionValidationResult.Rejection.INVALID_TARGET);
            }
            int targetId = parseIntOrMinusOne(target.get().id());
            if (targetId <= 0 || targetId == selfCitizenId) {
                return reject(intention, IntentionValidationResult.Rejection.INVALID_TARGET);
            }
            if (!g.colonyCitizenExists(targetId)) {
                return reject(intention, IntentionValidationResult.Rejection.TARGET_NOT_FOUND);
            }
        }
        return accept(intention);
    }

    /**
     * ACCEPT_ACTIVITY / DECLINE_ACTIVITY: responses with no precondition of their own; they are
     * valid whenever no higher-priority state blocks the actor.
     */
    private static IntentionValidationResult validateActivityResponse(
            CitizenIntention intention, IntentionWorldGateway g) {
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        return accept(intention);
    }

    /**
     * Shared precondition for a citizen-targeted intention: the target must be a CITIZEN, a positive
     * id, not the actor itself, and still an existing colony citizen. Returns the rejection result to
     * return as-is; {@code null} means the target is valid and the caller should continue its own
     * feasibility checks.
     */
    private static IntentionValidationResult requireOtherCitizenTarget(
            CitizenIntention intention, IntentionWorldGateway g, int selfCitizenId) {
        java.util.Optional<IntentionTarget> target = intention.target();
        // A missing target and a non-citizen target both get INVALID_TARGET.
        if (target.isEmpty() || target.get().kind() != IntentionTarget.Kind.CITIZEN) {
            return reject(intention, IntentionValidationResult.Rejection.INVALID_TARGET);
        }
        int targetId = parseIntOrMinusOne(target.get().id());
        // Zero, negative ids and the -1 parse failure are all rejected here, before the gateway is
        // queried.
        if (targetId <= 0 || targetId == selfCitizenId) {
            // A self-directed target is invalid; the model fed the actor's own id.
            return reject(intention, IntentionValidationResult.Rejection.INVALID_TARGET);
        }
        if (!g.colonyCitizenExists(targetId)) {
            return reject(intention, IntentionValidationResult.Rejection.TARGET_NOT_FOUND);
        }
        // Callers must test for this null before reading target().get().
        return null;
    }

    /**
     * FOLLOW_CITIZEN: a possible follow needs a valid non-self CITIZEN target that still
     * exists in the colony, and no higher-priority state blocks acting.
     */
    private static IntentionValidationResult validateFollowCitizen(
            CitizenIntention intention, IntentionWorldGateway g, int selfCitizenId) {
        IntentionValidationResult targetCheck =
                requireOtherCitizenTarget(intention, g, selfCitizenId);
        if (targetCheck != null) {
            return targetCheck;
        }
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        return accept(intention);
    }

    /**
     * MOVE_TO: the destination must be a concrete {@code location:<x,y,z>} target with numeric
     * coordinates that the gateway reports as a real position, and no higher-priority state may
     * block moving.
     */
    private static IntentionValidationResult validateMoveTo(CitizenIntention intention, IntentionWorldGateway g) {
        java.util.Optional<IntentionTarget> target = intention.target();
        // A player or citizen target is INVALID_TARGET here, so only LOCATION targets reach
        // locationCoords.
        if (target.isEmpty() || target.get().kind() != IntentionTarget.Kind.LOCATION) {
            return reject(intention, IntentionValidationResult.Rejection.INVALID_TARGET);
        }
        java.util.Optional<int[]> coords = target.get().locationCoords();
        // Empty only for a LOCATION id built directly with malformed text; ids from parse() always
        // yield three ints.
        if (coords.isEmpty()) {
            return reject(intention, IntentionValidationResult.Rejection.INVALID_TARGET);
        }
        int[] c = coords.get();
        // The gateway's default locationIsReal returns false, so MOVE_TO is TARGET_NOT_FOUND
        // unless the implementation overrides it.
        if (!g.locationIsReal(c[0], c[1], c[2])) {
            return reject(intention, IntentionValidationResult.Rejection.TARGET_NOT_FOUND);
        }
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        return accept(intention);
    }

    /**
     * RETURN_HOME: needs a known home and no blocking higher-priority state, and is only
     * meaningful while the citizen is neither at home nor already heading there.
     */
    private static IntentionValidationResult validateReturnHome(CitizenIntention intention, IntentionWorldGateway g) {
        if (!g.selfHasHome()) {
            return reject(intention, IntentionValidationResult.Rejection.MISSING_REQUIRED_CONDITION);
        }
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        // Checked last, so the missing-home and blocking reasons win even when selfIsAtHome is
        // true.
        if (g.selfIsAtHome() || g.selfIsHeadingHome()) {
            return reject(intention, IntentionValidationResult.Rejection.IMPOSSIBLE_IN_CURRENT_STATE);
        }
        return accept(intention);
    }

    /**
     * RETURN_TO_WORK: needs a known work-building position and no blocking higher-priority state.
     * It is only possible while the citizen is not already at or heading to work — returning when
     * already there is a no-op, and a no-op must not validate.
     */
    private static IntentionValidationResult validateReturnToWork(CitizenIntention intention, IntentionWorldGateway g) {
        // With the gateway's default this is always false, so RETURN_TO_WORK is
        // MISSING_REQUIRED_CONDITION unless the implementation overrides it.
        if (!g.selfHasWorkBuildingPosition()) {
            return reject(intention, IntentionValidationResult.Rejection.MISSING_REQUIRED_CONDITION);
        }
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        if (g.selfAtOrHeadingToWork()) {
            return reject(intention, IntentionValidationResult.Rejection.IMPOSSIBLE_IN_CURRENT_STATE);
        }
        return accept(intention);
    }

    /**
     * GATHER / FETCH_RESOURCE: job-bound activities. They require an active work assignment
     * and no higher-priority state.
     */
    private static IntentionValidationResult validateJobBoundActivity(
            CitizenIntention intention, IntentionWorldGateway g) {
        if (!g.selfHasWorkAssignment()) {
            return reject(intention, IntentionValidationResult.Rejection.MISSING_REQUIRED_CONDITION);
        }
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        return accept(intention);
    }

    /**
     * GET_FOOD: possible when no raid/sickness/mourning block is active AND the citizen actually
     * needs food AND the colony reports a food building. A satiated citizen is a no-op
     * (IMPOSSIBLE_IN_CURRENT_STATE), and a colony with no food building can never resolve the fetch
     * (NO_EAT_CAPABLE_BUILDING). Target-free.
     */
    private static IntentionValidationResult validateGetFood(CitizenIntention intention, IntentionWorldGateway g) {
        if (g.colonyUnderRaid() || g.selfSick() || g.selfMourning()) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        if (!g.selfNeedsFood()) {
            return reject(intention, IntentionValidationResult.Rejection.IMPOSSIBLE_IN_CURRENT_STATE);
        }
        // Checked after need, so a satiated citizen reports IMPOSSIBLE_IN_CURRENT_STATE even in a
        // colony with no food building.
        if (!g.colonyHasFoodBuilding()) {
            return reject(intention, IntentionValidationResult.Rejection.NO_EAT_CAPABLE_BUILDING);
        }
        return accept(intention);
    }

    /**
     * FOLLOW_PLAYER: a valid player target is a {@link java.util.UUID}; the player must be
     * currently connected, and no higher-priority state may block following.
     */
    private static IntentionValidationResult validateFollowPlayer(CitizenIntention intention, IntentionWorldGateway g) {
        java.util.Optional<IntentionTarget> target = intention.target();
        if (target.isEmpty() || target.get().kind() != IntentionTarget.Kind.PLAYER) {
            return reject(intention, IntentionValidationResult.Rejection.INVALID_TARGET);
        }
        java.util.UUID uuid;
        try {
            // parse() stores the canonical lowercase rendering, so this only fails for PLAYER
            // targets constructed directly with a non-UUID id.
            uuid = java.util.UUID.fromString(target.get().id());
        } catch (IllegalArgumentException notAUuid) {
            return reject(intention, IntentionValidationResult.Rejection.INVALID_TARGET);
        }
        // Connection is checked before the blocking state, so an offline player gives
        // TARGET_NOT_FOUND even during a raid.
        if (!g.isPlayerConnected(uuid)) {
            return reject(intention, IntentionValidationResult.Rejection.TARGET_NOT_FOUND);
        }
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        return accept(intention);
    }

    /**
     * STOP_FOLLOWING: only meaningful while actually following a player or a citizen; stopping
     * when neither is set is an impossible no-op.
     */
    private static IntentionValidationResult validateStopFollowing(CitizenIntention intention, IntentionWorldGateway g) {
        // There is no blocking-state check, so stopping a follow is accepted during a raid,
        // sickness, sleep or mourning.
        if (!g.selfIsFollowingPlayer() && !g.selfIsFollowingCitizen()) {
            return reject(intention, IntentionValidationResult.Rejection.IMPOSSIBLE_IN_CURRENT_STATE);
        }
        return accept(intention);
    }

    // ---- Idle ---------------------------------------------------------------------------------

    /**
     * IDLE: the baseline fallback, possible unless a higher-priority state blocks it.
     */
    private static IntentionValidationResult validateIdle(CitizenIntention intention, IntentionWorldGateway g) {
        if (blockedByHigherPriority(g)) {
            return reject(intention, IntentionValidationResult.Rejection.BLOCKED_BY_HIGHER_PRIORITY_STATE);
        }
        return accept(intention);
    }

    /** Parses {@code value} as an int, or {@code -1} on failure (so it never matches a real id). */
    private static int parseIntOrMinusOne(String value) {
        try {
            // parseInt accepts a sign, so "+5" in a directly built id parses as 5.
            return Integer.parseInt(value);
        } catch (NumberFormatException notAnInt) {
            return -1;
        }
    }
}
