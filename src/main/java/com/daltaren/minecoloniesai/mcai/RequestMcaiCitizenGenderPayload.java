/*
 * Request for one citizen's gender, keyed by colony id and citizen id; the codec serialises just
 * those two ints as VarInts with colony first.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the gender of one MCAI citizen.
 */
public record RequestMcaiCitizenGenderPayload(int colonyId, int citizenId) implements CustomPacketPayload
{
    public static final Type<RequestMcaiCitizenGenderPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_citizen_gender"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiCitizenGenderPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) ->
            {
                // Small ids stay compact: colony 5 and citizen 200 encode as one byte plus two
                // bytes, three in total. This order must mirror the reads below.
                buffer.writeVarInt(payload.colonyId);
                buffer.writeVarInt(payload.citizenId);
            },
            buffer -> new RequestMcaiCitizenGenderPayload(buffer.readVarInt(), buffer.readVarInt())
        );

    @Override
    public Type<RequestMcaiCitizenGenderPayload> type()
    {
        return TYPE;
    }
}
