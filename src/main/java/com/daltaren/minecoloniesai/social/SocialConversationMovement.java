package com.daltaren.minecoloniesai.social;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.entity.pathfinding.navigation.EntityNavigationUtils;
import com.daltaren.minecoloniesai.action.CitizenActionArbitrator;
import com.daltaren.minecoloniesai.action.CitizenFollowAction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.control.LookControl;

/**
 * The two movement postures for a social conversation, as side-effect helpers. Navigation stops
 * and look updates are wrapped so a failure there cannot crash the server tick; problems are
 * reported through the returned status instead.
 *
 * <p><b>Stationary</b>: both participants have their navigation stopped every tick and face
 * each other.
 *
 * <p><b>Walking</b>: the leader wanders randomly around the anchor (via
 * {@link EntityNavigationUtils#walkToRandomPosAround}) while the follower shadows it via
 * {@link CitizenFollowAction}.
 */
public final class SocialConversationMovement {

    /** Walking-mode navigation speed. */
    private static final double WALK_SPEED = 0.9;
    /** Radius of each random wander step around the anchor. */
    private static final int WANDER_RADIUS = 8;
    /** Max squared distance of the leader from the anchor before a walking conversation is abandoned. */
    private static final double MAX_ANCHOR_DRIFT_SQ = 18.0 * 18.0;
    /** Head-turn speed toward the conversation partner. */
    private static final float LOOK_SPEED = 30.0f;

    /** Per-tick walking-mode status consumed by the conversation tick. */
    public enum WalkStatus {
        /** Moving normally (or between wander steps). */
        OK,
        /** A participant is no longer held by the social tier — abort the conversation. */
        STUCK,
        /** The leader wandered too far from the anchor — abort the conversation. */
        DRIFTED
    }

    private SocialConversationMovement() {
    }

    // Stationary mode

    /**
     * Begins a stationary conversation: claims both citizens at the social tier, stops their
     * navigation, and turns them toward each other.
     *
     * @return {@code false} (nothing claimed) when either citizen cannot be claimed
     */
    public static boolean beginStationary(AbstractEntityCitizen a, AbstractEntityCitizen b) {
        // acquireBoth rolls back its own partial claim, so on this path nothing is held and
        // neither citizen's navigation is touched.
        if (!acquireBoth(a, b)) {
            return false;
        }
        // Navigation is stopped only after both claims succeed, so a citizen that could not be
        // claimed keeps whatever it was doing.
        stopNavigation(a);
        stopNavigation(b);
        faceEachOther(a, b);
        return true;
    }

    /** Per-tick stationary drift correction: re-stop navigation (undoing repath attempts) and refresh facing. */
    public static boolean tickStationary(AbstractEntityCitizen a, AbstractEntityCitizen b) {
        // If either citizen has lost the social tier, nothing is touched, so the new owner's
        // movement and facing are not overridden.
        if (!socialOwns(a) || !socialOwns(b)) {
            return false;
        }
        stopNavigation(a);
        stopNavigation(b);
        faceEachOther(a, b);
        return true;
    }

    // Walking mode

    /**
     * Begins a walking conversation: claims both citizens, makes {@code follower} escort
     * {@code leader}, and turns them toward each other.
     *
     * @return {@code false} (nothing claimed) when either citizen cannot be claimed, or the
     *         escort follow could not start
     */
    public static boolean beginWalking(AbstractEntityCitizen leader, AbstractEntityCitizen follower) {
        if (!acquireBoth(leader, follower)) {
            return false;
        }
        // Drop any path the leader was still on; the wander loop starts its own walk.
        stopNavigation(leader);
        // On escort failure both claims are released to honour the "nothing claimed" contract. The
        // leader's navigation, already stopped above, stays stopped.
        if (!CitizenFollowAction.startEscort(follower, leader)) {
            CitizenActionArbitrator.release(leader, CitizenActionArbitrator.Priority.SOCIAL);
            CitizenActionArbitrator.release(follower, CitizenActionArbitrator.Priority.SOCIAL);
            return false;
        }
        faceEachOther(leader, follower);
        return true;
    }

