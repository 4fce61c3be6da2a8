/*
 * Keeps at most one movement owner per citizen, keyed by UUID and tagged with a priority. Movers
 * call tryAcquire before steering a citizen and call release or clear when they are done; tick
 * loops call isBlockedByHigherPriority to yield. An ownership counts only while the citizen has a
 * move-to, follow or escort movement running, so a claim left behind after movement ends is
 * dropped on the next check.
 */
package com.daltaren.minecoloniesai.action;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Prevents autonomous social/routine motion from overriding direct player orders. */
public final class CitizenActionArbitrator {
    /**
     * A higher value wins: PLAYER outranks SOCIAL, which outranks AUTONOMOUS.
     */
    public enum Priority {
        AUTONOMOUS(10),
        SOCIAL(20),
        PLAYER(30);

        private final int value;

        Priority(final int value) {
            this.value = value;
        }
    }

    private record Ownership(Priority priority) {}

    private static final Map<UUID, Ownership> OWNERS = new ConcurrentHashMap<>();

    private CitizenActionArbitrator() {}

    public static boolean tryAcquire(final AbstractEntityCitizen citizen, final Priority priority) {
        if (citizen == null || priority == null) {
            return false;
        }
        final UUID citizenId = citizen.getUUID();
        // compute runs atomically per key. A request fails only against a live owner of strictly
        // higher value: while SOCIAL (20) is held, AUTONOMOUS (10) is refused and the call returns
        // false, while SOCIAL or PLAYER (30) replaces it and returns true.
        return OWNERS.compute(citizenId, (ignored, current) -> {
            if (current != null && !hasActiveMovement(citizen)) {
                current = null;
            }
            if (current != null && priority.value < current.priority.value) {
                return current;
            }
            return new Ownership(priority);
        }).priority == priority;
    }

    /**
     * Returns whether the citizen's movement is currently owned by a higher priority than
     * {@code priority}. Ownership without any active movement is dropped as stale.
     */
    public static boolean isBlockedByHigherPriority(final AbstractEntityCitizen citizen, final Priority priority) {
        if (citizen == null || priority == null) {
            return true;
        }
        final UUID citizenId = citizen.getUUID();
        final Ownership current = OWNERS.get(citizenId);
        if (current == null) {
            return false;
        }
        if (!hasActiveMovement(citizen)) {
            // The two-argument remove leaves the entry alone if another caller replaced it since
            // it was read.
            OWNERS.remove(citizenId, current);
            return false;
        }
        return current.priority.value > priority.value;
    }

    /**
     * Returns whether the citizen has a move-to action or a follow/escort movement in progress.
     */
    private static boolean hasActiveMovement(AbstractEntityCitizen citizen) {
        return CitizenMoveToActionHandler.isMovingTo(citizen)
                || CitizenFollowAction.hasTemporaryMovement(citizen);
    }

    public static void release(final AbstractEntityCitizen citizen, final Priority priority) {
        if (citizen == null || priority == null) {
            return;
        }
        // Only the owner's own priority releases it, so a finished autonomous move cannot drop a
        // player claim.
        OWNERS.computeIfPresent(citizen.getUUID(), (ignored, current) -> current.priority == priority ? null : current);
    }

    public static void clear(final UUID citizenId) {
        if (citizenId != null) {
            OWNERS.remove(citizenId);
        }
    }

    public static void clearAll() {
        OWNERS.clear();
    }

    public static Priority ownerOf(final UUID citizenId) {
        final Ownership ownership = OWNERS.get(citizenId);
        return ownership == null ? null : ownership.priority;
    }
}
