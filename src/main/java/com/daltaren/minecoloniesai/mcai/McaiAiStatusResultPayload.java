/*
 * Defines the server-to-client payload reporting AI status: whether the request succeeded, a
 * message, whether AI is enabled, the provider name and availability, the model, a timeout and an
 * optional endpoint host. Callers build it through state for a snapshot or failure for an error.
 * Both go through the compact constructor, which clamps strings, floors the timeout and blanks the
 * host unless endpointShown is set. The codec writes nine fields in a fixed order that decode
 * reads back, and decoded values pass the same constructor.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client AI status result.
 *
 * <p>The endpoint host is only carried when {@code endpointShown} is set;
 * otherwise it is blanked. Strings are clamped to bounded lengths and written
 * with a bounded UTF wire format.</p>
 */
public record McaiAiStatusResultPayload(boolean success,
                                        String message,
                                        boolean aiEnabled,
                                        String providerName,
                                        boolean providerAvailable,
                                        String model,
                                        int timeoutSeconds,
                                        boolean endpointShown,
                                        String endpointHost) implements CustomPacketPayload {
    /**
     * Character limits used both for clamping in the constructor and as the bounds of
     * writeUtf/readUtf, so a built payload fits on the wire.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_PROVIDER_NAME_LENGTH = 64;
    public static final int MAX_MODEL_LENGTH = 96;
    public static final int MAX_HOST_LENGTH = 255;

    public static final CustomPacketPayload.Type<McaiAiStatusResultPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_ai_status_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiAiStatusResultPayload> STREAM_CODEC =
            StreamCodec.of(
                    McaiAiStatusResultPayload::encode,
                    McaiAiStatusResultPayload::decode);

    public McaiAiStatusResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        providerName = clamp(providerName, MAX_PROVIDER_NAME_LENGTH);
        model = clamp(model, MAX_MODEL_LENGTH);
        // The host is clamped first and then blanked when endpointShown is false, so a hidden host
        // is never encoded whatever length the caller passed.
        endpointHost = clamp(endpointHost, MAX_HOST_LENGTH);
        // A negative timeout is raised to zero, e.g. -5 becomes 0, while 30 stays 30.
        timeoutSeconds = Math.max(0, timeoutSeconds);
        if (!endpointShown) {
            endpointHost = "";
        }
    }

    /** A successful status snapshot. */
    public static McaiAiStatusResultPayload state(boolean aiEnabled,
                                                  String providerName,
                                                  boolean providerAvailable,
                                                  String model,
                                                  int timeoutSeconds,
                                                  boolean endpointShown,
                                                  String endpointHost) {
        return new McaiAiStatusResultPayload(true, "", aiEnabled, providerName,
                providerAvailable, model, timeoutSeconds, endpointShown, endpointHost);
    }

    /** A failure result carrying only the reason. */
    public static McaiAiStatusResultPayload failure(String reason) {
        // Every status field is zeroed or blank and endpointShown is false, so the receiver sees
        // only success=false and the reason, clamped to 256 characters.
        return new McaiAiStatusResultPayload(false, reason, false, "", false, "", 0, false, "");
    }

    @Override
    public CustomPacketPayload.Type<McaiAiStatusResultPayload> type() {
        return TYPE;
    }

    private static String clamp(String raw, int maxLength) {
        String value = raw == null ? "" : raw;
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Booleans, strings and the VarInt timeout are written in record-component order; decode must
     * read the same types in the same order or every later field is misread.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, McaiAiStatusResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buffer.writeBoolean(payload.aiEnabled);
        buffer.writeUtf(payload.providerName, MAX_PROVIDER_NAME_LENGTH);
        buffer.writeBoolean(payload.providerAvailable);
        buffer.writeUtf(payload.model, MAX_MODEL_LENGTH);
        buffer.writeVarInt(payload.timeoutSeconds);
        buffer.writeBoolean(payload.endpointShown);
        buffer.writeUtf(payload.endpointHost, MAX_HOST_LENGTH);
    }

    private static McaiAiStatusResultPayload decode(RegistryFriendlyByteBuf buffer) {
        return new McaiAiStatusResultPayload(
                buffer.readBoolean(),
                buffer.readUtf(MAX_MESSAGE_LENGTH),
                buffer.readBoolean(),
                buffer.readUtf(MAX_PROVIDER_NAME_LENGTH),
                buffer.readBoolean(),
                buffer.readUtf(MAX_MODEL_LENGTH),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readUtf(MAX_HOST_LENGTH));
    }
}
