/*
 * Turns a validated intention into one call on a MindExecutionGateway and wraps the gateway's
 * true/false answer in an IntentionExecutionResult. The only implementation is a singleton without
 * fields, handed out by deterministic(). Its execute switch sends each intention type either
 * straight to a gateway method or to a helper. Helpers first read the intention's target, then ask
 * the gateway whether that target still exists, and only then ask it to start the behaviour. A
 * missing or malformed target maps to FAILED (or UNSUPPORTED in some SOCIALIZE cases), a target
 * that has gone maps to TARGET_LOST, an immediate change maps to COMPLETED, and a long-running
 * behaviour the gateway accepted maps to EXECUTED.
 */
package com.daltaren.minecoloniesai.mind;

import com.daltaren.minecoloniesai.intention.CitizenIntention;
import com.daltaren.minecoloniesai.intention.CitizenIntentionType;
import com.daltaren.minecoloniesai.intention.IntentionTarget;

import java.util.UUID;

/**
 * Maps a validated {@link CitizenIntention} to an execution attempt through a
 * {@link MindExecutionGateway}.
 *
 * <p>Impossible or unsupported cases resolve to an
 * {@link IntentionExecutionResult} the driver can observe.
 */
public interface IntentionExecutionAdapter {

    /**
     * The gateway performs every world check and side effect, so an implementation can be
     * exercised against a test gateway without a running game.
     */
    IntentionExecutionResult execute(CitizenIntention intention, MindExecutionGateway gateway);

    /** The deterministic intention-to-gateway mapping. */
    static IntentionExecutionAdapter deterministic() {
        // The deterministic adapter has no fields, so this one shared instance serves every
        // caller.
        return DeterministicIntentionExecutionAdapter.INSTANCE;
    }

    /** The pure, deterministic mapping core. */
    final class DeterministicIntentionExecutionAdapter implements IntentionExecutionAdapter {

        static final DeterministicIntentionExecutionAdapter INSTANCE = new DeterministicIntentionExecutionAdapter();

        private DeterministicIntentionExecutionAdapter() {
        }

        @Override
        public IntentionExecutionResult execute(CitizenIntention intention, MindExecutionGateway gateway) {
            // This is a switch expression over an enum with no default branch, so a new
            // CitizenIntentionType constant will not compile until it gets a case here.
            return switch (intention.type()) {
                // Hand control back to MineColonies and let it continue.
                case CONTINUE_WORK, EAT, REST, SLEEP, IDLE -> gateway.releaseToMineColonies()
                        ? IntentionExecutionResult.completed("released to MineColonies AI")
                        : IntentionExecutionResult.failed("could not hand control back to MineColonies");
                // No gateway call is made, and declining is reported as COMPLETED so the driver
                // treats it as a finished choice, not a failure.
                case DECLINE_ACTIVITY -> IntentionExecutionResult.completed("declined; nothing to execute");
                case FOLLOW_PLAYER -> followPlayer(intention, gateway);
                case FOLLOW_CITIZEN -> followCitizen(intention, gateway);
                // Both branches give COMPLETED; the gateway's boolean only chooses the detail
                // text.
                case STOP_FOLLOWING -> gateway.stopFollowingPlayer()
                        ? IntentionExecutionResult.completed("stopped following")
                        // Nothing was being followed — an honest no-op, not a target loss.
                        : IntentionExecutionResult.completed("was not following");
                case SOCIALIZE -> socialize(intention, gateway);
                case HELP_CITIZEN -> citizenConversation(intention, gateway, "help offered via conversation");
                // Navigation intentions routed to the gateway's move-to handlers.
                case RETURN_HOME -> gateway.startReturnHomeNavigation()
                        ? IntentionExecutionResult.executed("returning home via the existing move-to handler")
                        : IntentionExecutionResult.unsupported("no resolvable home / navigation unavailable");
                // RETURN_TO_WORK and GET_FOOD call default gateway methods that return false
                // unless overridden, so a gateway without these capabilities yields UNSUPPORTED
                // here.
                case RETURN_TO_WORK -> gateway.startMoveToWorkBuilding()
                        ? IntentionExecutionResult.executed("walking back to the work building")
                        : IntentionExecutionResult.unsupported("no resolvable work building / navigation unavailable");
                case GET_FOOD -> gateway.startMoveToFoodBuilding()
                        ? IntentionExecutionResult.executed("heading to the nearest EAT-capable building")
                        : IntentionExecutionResult.unsupported("EAT-capable building became unreachable");
                // MOVE_TO and VISIT go through helpers because they must check the target's kind
                // and parse it before any navigation call.
                case MOVE_TO -> moveToLocation(intention, gateway);
                case VISIT -> visitCitizen(intention, gateway);
                // No deterministic execution exists yet; reported as unsupported.
                case GATHER, FETCH_RESOURCE, ASSIST, INVITE_ACTIVITY, ACCEPT_ACTIVITY ->
                        frameworkOnly(intention.type());
            };
        }

