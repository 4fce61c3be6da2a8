/*
 * Carries a request to add one memory to a colony citizen, with its category, subject, text,
 * importance and confidence, as a network payload. The compact constructor clamps every string and
 * the importance, so both a locally built payload and one rebuilt by decode hold only bounded
 * values. STREAM_CODEC pairs encode and decode, which must write and read the seven fields in the
 * same order.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client request to add a memory to one citizen. */
public record AddMcaiCitizenMemoryPayload(int colonyId,
                                          int citizenId,
                                          String category,
                                          String subject,
                                          String text,
                                          int importance,
                                          String confidence) implements CustomPacketPayload {

    /**
     * Per-string character limits shared by the constructor's clamping and by the bounded
     * writeUtf/readUtf calls, so a payload that passed the constructor fits its wire limit.
     */
    public static final int MAX_WIRE_CATEGORY = 48;
    public static final int MAX_WIRE_SUBJECT = 96;
    public static final int MAX_WIRE_TEXT = 512;
    public static final int MAX_WIRE_CONFIDENCE = 24;

    public static final CustomPacketPayload.Type<AddMcaiCitizenMemoryPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "add_mcai_citizen_memory"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AddMcaiCitizenMemoryPayload> STREAM_CODEC =
            StreamCodec.of(AddMcaiCitizenMemoryPayload::encode, AddMcaiCitizenMemoryPayload::decode);

    public AddMcaiCitizenMemoryPayload {
        category = clamp(category, MAX_WIRE_CATEGORY);
        subject = clamp(subject, MAX_WIRE_SUBJECT);
        text = clamp(text, MAX_WIRE_TEXT);
        confidence = clamp(confidence, MAX_WIRE_CONFIDENCE);
        // Importance is pinned to ±1,000,000; for example 5,000,000 becomes 1,000,000 and
        // -2,000,000 becomes -1,000,000.
        importance = Math.max(-1_000_000, Math.min(1_000_000, importance));
    }

    @Override
    public CustomPacketPayload.Type<AddMcaiCitizenMemoryPayload> type() { return TYPE; }

    /**
     * Null becomes an empty string and longer values keep their first max characters, e.g. a
     * 600-character text is cut to 512.
     */
    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static void encode(RegistryFriendlyByteBuf buffer, AddMcaiCitizenMemoryPayload payload) {
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.category, MAX_WIRE_CATEGORY);
        buffer.writeUtf(payload.subject, MAX_WIRE_SUBJECT);
        buffer.writeUtf(payload.text, MAX_WIRE_TEXT);
        buffer.writeVarInt(payload.importance);
        buffer.writeUtf(payload.confidence, MAX_WIRE_CONFIDENCE);
    }

    private static AddMcaiCitizenMemoryPayload decode(RegistryFriendlyByteBuf buffer) {
        return new AddMcaiCitizenMemoryPayload(buffer.readVarInt(), buffer.readVarInt(),
                buffer.readUtf(MAX_WIRE_CATEGORY), buffer.readUtf(MAX_WIRE_SUBJECT),
                buffer.readUtf(MAX_WIRE_TEXT), buffer.readVarInt(), buffer.readUtf(MAX_WIRE_CONFIDENCE));
    }
}
