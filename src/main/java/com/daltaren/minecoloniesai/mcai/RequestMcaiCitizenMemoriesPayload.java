/*
 * Names one citizen by colony and citizen id so its memories can be requested; the codec carries
 * exactly those two ints as VarInts, and reading mirrors writing.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests one MCAI citizen's memories.
 *
 * @param colonyId  colony id.
 * @param citizenId citizen id.
 */
public record RequestMcaiCitizenMemoriesPayload(int colonyId, int citizenId) implements CustomPacketPayload
{
    public static final Type<RequestMcaiCitizenMemoriesPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "request_mcai_citizen_memories"));

    /**
     * The reader passes buffer.readVarInt() twice as constructor arguments; Java evaluates them
     * left to right, so the first value read fills colonyId.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMcaiCitizenMemoriesPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) ->
            {
                // Negative ids are accepted here but cost five bytes each.
                buffer.writeVarInt(payload.colonyId);
                buffer.writeVarInt(payload.citizenId);
            },
            buffer -> new RequestMcaiCitizenMemoriesPayload(buffer.readVarInt(), buffer.readVarInt())
        );

    @Override
    public Type<RequestMcaiCitizenMemoriesPayload> type()
    {
        return TYPE;
    }
}
