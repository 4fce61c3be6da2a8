/*
 * Carries a client's request to start, switch or end a citizen conversation. The wire form is a
 * presence flag followed by the entity UUID only when one is set. The server reads it in
 * CitizenEngagementService.handle, where a null ID means disengage.
 */
package com.daltaren.minecoloniesai.voice;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// A null citizen entity ID asks the server to end the current conversation.
public record CitizenEngagementPayload(UUID citizenEntityId) implements CustomPacketPayload {
    public static final Type<CitizenEngagementPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "citizen_engagement"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CitizenEngagementPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> {
                // The flag must come before the UUID so the decoder knows whether a UUID follows;
                // a null ID is sent as the flag alone.
                buf.writeBoolean(payload.citizenEntityId != null);
                if (payload.citizenEntityId != null) {
                    buf.writeUUID(payload.citizenEntityId);
                }
            }, buf -> new CitizenEngagementPayload(buf.readBoolean() ? buf.readUUID() : null));

    @Override
    public Type<CitizenEngagementPayload> type() {
        return TYPE;
    }
}
