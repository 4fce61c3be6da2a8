/*
 * Carries the outcome of one debug action back to the client: a success flag, the requested action
 * id echoed back, and a text message. The compact constructor caps the message at 256 characters
 * before the codec ever sees it.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to client: the outcome message of a debug action. */
public record McaiDebugActionResultPayload(boolean success, int action, String message)
        implements CustomPacketPayload {

    /**
     * The same bound serves three places: the truncation in the constructor, the limit on writing,
     * and the limit on reading.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;

    public static final CustomPacketPayload.Type<McaiDebugActionResultPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_debug_action_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiDebugActionResultPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeBoolean(payload.success);
                buf.writeVarInt(payload.action);
                // writeUtf throws if the string is longer than the limit; the constructor's
                // truncation keeps every instance inside it.
                buf.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
            },
            buf -> new McaiDebugActionResultPayload(buf.readBoolean(), buf.readVarInt(), buf.readUtf(MAX_MESSAGE_LENGTH)));

    public McaiDebugActionResultPayload {
        // A null message becomes empty. A 300-character message keeps its first 256 characters.
        message = message == null ? "" : message.length() <= MAX_MESSAGE_LENGTH
                ? message
                : message.substring(0, MAX_MESSAGE_LENGTH);
    }

    /** Factory for an action outcome. */
    public static McaiDebugActionResultPayload of(boolean success, int action, String message) {
        // Adds nothing beyond the canonical constructor, so the same normalization applies.
        return new McaiDebugActionResultPayload(success, action, message);
    }

    @Override
    public CustomPacketPayload.Type<McaiDebugActionResultPayload> type() {
        return TYPE;
    }
}
