/*
 * Packs two ids into a payload for reloading voices: the codec writes colonyId then citizenId as
 * VarInts and reads them back in that same order, which the record constructor call relies on
 * since Java evaluates arguments left to right.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks for the MCAI reference voices of one citizen to be reloaded.
 *
 * @param colonyId  colony id.
 * @param citizenId citizen id.
 */
public record ReloadMcaiReferenceVoicesPayload(int colonyId, int citizenId) implements CustomPacketPayload
{
    public static final Type<ReloadMcaiReferenceVoicesPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "reload_mcai_reference_voices"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ReloadMcaiReferenceVoicesPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) ->
            {
                // VarInt uses one byte for values 0 to 127 and two for 128 to 16383, so colony 300
                // takes two bytes; negative ids take five.
                buffer.writeVarInt(payload.colonyId);
                buffer.writeVarInt(payload.citizenId);
            },
            buffer -> new ReloadMcaiReferenceVoicesPayload(buffer.readVarInt(), buffer.readVarInt())
        );

    @Override
    public Type<ReloadMcaiReferenceVoicesPayload> type()
    {
        return TYPE;
    }
}
