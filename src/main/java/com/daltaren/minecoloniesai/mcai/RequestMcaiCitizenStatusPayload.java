/*
 * Holds the colony and citizen id for a status request; serialisation is two VarInts, colony then
 * citizen, and the decoder must consume them in the same order.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests one MCAI citizen's status.
 *
 * @param colonyId  colony id.
 * @param citizenId citizen id.
 */
public record RequestMcaiCitizenStatusPayload(int colonyId, int citizenId) implements CustomPacketPayload
{
    public static final Type<RequestMcaiCitizenStatusPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_citizen_status"));

    /**
     * Swapping the two writes without swapping the reads would silently exchange the ids, since
     * both are plain ints with no tag on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiCitizenStatusPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) ->
            {
                buffer.writeVarInt(payload.colonyId);
                buffer.writeVarInt(payload.citizenId);
            },
            buffer -> new RequestMcaiCitizenStatusPayload(buffer.readVarInt(), buffer.readVarInt())
        );

    @Override
    public Type<RequestMcaiCitizenStatusPayload> type()
    {
        return TYPE;
    }
}
