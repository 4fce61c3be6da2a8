/*
 * Request for one citizen's skin, addressed by colony id and citizen id; the codec writes exactly
 * these two VarInts and reads them back colony first.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the skin of one citizen.
 *
 * @param colonyId  colony id.
 * @param citizenId citizen id.
 */
public record RequestMcaiCitizenSkinPayload(int colonyId, int citizenId) implements CustomPacketPayload
{
    public static final Type<RequestMcaiCitizenSkinPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_citizen_skin"));

    /**
     * Decode calls readVarInt twice inside the constructor call, relying on left-to-right
     * evaluation to put the first value into colonyId.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiCitizenSkinPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) ->
            {
                // A citizen id of 127 still fits in one byte; 128 needs two.
                buffer.writeVarInt(payload.colonyId);
                buffer.writeVarInt(payload.citizenId);
            },
            buffer -> new RequestMcaiCitizenSkinPayload(buffer.readVarInt(), buffer.readVarInt())
        );

    @Override
    public Type<RequestMcaiCitizenSkinPayload> type()
    {
        return TYPE;
    }
}
