/*
 * Tells a client whether its player is engaged in a citizen conversation and, if so, with which
 * entity. CitizenEngagementService sends it on each engagement change. The wire form is one flag,
 * followed by the UUID only when engaged.
 */
package com.daltaren.minecoloniesai.voice;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CitizenEngagementStatePayload(boolean engaged, UUID citizenEntityId)
        implements CustomPacketPayload {
    public static final Type<CitizenEngagementStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "citizen_engagement_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CitizenEngagementStatePayload> STREAM_CODEC =
            StreamCodec.of(CitizenEngagementStatePayload::encode, CitizenEngagementStatePayload::decode);

    public CitizenEngagementStatePayload {
        // Rejecting engaged with no ID keeps encode from writing a null UUID. A disengaged payload
        // may carry an ID, but the ID is not written, so it decodes as null.
        if (engaged && citizenEntityId == null) {
            throw new IllegalArgumentException("engaged state requires a citizen entity ID");
        }
    }

    @Override
    public Type<CitizenEngagementStatePayload> type() {
        return TYPE;
    }

    private static void encode(
            RegistryFriendlyByteBuf buffer,
            CitizenEngagementStatePayload payload
    ) {
        buffer.writeBoolean(payload.engaged);
        if (payload.engaged) {
            buffer.writeUUID(payload.citizenEntityId);
        }
    }

    private static CitizenEngagementStatePayload decode(RegistryFriendlyByteBuf buffer) {
        // The condition runs first, so the flag is read before the UUID, matching the order encode
        // writes them.
        return buffer.readBoolean()
                ? new CitizenEngagementStatePayload(true, buffer.readUUID())
                : new CitizenEngagementStatePayload(false, null);
    }
}
