/*
 * Defines the client request that removes one memory from a citizen by its UUID, alongside the
 * colony and citizen ids. The codec writes the two ids as VarInts and then the UUID, and reads
 * them back in that order.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client request to remove one MCAI memory, by id, from a citizen. */
public record DeleteMcaiCitizenMemoryPayload(int colonyId, int citizenId, UUID memoryId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DeleteMcaiCitizenMemoryPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "delete_mcai_citizen_memory"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteMcaiCitizenMemoryPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeVarInt(payload.colonyId);
                        buffer.writeVarInt(payload.citizenId);
                        // A null memory id is swapped for a UUID built from two zero longs before
                        // writing, since writeUUID reads the id's bits and cannot take null; the
                        // reader yields a non-null UUID.
                        buffer.writeUUID(payload.memoryId == null ? new UUID(0L, 0L) : payload.memoryId);
                    },
                    buffer -> new DeleteMcaiCitizenMemoryPayload(
                            buffer.readVarInt(), buffer.readVarInt(), buffer.readUUID()));
    @Override public CustomPacketPayload.Type<DeleteMcaiCitizenMemoryPayload> type() { return TYPE; }
}
