/*
 * Carries the outcome of a rename from server to client. The compact constructor clamps message
 * and newName to the same limits that encode and decode pass to writeUtf and readUtf, so an
 * over-long string never reaches the buffer's length check. success and failure fix the message
 * and name pairing: success sends the sanitized name, and failure sends an empty name with the
 * refusal reason.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client outcome of a rename.
 *
 * <p>On success {@code newName} is the sanitized name the citizen was given; it is empty on failure.
 */
public record McaiCitizenNameResultPayload(
        boolean success,
        int colonyId,
        int citizenId,
        String message,
        String newName) implements CustomPacketPayload {

    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final Type<McaiCitizenNameResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_citizen_name_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenNameResultPayload> STREAM_CODEC =
            StreamCodec.of(McaiCitizenNameResultPayload::encode, McaiCitizenNameResultPayload::decode);

    /**
     * Runs for decoded packets too, so both fields are never null and always within their limits.
     */
    public McaiCitizenNameResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        newName = clamp(newName, McaiCitizenName.MAX_LENGTH);
    }

    public static McaiCitizenNameResultPayload success(int colonyId, int citizenId, String newName) {
        return new McaiCitizenNameResultPayload(true, colonyId, citizenId, "Name changed successfully.", newName);
    }

    public static McaiCitizenNameResultPayload failure(int colonyId, int citizenId, String reason) {
        return new McaiCitizenNameResultPayload(false, colonyId, citizenId, reason, "");
    }

    @Override
    public Type<McaiCitizenNameResultPayload> type() {
        return TYPE;
    }

    /**
     * A null becomes "", and longer text is cut by UTF-16 units; a 300-character message keeps its
     * first 256.
     */
    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * The field order written here must match the order decode reads, or every later field is
     * misread.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, McaiCitizenNameResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buffer.writeUtf(payload.newName, McaiCitizenName.MAX_LENGTH);
    }

    private static McaiCitizenNameResultPayload decode(RegistryFriendlyByteBuf buffer) {
        return new McaiCitizenNameResultPayload(
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(MAX_MESSAGE_LENGTH),
                buffer.readUtf(McaiCitizenName.MAX_LENGTH));
    }
}
