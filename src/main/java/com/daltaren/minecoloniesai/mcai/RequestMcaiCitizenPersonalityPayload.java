/*
 * Wraps a colony and citizen id pair for a personality-profile request; encoding writes colonyId
 * then citizenId as VarInts and decoding rebuilds the record from them in that order.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the MCAI personality profile for one MineColonies citizen.
 *
 * @param colonyId  colony id.
 * @param citizenId citizen id.
 */
public record RequestMcaiCitizenPersonalityPayload(int colonyId, int citizenId) implements CustomPacketPayload
{
    public static final Type<RequestMcaiCitizenPersonalityPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_citizen_personality"));

    /**
     * Any field added to the record must be written and read at the same position in both lambdas,
     * or later reads pick up the wrong bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiCitizenPersonalityPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) ->
            {
                buffer.writeVarInt(payload.colonyId);
                buffer.writeVarInt(payload.citizenId);
            },
            buffer -> new RequestMcaiCitizenPersonalityPayload(buffer.readVarInt(), buffer.readVarInt())
        );

    @Override
    public Type<RequestMcaiCitizenPersonalityPayload> type()
    {
        return TYPE;
    }
}