    /**
     * Per-tick walking-mode upkeep: keeps the leader wandering (starting a new wander step once
     * the previous one completed) and enforces the anchor-drift limit.
     *
     * @param anchor the anchor the leader wanders around; when {@code null} the leader's own
     *               position is used and no drift check applies
     */
    public static WalkStatus tickWalking(AbstractEntityCitizen leader, AbstractEntityCitizen follower,
                                         BlockPos anchor) {
        // Ownership is checked before facing, so a participant taken over by another tier is never
        // turned toward its partner.
        if (!socialOwns(leader) || !socialOwns(follower)) {
            return WalkStatus.STUCK;
        }
        faceEachOther(leader, follower);
        // Drift is measured to the anchor block's centre (x+0.5, z+0.5) at its floor y. The limit
        // is 18 blocks, i.e. 324 squared. It is checked before a new wander step so a drifted
        // leader is not sent off again.
        if (anchor != null
                && leader.distanceToSqr(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5) > MAX_ANCHOR_DRIFT_SQ) {
            return WalkStatus.DRIFTED;
        }
        // A new wander step starts only once the current path is done; a path in progress is left
        // running.
        if (leader.getNavigation().isDone()) {
            // Without an anchor the wander centre moves with the leader, so there is no bound on
            // how far the pair roams.
            BlockPos around = anchor != null ? anchor : leader.blockPosition();
            boolean started = EntityNavigationUtils.walkToRandomPosAround(leader, around, WANDER_RADIUS, WALK_SPEED);
            // Both outcomes report OK: a failed start leaves the leader standing, and the next
            // tick tries again.
            if (!started && leader.getNavigation().isDone()) {
                // Nowhere to wander right now (e.g. boxed in); hold position this tick.
                return WalkStatus.OK;
            }
        }
        return WalkStatus.OK;
    }

    // Shared teardown

    /** Stops escorts/navigation for whichever participant still holds the social tier and releases claims. */
    public static void stop(AbstractEntityCitizen a, AbstractEntityCitizen b) {
        stopOne(a);
        stopOne(b);
    }

    private static void stopOne(AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return;
        }
        // Only a participant still owned by the social tier has its escort, navigation and claim
        // undone. A citizen already taken by a higher tier keeps its new action.
        if (socialOwns(citizen)) {
            CitizenFollowAction.stopEscort(citizen);
            stopNavigation(citizen);
            CitizenActionArbitrator.release(citizen, CitizenActionArbitrator.Priority.SOCIAL);
        }
        clearLook(citizen);
    }

    // Internals

    /**
     * Claims both citizens as a unit: a second-claim failure rolls the first claim back and
     * returns {@code false} with nothing held.
     */
    private static boolean acquireBoth(AbstractEntityCitizen a, AbstractEntityCitizen b) {
        // Null and self-pairs are rejected before any claim is attempted.
        if (a == null || b == null || a.getUUID().equals(b.getUUID())) {
            return false;
        }
        if (!CitizenActionArbitrator.tryAcquire(a, CitizenActionArbitrator.Priority.SOCIAL)) {
            return false;
        }
        if (!CitizenActionArbitrator.tryAcquire(b, CitizenActionArbitrator.Priority.SOCIAL)) {
            // Release the first claim so a failed pair leaves neither citizen held.
            CitizenActionArbitrator.release(a, CitizenActionArbitrator.Priority.SOCIAL);
            return false;
        }
        return true;
    }

    /** True when the citizen is non-null, not blocked by a higher-priority action, AND this tier owns it. */
    private static boolean socialOwns(AbstractEntityCitizen citizen) {
        // Both checks must hold; either one failing counts as losing the conversation.
        return citizen != null
                && !CitizenActionArbitrator.isBlockedByHigherPriority(citizen, CitizenActionArbitrator.Priority.SOCIAL)
                && CitizenActionArbitrator.ownerOf(citizen.getUUID())
                == CitizenActionArbitrator.Priority.SOCIAL;
    }

    /** Turns both citizens toward each other. */
    public static void faceEachOther(AbstractEntityCitizen a, AbstractEntityCitizen b) {
        lookAt(a, b);
        lookAt(b, a);
    }

    /** Turns {@code self}'s head toward {@code target}. Never throws. */
    public static void lookAt(AbstractEntityCitizen self, AbstractEntityCitizen target) {
        if (self == null || target == null) {
            return;
        }
        // Any runtime exception from the look control is swallowed, so facing can never end a
        // conversation or the tick.
        try {
            LookControl look = self.getLookControl();
            if (look != null) {
                look.setLookAt(target, LOOK_SPEED, LOOK_SPEED);
            }
        } catch (RuntimeException ignored) {
            // look tracking is cosmetic; never fail a conversation over it
        }
    }

    /** Intentional no-op: the look control is not released actively. */
    private static void clearLook(AbstractEntityCitizen citizen) {
        // Kept so the teardown path reads symmetric.
    }

    private static void stopNavigation(AbstractEntityCitizen citizen) {
        if (citizen == null) {
            return;
        }
        try {
            // Exceptions are swallowed here too, so teardown always continues to the claim
            // release.
            citizen.getNavigation().stop();
        } catch (RuntimeException ignored) {
            // never abort a conversation teardown over a pathfinding hiccup
        }
    }
}
