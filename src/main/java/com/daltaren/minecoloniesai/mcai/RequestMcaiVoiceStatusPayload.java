/*
 * Defines a network payload with no fields. Its type id identifies it on the wire, and the unit
 * codec contributes no bytes.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestMcaiVoiceStatusPayload() implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<RequestMcaiVoiceStatusPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "request_mcai_voice_status"));

    /**
     * Decoding returns this same stored instance every time. Because empty records are all equal,
     * encoding any instance passes the unit codec's equality check.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiVoiceStatusPayload> STREAM_CODEC =
            StreamCodec.unit(new RequestMcaiVoiceStatusPayload());

    @Override
    public CustomPacketPayload.Type<RequestMcaiVoiceStatusPayload> type()
    {
        return TYPE;
    }
}
