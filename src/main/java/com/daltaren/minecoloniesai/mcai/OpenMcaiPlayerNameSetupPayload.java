/*
 * Defines an empty network payload whose only content is its type id; the unit codec writes no
 * bytes and every decode yields the same shared instance, so receipt itself is the whole message.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks the client to show the MCAI player-name setup screen.
 */
public record OpenMcaiPlayerNameSetupPayload() implements CustomPacketPayload
{
    /**
     * The namespace and path pair must differ from every other payload id in this package.
     */
    public static final Type<OpenMcaiPlayerNameSetupPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "open_mcai_player_name_setup"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenMcaiPlayerNameSetupPayload> STREAM_CODEC =
        StreamCodec.unit(new OpenMcaiPlayerNameSetupPayload());

    @Override
    public Type<OpenMcaiPlayerNameSetupPayload> type()
    {
        return TYPE;
    }
}
