/*
 * Field-less request for the citizen list; its unit codec puts no bytes on the wire and decode
 * always returns the one instance built here.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the MCAI citizen list.
 */
public record RequestMcaiCitizenListPayload() implements CustomPacketPayload
{
    public static final Type<RequestMcaiCitizenListPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_citizen_list"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiCitizenListPayload> STREAM_CODEC =
        StreamCodec.unit(new RequestMcaiCitizenListPayload());

    /**
     * Returns the same TYPE constant on every call, tying every instance to one registered id.
     */
    @Override
    public Type<RequestMcaiCitizenListPayload> type()
    {
        return TYPE;
    }
}
