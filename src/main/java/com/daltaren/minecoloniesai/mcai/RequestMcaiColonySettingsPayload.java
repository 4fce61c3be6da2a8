/*
 * Empty payload asking for colony settings; it carries no data, so the unit codec leaves the
 * buffer untouched and decoding returns one shared instance.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the MCAI colony settings.
 */
public record RequestMcaiColonySettingsPayload() implements CustomPacketPayload
{
    public static final Type<RequestMcaiColonySettingsPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_colony_settings"));

    /**
     * Encoding any new instance succeeds because component-less records all compare equal to the
     * stored one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiColonySettingsPayload> STREAM_CODEC =
        StreamCodec.unit(new RequestMcaiColonySettingsPayload());

    @Override
    public Type<RequestMcaiColonySettingsPayload> type()
    {
        return TYPE;
    }
}
