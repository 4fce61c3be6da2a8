/*
 * Carries a colony id and citizen id asking for one citizen's force values; both travel as
 * VarInts, written and read in the same fixed order.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the force values for one MCAI citizen.
 */
public record RequestMcaiCitizenForceValuesPayload(int colonyId, int citizenId) implements CustomPacketPayload
{
    public static final Type<RequestMcaiCitizenForceValuesPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_citizen_force_values"));

    /**
     * Decoding depends on left-to-right argument evaluation: the first readVarInt becomes
     * colonyId, so reordering the writes without the reads would swap the two ids.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiCitizenForceValuesPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) ->
            {
                buffer.writeVarInt(payload.colonyId);
                buffer.writeVarInt(payload.citizenId);
            },
            buffer -> new RequestMcaiCitizenForceValuesPayload(buffer.readVarInt(), buffer.readVarInt())
        );

    @Override
    public Type<RequestMcaiCitizenForceValuesPayload> type()
    {
        return TYPE;
    }
}
