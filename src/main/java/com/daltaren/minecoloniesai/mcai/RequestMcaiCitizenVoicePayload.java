/*
 * Addresses one citizen's voice request with a colony id and citizen id, sent as two VarInts in a
 * fixed colony-first order.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the voice of one MCAI citizen.
 *
 * @param colonyId  colony id.
 * @param citizenId citizen id.
 */
public record RequestMcaiCitizenVoicePayload(int colonyId, int citizenId) implements CustomPacketPayload
{
    public static final Type<RequestMcaiCitizenVoicePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_citizen_voice"));

    /**
     * Decoding builds the record straight from two readVarInt calls, evaluated left to right so
     * the first becomes colonyId.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiCitizenVoicePayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) ->
            {
                // Each VarInt takes one to five bytes; for example, colony 2 and citizen 40
                // together cost two bytes.
                buffer.writeVarInt(payload.colonyId);
                buffer.writeVarInt(payload.citizenId);
            },
            buffer -> new RequestMcaiCitizenVoicePayload(buffer.readVarInt(), buffer.readVarInt())
        );

    @Override
    public Type<RequestMcaiCitizenVoicePayload> type()
    {
        return TYPE;
    }
}
