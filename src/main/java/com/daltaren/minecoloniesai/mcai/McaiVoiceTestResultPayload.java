/*
 * Carries a voice test verdict back to the client: a success flag, the requested test type echoed
 * back, and a message. The codec writes a boolean, a varint and a length-limited string in that
 * order, and reads them back the same way.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client verdict for an {@link McaiVoiceTestPayload}. */
public record McaiVoiceTestResultPayload(boolean success, int testType, String message)
        implements CustomPacketPayload {

    public static final int MAX_MESSAGE_LENGTH = 128;

    public static final Type<McaiVoiceTestResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_voice_test_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiVoiceTestResultPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeBoolean(payload.success);
                buffer.writeVarInt(payload.testType);
                buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
            }, buffer -> new McaiVoiceTestResultPayload(
                    buffer.readBoolean(), buffer.readVarInt(), buffer.readUtf(MAX_MESSAGE_LENGTH)));

    /**
     * Null becomes empty and longer messages are cut to 128 chars, so the writeUtf limit holds.
     * Decoding goes through this constructor too.
     */
    public McaiVoiceTestResultPayload {
        message = message == null ? "" : message.length() <= MAX_MESSAGE_LENGTH
                ? message : message.substring(0, MAX_MESSAGE_LENGTH);
    }

    public static McaiVoiceTestResultPayload of(boolean success, int testType, String message) {
        return new McaiVoiceTestResultPayload(success, testType, message);
    }

    @Override
    public Type<McaiVoiceTestResultPayload> type() {
        return TYPE;
    }
}
