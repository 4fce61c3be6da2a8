/*
 * Empty request payload identified solely by its type id; the unit codec writes nothing and
 * returns a single shared instance on decode.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the MCAI AI status.
 */
public record RequestMcaiAiStatusPayload() implements CustomPacketPayload
{
    /**
     * Both sides must use this same id for the payload to be matched to its codec.
     */
    public static final Type<RequestMcaiAiStatusPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_ai_status"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiAiStatusPayload> STREAM_CODEC =
        StreamCodec.unit(new RequestMcaiAiStatusPayload());

    @Override
    public Type<RequestMcaiAiStatusPayload> type()
    {
        return TYPE;
    }
}
