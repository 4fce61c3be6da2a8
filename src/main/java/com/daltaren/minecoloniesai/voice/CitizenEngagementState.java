/*
 * Thread-safe map from player UUID to the one citizen that player is engaged with, holding the
 * citizen identity, the live entity UUID and the display name. The identity decides toggling, the
 * entity UUID drives bulk removal when an entity dies or leaves, and the name is returned for the
 * disengage message.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CitizenEngagementState {
    private final Map<UUID, Engagement> engagements = new ConcurrentHashMap<>();

    Optional<CitizenIdentity> engagedCitizen(UUID playerId) {
        Engagement engagement = engagements.get(playerId);
        return engagement == null ? Optional.empty() : Optional.of(engagement.identity());
    }

    boolean toggle(UUID playerId, CitizenIdentity identity, UUID entityId, String citizenName) {
        Engagement previous = engagements.get(playerId);
        // Matching is by citizen identity, not entity UUID, so the same citizen still toggles off
        // even if its entity UUID changed.
        if (previous != null && previous.identity().equals(identity)) {
            engagements.remove(playerId);
            return false;
        }
        engagements.put(playerId, new Engagement(identity, entityId, citizenName));
        return true;
    }

    Optional<String> clearPlayer(UUID playerId) {
        Engagement engagement = engagements.remove(playerId);
        return engagement == null ? Optional.empty() : Optional.of(engagement.citizenName());
    }

    /**
     * Removes every player engaged with that entity, which may be several players, and returns
     * their UUIDs.
     */
    List<UUID> clearEntity(UUID entityId) {
        List<UUID> released = new ArrayList<>();
        // add runs only for matching entries and returns true, so each matching entry is both
        // collected and removed in a single pass.
        engagements.entrySet().removeIf(entry -> entry.getValue().entityId().equals(entityId) && released.add(entry.getKey()));
        return released;
    }

    private record Engagement(CitizenIdentity identity, UUID entityId, String citizenName) {
    }
}