        /**
         * The {@link CitizenIntentionType.ExecutionSupport#FRAMEWORK_ONLY} reporting
         * rule: validated, but no runtime handler dispatches it yet — reported as
         * unsupported, never as a fake deed.
         */
        private static IntentionExecutionResult frameworkOnly(CitizenIntentionType type) {
            // The assert only runs with assertions enabled; otherwise the check is skipped and the
            // unsupported result is returned either way.
            assert type.executionSupport() == CitizenIntentionType.ExecutionSupport.FRAMEWORK_ONLY
                    : type + " is not FRAMEWORK_ONLY";
            return IntentionExecutionResult.unsupported(
                    type.name() + " has no supported execution yet (framework-only intention)");
        }

        private static IntentionExecutionResult followCitizen(CitizenIntention intention, MindExecutionGateway gateway) {
            // citizenTargetId returns -1 for a missing, non-citizen, non-numeric or non-positive
            // target, so this one check turns every malformed target into FAILED. A well-formed id
            // that is no longer in the colony becomes TARGET_LOST instead.
            int citizenId = citizenTargetId(intention);
            if (citizenId <= 0) {
                return IntentionExecutionResult.failed("FOLLOW_CITIZEN without a valid citizen target");
            }
            if (!gateway.colonyCitizenExists(citizenId)) {
                return IntentionExecutionResult.targetLost("target citizen no longer in the colony");
            }
            // The existence check has already passed here, so a false from startFollowingCitizen
            // means the mechanism refused (or a gateway is still on the default false), not that
            // the target left.
            return gateway.startFollowingCitizen(citizenId)
                    ? IntentionExecutionResult.executed("following citizen")
                    : IntentionExecutionResult.failed("the follow mechanism refused to start");
        }

        /** Colony-scoped citizen-target checks before starting a conversation. */
        private static IntentionExecutionResult citizenConversation(
                CitizenIntention intention, MindExecutionGateway gateway, String detail) {
            // Used by HELP_CITIZEN; the detail argument becomes the EXECUTED text, so each caller
            // labels what the conversation is for.
            int citizenId = citizenTargetId(intention);
            if (citizenId <= 0) {
                return IntentionExecutionResult.failed("no valid citizen target");
            }
            if (!gateway.colonyCitizenExists(citizenId)) {
                return IntentionExecutionResult.targetLost("target citizen no longer in the colony");
            }
            return gateway.startSocialConversationWith(citizenId)
                    ? IntentionExecutionResult.executed(detail)
                    : IntentionExecutionResult.failed("the social conversation system declined");
        }

        /** Navigates to the whole-block coordinates of a LOCATION target. */
        private static IntentionExecutionResult moveToLocation(CitizenIntention intention, MindExecutionGateway gateway) {
            // Only a LOCATION target is accepted; a CITIZEN or PLAYER target given to MOVE_TO is
            // reported as FAILED.
            IntentionTarget target = intention.target().orElse(null);
            if (target == null || target.kind() != IntentionTarget.Kind.LOCATION) {
                return IntentionExecutionResult.failed("MOVE_TO without a location target");
            }
            // Elements 0, 1 and 2 are passed as x, y and z and echoed in the detail; for example,
            // coordinates 10, 64, -5 give "navigating to 10,64,-5".
            int[] coords = target.locationCoords().orElse(null);
            if (coords == null) {
                return IntentionExecutionResult.failed("location target is not valid coordinates");
            }
            return gateway.startMoveTo(coords[0], coords[1], coords[2])
                    ? IntentionExecutionResult.executed("navigating to " + coords[0] + "," + coords[1] + "," + coords[2])
                    : IntentionExecutionResult.failed("the move-to mechanism refused to start");
        }

