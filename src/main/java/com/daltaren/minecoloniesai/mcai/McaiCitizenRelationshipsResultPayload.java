/*
 * Carries a citizen's relationship list from the server to a client, or a failure message
 * explaining why it is unavailable. The compact constructor clamps the message and subject key to
 * their limits and truncates the list to `MAX_ENTRIES` before copying it. `encode` writes the
 * header fields, then a count and each entry as key, kind, label and value. Entry strings are
 * clamped at write time because the constructor does not touch them. `decode` reads the same
 * sequence and caps the count, so both sides stop at `MAX_ENTRIES` entries.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server→client: the relationships currently loaded, or an explanation of why they are not.
 */
public record McaiCitizenRelationshipsResultPayload(
        boolean success,
        int colonyId,
        int citizenId,
        String message,
        /** The subject's own relationship key. */
        String subjectKey,
        List<McaiRelationshipView> relationships)
        implements CustomPacketPayload {
    public static final int MAX_MESSAGE_LENGTH = 256;
    /**
     * Used for constructor truncation, the encoded count and the decoded count alike.
     */
    public static final int MAX_ENTRIES = 256;
    public static final int MAX_SUBJECT_KEY_LENGTH = 128;

    public static final Type<McaiCitizenRelationshipsResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_citizen_relationships_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenRelationshipsResultPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> encode(buf, payload),
                    buf -> decode(buf));

    /** Clamps every string and the entry count, so an over-long value can never fail to encode. */
    public McaiCitizenRelationshipsResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        subjectKey = clamp(subjectKey, MAX_SUBJECT_KEY_LENGTH);
        // A null list becomes empty. A list of, say, 300 views keeps only its first 256.
        // `List.copyOf` then rejects any null entry with NullPointerException.
        List<McaiRelationshipView> source = relationships == null ? List.of() : relationships;
        List<McaiRelationshipView> bounded = source.size() <= MAX_ENTRIES
                ? source
                : source.subList(0, MAX_ENTRIES);
        relationships = List.copyOf(bounded);
    }

    public static McaiCitizenRelationshipsResultPayload state(int colonyId, int citizenId, String subjectKey,
                                                              List<McaiRelationshipView> relationships) {
        return new McaiCitizenRelationshipsResultPayload(true, colonyId, citizenId, "", subjectKey, relationships);
    }

    public static McaiCitizenRelationshipsResultPayload success(int colonyId, int citizenId, String message,
                                                                String subjectKey,
                                                                List<McaiRelationshipView> relationships) {
        return new McaiCitizenRelationshipsResultPayload(true, colonyId, citizenId, message, subjectKey, relationships);
    }

    public static McaiCitizenRelationshipsResultPayload failure(int colonyId, int citizenId, String message) {
        // Failure replies carry an empty subject key and no entries.
        return new McaiCitizenRelationshipsResultPayload(false, colonyId, citizenId, message, "", List.of());
    }

    @Override
    public Type<McaiCitizenRelationshipsResultPayload> type() {
        return TYPE;
    }

    /**
     * Counts UTF-16 chars, the same unit the `writeUtf` limits use. For example, a 300-char
     * message becomes its first 256 chars, and null becomes "".
     */
    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static void encode(RegistryFriendlyByteBuf buf, McaiCitizenRelationshipsResultPayload payload) {
        buf.writeBoolean(payload.success);
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        buf.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buf.writeUtf(payload.subjectKey, MAX_SUBJECT_KEY_LENGTH);
        int count = Math.min(payload.relationships.size(), MAX_ENTRIES);
        buf.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            McaiRelationshipView view = payload.relationships.get(index);
            // Per-entry strings are not clamped in the constructor, so the key, kind and label
            // are clamped here to the 96, 16 and 64 chars writeUtf is given.
            buf.writeUtf(clamp(view.key(), McaiRelationshipView.MAX_KEY_LENGTH), McaiRelationshipView.MAX_KEY_LENGTH);
            // The kind limit 16 is a literal here and again in `decode`, so both sites must change
            // together.
            buf.writeUtf(clamp(view.kind(), 16), 16);
            buf.writeUtf(clamp(view.targetLabel(), McaiRelationshipView.MAX_LABEL_LENGTH), McaiRelationshipView.MAX_LABEL_LENGTH);
            // The value is written as is, with no range clamp in this codec.
            buf.writeVarInt(view.value());
        }
    }

    private static McaiCitizenRelationshipsResultPayload decode(RegistryFriendlyByteBuf buf) {
        boolean success = buf.readBoolean();
        int colonyId = buf.readVarInt();
        int citizenId = buf.readVarInt();
        String message = buf.readUtf(MAX_MESSAGE_LENGTH);
        String subjectKey = buf.readUtf(MAX_SUBJECT_KEY_LENGTH);
        // A negative count reads as zero and a larger one stops at 256, bounding the list the
        // client allocates.
        int count = Math.min(Math.max(buf.readVarInt(), 0), MAX_ENTRIES);
        List<McaiRelationshipView> relationships = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Java evaluates constructor arguments left to right, so the reads happen in the key,
            // kind, label, value order that `encode` wrote.
            relationships.add(new McaiRelationshipView(
                    buf.readUtf(McaiRelationshipView.MAX_KEY_LENGTH),
                    buf.readUtf(16),
                    buf.readUtf(McaiRelationshipView.MAX_LABEL_LENGTH),
                    buf.readVarInt()));
        }
        return new McaiCitizenRelationshipsResultPayload(success, colonyId, citizenId, message, subjectKey, relationships);
    }
}
