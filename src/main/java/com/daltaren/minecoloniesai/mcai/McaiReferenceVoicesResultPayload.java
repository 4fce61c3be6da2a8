/*
 * Carries the list of reference voice IDs for one citizen of one colony from server to client, or
 * a failure reason with an empty list. The compact constructor bounds the list and each ID before
 * encoding. decode applies the same count and length caps to what it reads, so both ends agree on
 * the limits.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record McaiReferenceVoicesResultPayload(
        boolean success,
        int colonyId,
        int citizenId,
        String message,
        List<String> referenceVoiceIds
) implements CustomPacketPayload {
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_VOICE_ID_LENGTH = 128;
    public static final int MAX_VOICE_COUNT = 256;
    public static final Type<McaiReferenceVoicesResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_reference_voices_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiReferenceVoicesResultPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> encode(buffer, payload),
            McaiReferenceVoicesResultPayload::decode
    );

    public McaiReferenceVoicesResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        // A null list becomes empty, and with 300 IDs only the first 256 are kept, each cut to 128
        // characters.
        final List<String> source = referenceVoiceIds == null ? List.of() : referenceVoiceIds;
        final List<String> bounded = new ArrayList<>();
        for (final String id : source) {
            if (bounded.size() >= MAX_VOICE_COUNT) {
                break;
            }
            // clamp turns a null ID into an empty string, which matters because List.copyOf below
            // rejects null elements.
            bounded.add(clamp(id, MAX_VOICE_ID_LENGTH));
        }
        // The stored list is unmodifiable, so code holding the payload cannot change its IDs.
        referenceVoiceIds = List.copyOf(bounded);
    }

    public static McaiReferenceVoicesResultPayload success(int colonyId, int citizenId, List<String> referenceVoiceIds) {
        return new McaiReferenceVoicesResultPayload(true, colonyId, citizenId, "", referenceVoiceIds);
    }

    public static McaiReferenceVoicesResultPayload failure(int colonyId, int citizenId, String reason) {
        return new McaiReferenceVoicesResultPayload(false, colonyId, citizenId, reason, List.of());
    }

    @Override
    public Type<McaiReferenceVoicesResultPayload> type() {
        return TYPE;
    }

    private static String clamp(String raw, int max) {
        final String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static void encode(RegistryFriendlyByteBuf buffer, McaiReferenceVoicesResultPayload payload) {
        buffer.writeBoolean(payload.success());
        buffer.writeVarInt(payload.colonyId());
        buffer.writeVarInt(payload.citizenId());
        buffer.writeUtf(payload.message(), MAX_MESSAGE_LENGTH);
        // The count is written first so decode knows how many strings follow; the constructor
        // keeps it at no more than 256.
        buffer.writeVarInt(payload.referenceVoiceIds().size());
        for (final String id : payload.referenceVoiceIds()) {
            buffer.writeUtf(id, MAX_VOICE_ID_LENGTH);
        }
    }

    private static McaiReferenceVoicesResultPayload decode(RegistryFriendlyByteBuf buffer) {
        final boolean success = buffer.readBoolean();
        final int colonyId = buffer.readVarInt();
        final int citizenId = buffer.readVarInt();
        final String message = buffer.readUtf(MAX_MESSAGE_LENGTH);
        // The received count is capped at 256 before it sizes the list, so a larger count reads
        // only 256 IDs.
        final int count = Math.min(buffer.readVarInt(), MAX_VOICE_COUNT);
        final List<String> ids = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ids.add(buffer.readUtf(MAX_VOICE_ID_LENGTH));
        }
        // Rebuilding through the constructor applies the clamps and the unmodifiable copy to
        // received data as well.
        return new McaiReferenceVoicesResultPayload(success, colonyId, citizenId, message, ids);
    }
}
