/*
 * Defines the client request that removes one relationship, named by a string key, from a colony
 * citizen. The compact constructor turns a null key into an empty string and cuts longer keys to
 * 128 characters, so the bounded writeUtf in the codec accepts the key it is given. Decode
 * rebuilds the record through the same constructor.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client request to remove one MCAI relationship, by key, from a citizen. */
public record DeleteMcaiCitizenRelationshipPayload(int colonyId,
                                                   int citizenId,
                                                   String key) implements CustomPacketPayload {

    /**
     * Character limit shared by the constructor's truncation and by writeUtf/readUtf, so the
     * receiving side refuses keys longer than the sender may write.
     */
    public static final int MAX_WIRE_KEY_LENGTH = 128;
    public static final CustomPacketPayload.Type<DeleteMcaiCitizenRelationshipPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "delete_mcai_citizen_relationship"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteMcaiCitizenRelationshipPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeVarInt(payload.colonyId);
                        buffer.writeVarInt(payload.citizenId);
                        buffer.writeUtf(payload.key == null ? "" : payload.key, MAX_WIRE_KEY_LENGTH);
                    },
                    buffer -> new DeleteMcaiCitizenRelationshipPayload(
                            buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(MAX_WIRE_KEY_LENGTH)));

    public DeleteMcaiCitizenRelationshipPayload {
        key = key == null ? "" : key.length() <= MAX_WIRE_KEY_LENGTH
                ? key : key.substring(0, MAX_WIRE_KEY_LENGTH);
    }

    @Override
    public CustomPacketPayload.Type<DeleteMcaiCitizenRelationshipPayload> type() {
        return TYPE;
    }
}
