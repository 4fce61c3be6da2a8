/*
 * Immutable server-to-client record reporting a citizen skin request or set. The compact
 * constructor normalizes each instance. It turns null into an empty string, cuts message to 256
 * and uuid to 36 characters, and blanks uuid whenever hasCustomSkin is false. The state, success
 * and failure factories only choose the field values. The stream codec writes the fields in
 * declaration order and decodes them in the same order back through the constructor, so received
 * payloads are normalized too.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client response with the outcome of a {@link RequestMcaiCitizenSkinPayload}
 * or {@link SetMcaiCitizenSkinPayload} request.
 *
 * @param success        whether the operation completed without error
 * @param colonyId       owning colony numeric ID
 * @param citizenId      citizen numeric ID within the colony
 * @param message        human-readable message; empty on success for {@code Request}
 * @param hasCustomSkin  whether the citizen currently has a custom texture set
 * @param uuid           client profile UUID for the skin; empty when none is set
 */
public record McaiCitizenSkinResultPayload(
        boolean success,
        int colonyId,
        int citizenId,
        String message,
        boolean hasCustomSkin,
        String uuid
) implements CustomPacketPayload {

    /**
     * Shared by the constructor clamp and by writeUtf/readUtf, so an encoded string can never
     * exceed the length the decoder accepts; 36 is the length of a UUID in its hyphenated string
     * form.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_UUID_LENGTH = 36;

    public static final Type<McaiCitizenSkinResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_citizen_skin_result")
    );

    /**
     * Delegates to encode and decode, which must keep the same field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenSkinResultPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> encode(buffer, payload),
                    buffer -> decode(buffer)
            );

    /**
     * Normalization runs for factory calls and decoding alike; for example, a failure built with
     * reason null carries message "" and uuid "".
     */
    public McaiCitizenSkinResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        uuid = clamp(uuid, MAX_UUID_LENGTH);
        // Keeps uuid meaningful only when a custom skin is present: success(..., false, "abc")
        // still ends up with uuid "".
        if (!hasCustomSkin) {
            uuid = "";
        }
    }

    /**
     * Answer to a read request: always success, with an empty message.
     */
    public static McaiCitizenSkinResultPayload state(
            final int colonyId,
            final int citizenId,
            final boolean hasCustomSkin,
            final String uuid
    ) {
        return new McaiCitizenSkinResultPayload(true, colonyId, citizenId, "", hasCustomSkin, uuid);
    }

    /**
     * Answer to a completed set or clear; the message is shown to the user as given, up to the
     * clamp.
     */
    public static McaiCitizenSkinResultPayload success(
            final int colonyId,
            final int citizenId,
            final String message,
            final boolean hasCustomSkin,
            final String uuid
    ) {
        return new McaiCitizenSkinResultPayload(true, colonyId, citizenId, message, hasCustomSkin, uuid);
    }

    /**
     * Failures always report no custom skin, because the constructor blanks uuid when
     * hasCustomSkin is false.
     */
    public static McaiCitizenSkinResultPayload failure(
            final int colonyId,
            final int citizenId,
            final String reason
    ) {
        return new McaiCitizenSkinResultPayload(false, colonyId, citizenId, reason, false, "");
    }

    @Override
    public Type<McaiCitizenSkinResultPayload> type() {
        return TYPE;
    }

    /**
     * Counts UTF-16 chars: clamp("abcdef", 4) gives "abcd", and null gives "".
     */
    private static String clamp(final String raw, final int max) {
        final String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Field order here defines the wire format; decode must read the same sequence.
     */
    private static void encode(final RegistryFriendlyByteBuf buffer, final McaiCitizenSkinResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buffer.writeBoolean(payload.hasCustomSkin);
        buffer.writeUtf(payload.uuid, MAX_UUID_LENGTH);
    }

    /**
     * Reads in encode's order; passing the values through the constructor clamps them again, which
     * leaves already-valid values unchanged.
     */
    private static McaiCitizenSkinResultPayload decode(final RegistryFriendlyByteBuf buffer) {
        return new McaiCitizenSkinResultPayload(
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(MAX_MESSAGE_LENGTH),
                buffer.readBoolean(),
                buffer.readUtf(MAX_UUID_LENGTH)
        );
    }
}
