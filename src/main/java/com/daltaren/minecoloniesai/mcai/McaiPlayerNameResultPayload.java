/*
 * Carries the server's answer about a player's preferred name to the client: whether the operation
 * worked, a message, the name to show and two flags. The compact constructor trims both strings
 * before the codec sees them, so encode can write them under the same limits that decode reads
 * with. The three factory methods fix the success flag and the defaults for the read, change and
 * failure cases.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record McaiPlayerNameResultPayload(
        boolean success,
        String message,
        String displayName,
        boolean useUsername,
        boolean setupCompleted
) implements CustomPacketPayload {
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_NAME_LENGTH = 32;
    public static final Type<McaiPlayerNameResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_player_name_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiPlayerNameResultPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> encode(buffer, payload),
            McaiPlayerNameResultPayload::decode
    );

    public McaiPlayerNameResultPayload {
        // A null message or name becomes an empty string, and a 40-character name is cut to its
        // first 32 characters, so neither string ever goes past the limit that encode passes to
        // writeUtf.
        message = clamp(message, MAX_MESSAGE_LENGTH);
        displayName = clamp(displayName, MAX_NAME_LENGTH);
    }

    public static McaiPlayerNameResultPayload current(String displayName, boolean useUsername, boolean setupCompleted) {
        return new McaiPlayerNameResultPayload(true, "", displayName, useUsername, setupCompleted);
    }

    public static McaiPlayerNameResultPayload success(String message, String displayName, boolean useUsername, boolean setupCompleted) {
        return new McaiPlayerNameResultPayload(true, message, displayName, useUsername, setupCompleted);
    }

    public static McaiPlayerNameResultPayload failure(String reason) {
        // Failures carry no name and report useUsername true with setupCompleted false, whatever
        // the player's stored state.
        return new McaiPlayerNameResultPayload(false, reason, "", true, false);
    }

    @Override
    public Type<McaiPlayerNameResultPayload> type() {
        return TYPE;
    }

    private static String clamp(String raw, int max) {
        final String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Field order here must match the argument order in decode, since the buffer holds no field
     * tags.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, McaiPlayerNameResultPayload payload) {
        buffer.writeBoolean(payload.success());
        buffer.writeUtf(payload.message(), MAX_MESSAGE_LENGTH);
        buffer.writeUtf(payload.displayName(), MAX_NAME_LENGTH);
        buffer.writeBoolean(payload.useUsername());
        buffer.writeBoolean(payload.setupCompleted());
    }

    private static McaiPlayerNameResultPayload decode(RegistryFriendlyByteBuf buffer) {
        return new McaiPlayerNameResultPayload(
                buffer.readBoolean(),
                buffer.readUtf(MAX_MESSAGE_LENGTH),
                buffer.readUtf(MAX_NAME_LENGTH),
                buffer.readBoolean(),
                buffer.readBoolean());
    }
}
