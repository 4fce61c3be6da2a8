/*
 * Defines the client request that clears all relationships of one citizen, naming it by colony id
 * and citizen id. The payload holds no strings, so there is nothing to clamp, and the codec is
 * just the two ids as VarInts.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client request to clear every MCAI relationship for one citizen. */
public record ClearMcaiCitizenRelationshipsPayload(int colonyId,
                                                   int citizenId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClearMcaiCitizenRelationshipsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "clear_mcai_citizen_relationships"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClearMcaiCitizenRelationshipsPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        // Colony id is written before citizen id, matching the argument order the
                        // reading lambda passes to the constructor.
                        buffer.writeVarInt(payload.colonyId);
                        buffer.writeVarInt(payload.citizenId);
                    },
                    buffer -> new ClearMcaiCitizenRelationshipsPayload(buffer.readVarInt(), buffer.readVarInt()));

    @Override
    public CustomPacketPayload.Type<ClearMcaiCitizenRelationshipsPayload> type() {
        return TYPE;
    }
}
