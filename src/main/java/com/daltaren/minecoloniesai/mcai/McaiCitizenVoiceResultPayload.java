/*
 * Carries a citizen's voice assignment, or the reason an action failed, from server to client.
 * Three factories build instances: state for a plain success with an empty message, success when a
 * message should go with the state, and failure with blank voice fields. The compact constructor
 * caps every string, and STREAM_CODEC writes and reads the nine components in one fixed order.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client result: a citizen's voice assignment after a voice-related action.
 * Carries the full effective voice state.
 *
 * <p>{@code success == false} carries a human {@code message} and empty or zero-valued
 * voice fields.
 */
public record McaiCitizenVoiceResultPayload(
    boolean success,
    int colonyId,
    int citizenId,
    String message,
    String modelId,
    int pitch,
    boolean defaultAssignment,
    String category,
    String referenceVoiceId) implements CustomPacketPayload {

    /**
     * Character caps applied by the constructor and reused as the writeUtf and readUtf limits, so
     * an outgoing string never exceeds what the reader accepts.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_MODEL_LENGTH = 128;
    public static final int MAX_CATEGORY_LENGTH = 64;
    public static final int MAX_REFERENCE_VOICE_LENGTH = 128;

    public static final CustomPacketPayload.Type<McaiCitizenVoiceResultPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_citizen_voice_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenVoiceResultPayload> STREAM_CODEC = StreamCodec.of(
        McaiCitizenVoiceResultPayload::encode,
        McaiCitizenVoiceResultPayload::decode
    );

    /**
     * Runs on every construction, decode included: null strings become empty and longer ones are
     * cut, e.g. a 150-character modelId keeps its first 128. Pitch is not range-checked here.
     */
    public McaiCitizenVoiceResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        modelId = clamp(modelId, MAX_MODEL_LENGTH);
        category = clamp(category, MAX_CATEGORY_LENGTH);
        referenceVoiceId = clamp(referenceVoiceId, MAX_REFERENCE_VOICE_LENGTH);
    }

    /** Successful voice state with no message. */
    public static McaiCitizenVoiceResultPayload state(
        int colonyId, int citizenId, String modelId, int pitch, boolean defaultAssignment,
        String category, String referenceVoiceId) {
        return new McaiCitizenVoiceResultPayload(
            true, colonyId, citizenId, "", modelId, pitch, defaultAssignment, category, referenceVoiceId);
    }

    public static McaiCitizenVoiceResultPayload success(
        int colonyId, int citizenId, String message, String modelId, int pitch, boolean defaultAssignment,
        String category, String referenceVoiceId) {
        return new McaiCitizenVoiceResultPayload(
            true, colonyId, citizenId, message, modelId, pitch, defaultAssignment, category, referenceVoiceId);
    }

    /**
     * Pitch 0, defaultAssignment false and empty strings; the message is the only meaningful
     * content.
     */
    public static McaiCitizenVoiceResultPayload failure(int colonyId, int citizenId, String message) {
        return new McaiCitizenVoiceResultPayload(false, colonyId, citizenId, message, "", 0, false, "", "");
    }

    @Override
    public CustomPacketPayload.Type<McaiCitizenVoiceResultPayload> type() {
        return TYPE;
    }

    private static String clamp(String value, int max) {
        String safe = value == null ? "" : value;
        return safe.length() <= max ? safe : safe.substring(0, max);
    }

    private static void encode(RegistryFriendlyByteBuf buffer, McaiCitizenVoiceResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buffer.writeUtf(payload.modelId, MAX_MODEL_LENGTH);
        // Pitch travels as a VarInt, so a negative pitch such as -12 round-trips, taking five
        // bytes.
        buffer.writeVarInt(payload.pitch);
        buffer.writeBoolean(payload.defaultAssignment);
        buffer.writeUtf(payload.category, MAX_CATEGORY_LENGTH);
        buffer.writeUtf(payload.referenceVoiceId, MAX_REFERENCE_VOICE_LENGTH);
    }

    /**
     * Reads must mirror encode's order exactly and use the same length limits; any change to one
     * method needs the same change in the other.
     */
    private static McaiCitizenVoiceResultPayload decode(RegistryFriendlyByteBuf buffer) {
        return new McaiCitizenVoiceResultPayload(
            buffer.readBoolean(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readUtf(MAX_MESSAGE_LENGTH),
            buffer.readUtf(MAX_MODEL_LENGTH),
            buffer.readVarInt(),
            buffer.readBoolean(),
            buffer.readUtf(MAX_CATEGORY_LENGTH),
            buffer.readUtf(MAX_REFERENCE_VOICE_LENGTH)
        );
    }
}
