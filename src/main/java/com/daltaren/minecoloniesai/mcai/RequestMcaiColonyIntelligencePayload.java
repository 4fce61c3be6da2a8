/*
 * Parameterless request for colony intelligence, sent as a bare type id: the unit codec writes
 * zero bytes and every decode returns the single instance held in STREAM_CODEC.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the MCAI colony intelligence.
 */
public record RequestMcaiColonyIntelligencePayload() implements CustomPacketPayload
{
    /**
     * The same id must be used wherever this payload is registered and handled.
     */
    public static final Type<RequestMcaiColonyIntelligencePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_colony_intelligence"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiColonyIntelligencePayload> STREAM_CODEC =
        StreamCodec.unit(new RequestMcaiColonyIntelligencePayload());

    @Override
    public Type<RequestMcaiColonyIntelligencePayload> type()
    {
        return TYPE;
    }
}
