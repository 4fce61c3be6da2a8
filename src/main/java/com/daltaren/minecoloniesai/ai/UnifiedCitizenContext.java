/*
 * Collects what is known about one citizen for a single turn. The compact constructor rejects a
 * missing world snapshot or identity, turns null collections into empty ones and copies the rest,
 * so later changes to the sources don't show through. of() unpacks a profile into the same fields.
 * The addressee player id drives the player-conversation check and the relationship lookup, and
 * groundTruthTiers reports which sources carry content.
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.ForceValue;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable context for one citizen: world snapshot, identity, personality, force values, memories and relationships.
 */
public record UnifiedCitizenContext(
        CitizenWorldSnapshot world,
        CitizenIdentity identity,
        Map<PersonalityTrait, Integer> personality,
        List<ForceValue> forceValues,
        List<CitizenMemory> memories,
        Map<String, Integer> relationships,
        UUID addresseePlayerId
) {
    public UnifiedCitizenContext {
        Objects.requireNonNull(world, "world snapshot is required");
        Objects.requireNonNull(identity, "identity is required");
        // Map.copyOf and List.copyOf throw on null keys, values or elements, so the inputs must
        // not contain any.
        personality = personality == null ? Map.of() : Map.copyOf(personality);
        forceValues = forceValues == null ? List.of() : List.copyOf(forceValues);
        memories = memories == null ? List.of() : List.copyOf(memories);
        relationships = relationships == null ? Map.of() : Map.copyOf(relationships);
    }

    /**
     * Builds a context from the given profile's identity, traits, force values and relationships.
     */
    public static UnifiedCitizenContext of(
            CitizenWorldSnapshot world,
            CitizenProfile profile,
            List<CitizenMemory> memories,
            UUID addresseePlayerId
    ) {
        // The profile is checked here because its accessors are read before the constructor's own
        // checks run.
        Objects.requireNonNull(profile, "profile is required");
        return new UnifiedCitizenContext(
                world,
                profile.identity(),
                profile.traits(),
                profile.forceValues(),
                memories,
                profile.relationshipsView(),
                addresseePlayerId
        );
    }

    public boolean isPlayerConversation() {
        return addresseePlayerId != null;
    }

    public String addresseePlayerSubject() {
        // Builds the relationship key for the addressee player, e.g. "player:" followed by the
        // UUID's string form; the key must match the one used in the relationships map.
        return addresseePlayerId == null ? "" : "player:" + addresseePlayerId;
    }

    public int relationshipWithAddresseePlayer() {
        String key = addresseePlayerSubject();
        // Gives 0 both when no player is addressed and when the map has no entry for that player.
        return key.isEmpty() ? 0 : relationships.getOrDefault(key, 0);
    }

    public List<GroundTruthTier> groundTruthTiers() {
        List<GroundTruthTier> tiers = new ArrayList<>(GroundTruthTier.values().length);
        // The world snapshot is required, so it is always listed first. The other tiers follow in
        // a fixed order and only when their source is non-empty, e.g. a context with only memories
        // gives [WORLD_SNAPSHOT, MEMORIES].
        tiers.add(GroundTruthTier.WORLD_SNAPSHOT);
        if (!forceValues.isEmpty()) {
            tiers.add(GroundTruthTier.FORCE_VALUES);
        }
        if (!personality.isEmpty()) {
            tiers.add(GroundTruthTier.PERSONALITY);
        }
        if (!memories.isEmpty()) {
            tiers.add(GroundTruthTier.MEMORIES);
        }
        if (!relationships.isEmpty()) {
            tiers.add(GroundTruthTier.RELATIONSHIPS);
        }
        return List.copyOf(tiers);
    }
}
