/*
 * Sends a citizen's memory rows from server to client with a success flag, the colony and citizen
 * ids and a status message. The factories cover three cases: state for a plain read with an empty
 * message, success for an acknowledged change that carries rows, and failure with a reason and no
 * rows. The compact constructor caps the message and the list for every instance, decoded ones
 * included. Encode and decode handle the same fields in the same order.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client payload returning the selected citizen's memories: either a
 * read-only state response or a mutation/refresh acknowledgement. The message
 * and the view list are capped, and decoding clamps the declared count.
 */
public record McaiCitizenMemoriesResultPayload(boolean success, int colonyId, int citizenId,
                                               String message,
                                               List<McaiMemoryView> memories) implements CustomPacketPayload {
    /** Maximum length of a human-readable status message. */
    public static final int MAX_MESSAGE_LENGTH = 256;

    /** Maximum memories transmitted in a single response. */
    public static final int MAX_ENTRIES = 1024;

    public static final CustomPacketPayload.Type<McaiCitizenMemoriesResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai",
                    "mcai_citizen_memories_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenMemoriesResultPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> encode(buffer, payload), buffer -> decode(buffer));

    public McaiCitizenMemoriesResultPayload {
        // Null becomes an empty message, and anything longer than 256 characters is cut to its
        // first 256. This keeps the message within the character limit that encode passes to
        // writeUtf.
        message = message == null ? "" : (message.length() <= MAX_MESSAGE_LENGTH
                ? message : message.substring(0, MAX_MESSAGE_LENGTH));
        List<McaiMemoryView> source = memories == null ? List.of() : memories;
        // At most the first 1024 views are kept: 1500 rows send 1024. The stored list is an
        // unmodifiable copy.
        memories = List.copyOf(source.size() <= MAX_ENTRIES ? source : source.subList(0, MAX_ENTRIES));
    }

    /** Builds a successful non-mutating read state response carrying memory rows. */
    public static McaiCitizenMemoriesResultPayload state(int colonyId, int citizenId,
                                                         List<McaiMemoryView> memories) {
        return new McaiCitizenMemoriesResultPayload(true, colonyId, citizenId, "", memories);
    }

    /** Builds a successful mutation/refresh acknowledgement carrying memory rows. */
    public static McaiCitizenMemoriesResultPayload success(int colonyId, int citizenId, String message,
                                                           List<McaiMemoryView> memories) {
        return new McaiCitizenMemoriesResultPayload(true, colonyId, citizenId, message, memories);
    }

    /** Builds a failed mutation/refresh acknowledgement. */
    public static McaiCitizenMemoriesResultPayload failure(int colonyId, int citizenId, String reason) {
        // A failure never carries rows, and its reason goes through the same 256-character cap as
        // any other message.
        return new McaiCitizenMemoriesResultPayload(false, colonyId, citizenId, reason, List.of());
    }

    @Override
    public CustomPacketPayload.Type<McaiCitizenMemoriesResultPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, McaiCitizenMemoriesResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        // The constructor has already capped the list, so the written count always equals the
        // number of rows that follow.
        int count = Math.min(payload.memories.size(), MAX_ENTRIES);
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            McaiMemoryView view = payload.memories.get(index);
            // Each row is written in this order: id, game time, category, subject, text,
            // importance, confidence, reinforcement count, last reinforced time. Decode must read
            // exactly this sequence.
            buffer.writeUUID(view.id());
            buffer.writeLong(view.gameTime());
            buffer.writeUtf(view.category(), McaiMemoryView.MAX_CATEGORY_LENGTH);
            buffer.writeUtf(view.subject(), McaiMemoryView.MAX_SUBJECT_LENGTH);
            buffer.writeUtf(view.text(), McaiMemoryView.MAX_TEXT_LENGTH);
            buffer.writeVarInt(view.importance());
            buffer.writeUtf(view.confidence(), McaiMemoryView.MAX_CONFIDENCE_LENGTH);
            buffer.writeVarInt(view.reinforcementCount());
            buffer.writeLong(view.lastReinforcedGameTime());
        }
    }

    private static McaiCitizenMemoriesResultPayload decode(RegistryFriendlyByteBuf buffer) {
        boolean success = buffer.readBoolean();
        int colonyId = buffer.readVarInt();
        int citizenId = buffer.readVarInt();
        String message = buffer.readUtf(MAX_MESSAGE_LENGTH);
        // The declared count is clamped into 0..1024, so a negative value reads no rows and 5000
        // reads only 1024. This also bounds the capacity of the list allocated next.
        int count = Math.min(Math.max(buffer.readVarInt(), 0), MAX_ENTRIES);
        List<McaiMemoryView> memories = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // buffer in the order encode wrote it. Reordering the arguments or the view's
            // components would misread the stream.
            memories.add(new McaiMemoryView(buffer.readUUID(), buffer.readLong(), buffer.readUtf(McaiMemoryView.MAX_CATEGORY_LENGTH),
                    buffer.readUtf(McaiMemoryView.MAX_SUBJECT_LENGTH), buffer.readUtf(McaiMemoryView.MAX_TEXT_LENGTH), buffer.readVarInt(),
                    buffer.readUtf(McaiMemoryView.MAX_CONFIDENCE_LENGTH),
                    buffer.readVarInt(), buffer.readLong()));
        }
        // Going through the constructor applies the message and list caps to the decoded data
        // again.
        return new McaiCitizenMemoriesResultPayload(success, colonyId, citizenId, message, memories);
    }
}
