/*
 * Defines a network payload with no fields. The message is the type id itself, and the unit codec
 * adds no bytes.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResetMcaiPlayerNamePayload() implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<ResetMcaiPlayerNamePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "reset_mcai_player_name"));

    /**
     * Because the codec writes nothing, every received packet of this type decodes to one
     * identical value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResetMcaiPlayerNamePayload> STREAM_CODEC =
            StreamCodec.unit(new ResetMcaiPlayerNamePayload());

    @Override
    public CustomPacketPayload.Type<ResetMcaiPlayerNamePayload> type()
    {
        return TYPE;
    }
}
