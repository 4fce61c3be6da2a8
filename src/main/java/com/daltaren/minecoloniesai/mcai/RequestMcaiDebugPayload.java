/*
 * Defines a network payload with no fields, so the packet is identified by its type id alone and
 * writes nothing to the buffer.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestMcaiDebugPayload() implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<RequestMcaiDebugPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "request_mcai_debug"));

    /**
     * StreamCodec.unit checks that the encoded value equals its stored instance. Every instance of
     * a record with no components is equal, so any new instance encodes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiDebugPayload> STREAM_CODEC =
            StreamCodec.unit(new RequestMcaiDebugPayload());

    @Override
    public CustomPacketPayload.Type<RequestMcaiDebugPayload> type()
    {
        return TYPE;
    }
}
