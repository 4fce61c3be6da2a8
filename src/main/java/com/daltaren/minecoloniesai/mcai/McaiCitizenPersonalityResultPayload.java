/*
 * Carries one citizen's personality trait values, or a refusal message, from the server to a
 * client, tagged with the colony and citizen ids the reply answers. The factories `state`,
 * `success` and `failure` build instances. The compact constructor normalises the message and
 * value list before the codec sees them. `encode` writes the success flag, both ids, the message,
 * then a count capped at `McaiCitizenPersonality.TRAIT_COUNT` followed by that many varints.
 * `decode` reads in the same order and caps the count again on the receiving side.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→client: the current trait values, or an explanation of why they are unavailable. */
public record McaiCitizenPersonalityResultPayload(
        boolean success,
        int colonyId,
        int citizenId,
        String message,
        List<Integer> values)
        implements CustomPacketPayload {
    /**
     * The constructor clamps with this limit, and `writeUtf` and `readUtf` enforce it, so both
     * ends of the codec agree on it.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;

    public static final Type<McaiCitizenPersonalityResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_citizen_personality_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenPersonalityResultPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> encode(buf, payload),
                    buf -> decode(buf));

    /** Clamps the message so an over-long string can never fail to encode. */
    public McaiCitizenPersonalityResultPayload {
        message = message == null ? "" : (message.length() <= MAX_MESSAGE_LENGTH
                ? message
                : message.substring(0, MAX_MESSAGE_LENGTH));
        // A null list becomes empty. `List.copyOf` yields an unmodifiable list and throws
        // NullPointerException if any element is null.
        values = values == null ? List.of() : List.copyOf(values);
    }

    /**
     * Reply to a plain read: success with an empty message, unlike `success`, which carries text
     * for the client to show.
     */
    public static McaiCitizenPersonalityResultPayload state(int colonyId, int citizenId, List<Integer> values) {
        return new McaiCitizenPersonalityResultPayload(true, colonyId, citizenId, "", values);
    }

    public static McaiCitizenPersonalityResultPayload success(int colonyId, int citizenId, String message,
                                                              List<Integer> values) {
        return new McaiCitizenPersonalityResultPayload(true, colonyId, citizenId, message, values);
    }

    /**
     * A failure never carries trait values, so the client gets a count of zero.
     */
    public static McaiCitizenPersonalityResultPayload failure(int colonyId, int citizenId, String message) {
        return new McaiCitizenPersonalityResultPayload(false, colonyId, citizenId, message, List.of());
    }

    @Override
    public Type<McaiCitizenPersonalityResultPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, McaiCitizenPersonalityResultPayload payload) {
        buf.writeBoolean(payload.success);
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        buf.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        // Values past `TRAIT_COUNT` are dropped. A shorter list is written as is, so the client
        // may receive fewer than `TRAIT_COUNT` values.
        int count = Math.min(payload.values.size(), McaiCitizenPersonality.TRAIT_COUNT);
        buf.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            buf.writeVarInt(payload.values.get(index) == null ? 0 : payload.values.get(index));
        }
    }

    private static McaiCitizenPersonalityResultPayload decode(RegistryFriendlyByteBuf buf) {
        boolean success = buf.readBoolean();
        int colonyId = buf.readVarInt();
        int citizenId = buf.readVarInt();
        String message = buf.readUtf(MAX_MESSAGE_LENGTH);
        // A negative count reads as zero and an oversized one is capped, so at most `TRAIT_COUNT`
        // varints are read and any extra bytes stay unread.
        int count = Math.min(Math.max(buf.readVarInt(), 0), McaiCitizenPersonality.TRAIT_COUNT);
        List<Integer> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(buf.readVarInt());
        }
        return new McaiCitizenPersonalityResultPayload(success, colonyId, citizenId, message, values);
    }
}
