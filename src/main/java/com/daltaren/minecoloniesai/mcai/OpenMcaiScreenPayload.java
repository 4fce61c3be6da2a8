/*
 * Carries no fields, only an id: the unit codec sends zero bytes and decoding hands back one
 * prebuilt instance, so all meaning lies in which type id arrives.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks the client to open the MCAI screen.
 */
public record OpenMcaiScreenPayload() implements CustomPacketPayload
{
    public static final Type<OpenMcaiScreenPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "open_mcai_screen"));

    /**
     * Encoding works for any instance because records without components are all equal to the
     * stored one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenMcaiScreenPayload> STREAM_CODEC =
        StreamCodec.unit(new OpenMcaiScreenPayload());

    @Override
    public Type<OpenMcaiScreenPayload> type()
    {
        return TYPE;
    }
}
