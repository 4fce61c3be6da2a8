/*
 * Carries a colony id and a citizen id as two varints. The encode lambda and the decode lambda
 * must keep the same field order.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestMcaiReferenceVoicesPayload(int colonyId, int citizenId) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<RequestMcaiReferenceVoicesPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "request_mcai_reference_voices"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiReferenceVoicesPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) ->
                    {
                        // Varints take one byte for values from 0 to 127 and five bytes for any
                        // negative value. For example, ids 3 and 12 cost two bytes in total.
                        buf.writeVarInt(payload.colonyId);
                        buf.writeVarInt(payload.citizenId);
                    },
                    buf -> new RequestMcaiReferenceVoicesPayload(buf.readVarInt(), buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<RequestMcaiReferenceVoicesPayload> type()
    {
        return TYPE;
    }
}
