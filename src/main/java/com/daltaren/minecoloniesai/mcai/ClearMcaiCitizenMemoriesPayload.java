/*
 * Defines the client request that clears memories for one citizen, identified only by colony id
 * and citizen id. Its codec writes the two ids as VarInts and reads them back in the same order.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client request to clear MCAI memories for one colony citizen. */
public record ClearMcaiCitizenMemoriesPayload(int colonyId, int citizenId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClearMcaiCitizenMemoriesPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "clear_mcai_citizen_memories"));
    /**
     * Field order in the writer must mirror the reader: colony id first, then citizen id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearMcaiCitizenMemoriesPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> { buffer.writeVarInt(payload.colonyId); buffer.writeVarInt(payload.citizenId); },
                    buffer -> new ClearMcaiCitizenMemoriesPayload(buffer.readVarInt(), buffer.readVarInt()));
    @Override public CustomPacketPayload.Type<ClearMcaiCitizenMemoriesPayload> type() { return TYPE; }
}
