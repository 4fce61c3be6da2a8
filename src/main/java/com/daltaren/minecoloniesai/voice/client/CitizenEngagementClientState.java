/*
 * Holds the client's copy of which citizen entity, if any, the server reports as engaged for voice
 * input; handle applies each state payload, and the engage key and name-tag handlers read it.
 */
package com.daltaren.minecoloniesai.voice.client;

import com.daltaren.minecoloniesai.voice.CitizenEngagementStatePayload;

import java.util.UUID;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Stores the citizen currently engaged for voice input. */
public final class CitizenEngagementClientState {
    private static volatile UUID engagedEntityId;

    private CitizenEngagementClientState() {}

    public static void handle(CitizenEngagementStatePayload payload, IPayloadContext context) {
        // Applied later on the main client thread; a payload marked not engaged clears the id,
        // whatever citizen it names.
        context.enqueueWork(() -> engagedEntityId = payload.engaged() ? payload.citizenEntityId() : null);
    }

    public static boolean isEngaged(UUID entityId) {
        return entityId != null && entityId.equals(engagedEntityId);
    }

    public static UUID engagedEntityId() {
        return engagedEntityId;
    }
}
