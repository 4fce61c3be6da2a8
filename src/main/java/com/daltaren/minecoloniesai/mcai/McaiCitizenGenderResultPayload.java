/*
 * Network payload that returns a citizen's gender and name to the client. It is built as a plain
 * snapshot (state), an apply confirmation with a message (success), or a failure with female false
 * and an empty name. The compact constructor turns null into "" and clips the message to 256 and
 * the name to 32 characters. These are the same limits encode passes to writeUtf and decode passes
 * to readUtf, so a constructed payload stays within them.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Carries the current gender back to the requesting client: the open/refresh snapshot and the apply confirmation. */
public record McaiCitizenGenderResultPayload(
        boolean success,
        int colonyId,
        int citizenId,
        String message,
        boolean female,
        String name) implements CustomPacketPayload {

    public static final int MAX_MESSAGE_LENGTH = 256;

    public static final CustomPacketPayload.Type<McaiCitizenGenderResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "mcai_citizen_gender_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenGenderResultPayload> STREAM_CODEC =
            StreamCodec.of(
                    McaiCitizenGenderResultPayload::encode,
                    McaiCitizenGenderResultPayload::decode);

    public McaiCitizenGenderResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        // The name limit of 32 is repeated as a literal in encode and decode, and all three places
        // must change together.
        name = clamp(name, 32);
    }

    public static McaiCitizenGenderResultPayload state(int colonyId, int citizenId, boolean female, String name) {
        return new McaiCitizenGenderResultPayload(true, colonyId, citizenId, "", female, name);
    }

    public static McaiCitizenGenderResultPayload success(int colonyId, int citizenId, String message, boolean female, String name) {
        return new McaiCitizenGenderResultPayload(true, colonyId, citizenId, message, female, name);
    }

    public static McaiCitizenGenderResultPayload failure(int colonyId, int citizenId, String message) {
        return new McaiCitizenGenderResultPayload(false, colonyId, citizenId, message, false, "");
    }

    @Override
    public CustomPacketPayload.Type<McaiCitizenGenderResultPayload> type() {
        return TYPE;
    }

    /**
     * A 40-character value with max 32 becomes its first 32 characters, and null becomes "".
     */
    private static String clamp(String value, int max) {
        String safe = value == null ? "" : value;
        return safe.length() <= max ? safe : safe.substring(0, max);
    }

    private static void encode(RegistryFriendlyByteBuf buffer, McaiCitizenGenderResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buffer.writeBoolean(payload.female);
        buffer.writeUtf(payload.name, 32);
    }

    /**
     * Constructor arguments are evaluated left to right, so the reads follow encode's write order;
     * the decoded strings pass through clamp again.
     */
    private static McaiCitizenGenderResultPayload decode(RegistryFriendlyByteBuf buffer) {
        return new McaiCitizenGenderResultPayload(
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(MAX_MESSAGE_LENGTH),
                buffer.readBoolean(),
                buffer.readUtf(32));
    }
}
