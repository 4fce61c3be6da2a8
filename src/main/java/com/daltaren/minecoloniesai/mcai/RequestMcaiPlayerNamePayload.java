/*
 * Defines a network payload with no fields, whose meaning comes only from its type id. Encoding
 * writes no bytes, and decoding hands back a fixed instance.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestMcaiPlayerNamePayload() implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<RequestMcaiPlayerNamePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "request_mcai_player_name"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiPlayerNamePayload> STREAM_CODEC =
            StreamCodec.unit(new RequestMcaiPlayerNamePayload());

    @Override
    public CustomPacketPayload.Type<RequestMcaiPlayerNamePayload> type()
    {
        // Returning the shared TYPE constant keeps the id used for dispatch the same as the one
        // the codec is paired with.
        return TYPE;
    }
}