        private static IntentionExecutionResult visitCitizen(CitizenIntention intention, MindExecutionGateway gateway) {
            int citizenId = citizenTargetId(intention);
            if (citizenId <= 0) {
                return IntentionExecutionResult.failed("VISIT without a valid citizen target");
            }
            if (!gateway.colonyCitizenExists(citizenId)) {
                return IntentionExecutionResult.targetLost("target citizen no longer in the colony");
            }
            // startMoveToCitizen defaults to false, so a gateway that does not override it reports
            // FAILED for VISIT, even though the target check already passed.
            return gateway.startMoveToCitizen(citizenId)
                    ? IntentionExecutionResult.executed("walking over to the citizen")
                    : IntentionExecutionResult.failed("could not start navigation to the citizen");
        }

        /** The positive citizen id of a CITIZEN target, or -1. */
        private static int citizenTargetId(CitizenIntention intention) {
            // The target kind must be CITIZEN, so a PLAYER target given to FOLLOW_CITIZEN or VISIT
            // collapses to -1 here.
            IntentionTarget target = intention.target().orElse(null);
            if (target == null || target.kind() != IntentionTarget.Kind.CITIZEN) {
                return -1;
            }
            try {
                // For example, "12" gives 12, "0" and "-3" give -1, and "abc" throws
                // NumberFormatException, which is caught below and also gives -1.
                int id = Integer.parseInt(target.id());
                return id > 0 ? id : -1;
            } catch (NumberFormatException notAnInt) {
                return -1;
            }
        }

        private static IntentionExecutionResult followPlayer(CitizenIntention intention, MindExecutionGateway gateway) {
            IntentionTarget target = intention.target().orElse(null);
            if (target == null || target.kind() != IntentionTarget.Kind.PLAYER) {
                return IntentionExecutionResult.failed("FOLLOW_PLAYER without a player target");
            }
            UUID playerId;
            try {
                // UUID.fromString rejects malformed text with IllegalArgumentException, which
                // becomes FAILED so the pass still produces an observable result.
                playerId = UUID.fromString(target.id());
            } catch (IllegalArgumentException notAUuid) {
                return IntentionExecutionResult.failed("player target is not a UUID");
            }
            // Connection is checked before starting the follow, so a player who logged off reports
            // TARGET_LOST rather than a mechanism refusal.
            if (!gateway.playerConnected(playerId)) {
                return IntentionExecutionResult.targetLost("target player disconnected before execution");
            }
            return gateway.startFollowingPlayer(playerId)
                    ? IntentionExecutionResult.executed("following player")
                    : IntentionExecutionResult.failed("the follow mechanism refused to start");
        }

        private static IntentionExecutionResult socialize(CitizenIntention intention, MindExecutionGateway gateway) {
            IntentionTarget target = intention.target().orElse(null);
            // With no target, the runtime picks a partner itself; the gateway default is false,
            // which reports UNSUPPORTED.
            if (target == null) {
                // Target-less SOCIALIZE: ask whoever nearby is available.
                // Genuinely no candidate — report UNSUPPORTED, never a fake success.
                return gateway.startSocialConversationWithAnyCitizen()
                        ? IntentionExecutionResult.executed("social conversation requested with the nearest citizen")
                        : IntentionExecutionResult.unsupported("no other live citizen is available for SOCIALIZE");
            }
            // A target of the wrong kind is UNSUPPORTED here, whereas FOLLOW_CITIZEN and VISIT
            // report the same case as FAILED.
            if (target.kind() != IntentionTarget.Kind.CITIZEN) {
                return IntentionExecutionResult.unsupported("SOCIALIZE target must be a citizen");
            }
            // The id is parsed inline rather than through citizenTargetId so that a non-numeric id
            // and a non-positive id such as "0" get separate detail messages.
            int citizenId;
            try {
                citizenId = Integer.parseInt(target.id());
            } catch (NumberFormatException notAnInt) {
                return IntentionExecutionResult.failed("citizen target id is not numeric");
            }
            if (citizenId <= 0) {
                return IntentionExecutionResult.failed("citizen target id is not positive");
            }
            if (!gateway.colonyCitizenExists(citizenId)) {
                return IntentionExecutionResult.targetLost("target citizen no longer in the colony");
            }
            // This is the same gateway call HELP_CITIZEN makes, differing only in its success
            // detail.
            return gateway.startSocialConversationWith(citizenId)
                    ? IntentionExecutionResult.executed("social conversation requested")
                    : IntentionExecutionResult.failed("the social conversation system declined");
        }
    }
}
