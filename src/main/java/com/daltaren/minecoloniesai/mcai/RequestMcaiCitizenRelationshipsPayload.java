/*
 * Identifies one citizen, by colony id and citizen id, whose relationships are requested; the two
 * ints are the whole wire format, VarInt-encoded with colony first.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the MCAI relationships of one MineColonies citizen.
 *
 * @param colonyId colony id.
 * @param citizenId citizen id.
 */
public record RequestMcaiCitizenRelationshipsPayload(int colonyId, int citizenId) implements CustomPacketPayload
{
    public static final Type<RequestMcaiCitizenRelationshipsPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_citizen_relationships"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiCitizenRelationshipsPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) ->
            {
                // VarInt length grows with magnitude: 100 fits in one byte, 1000 in two, and any
                // negative value needs five.
                buffer.writeVarInt(payload.colonyId);
                buffer.writeVarInt(payload.citizenId);
            },
            buffer -> new RequestMcaiCitizenRelationshipsPayload(buffer.readVarInt(), buffer.readVarInt())
        );

    @Override
    public Type<RequestMcaiCitizenRelationshipsPayload> type()
    {
        return TYPE;
    }
}
