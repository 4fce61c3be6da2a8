/*
 * Carries the colony social view from server to client: a success flag, colony identity, mood,
 * average sentiment, counts and four bounded lists for popularity, reputation, isolates and
 * cliques. The compact constructor trims every string and list to the MAX_ constants and clamps
 * sentiment and entry scores to -100..100. decode builds through that same constructor, so both
 * server-built and received payloads obey the limits. encode and decode walk the fields in one
 * fixed order, writing each list as a varint count followed by its rows, and state and failure are
 * the two ways the server creates one.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record McaiColonySocialResultPayload(boolean success,
                                            int colonyId,
                                            String message,
                                            String colonyName,
                                            String mood,
                                            int averageSentiment,
                                            int citizenCount,
                                            int cliqueCount,
                                            List<McaiColonySocialResultPayload.Entry> popularity,
                                            List<McaiColonySocialResultPayload.Entry> reputation,
                                            List<String> isolates,
                                            List<String> cliques) implements CustomPacketPayload {
    /**
     * These caps are shared by the constructor and the codec, so each string handed to writeUtf is
     * already no longer than the limit passed with it.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_COLONY_NAME_LENGTH = 64;
    public static final int MAX_MOOD_LENGTH = 96;
    public static final int MAX_LABEL_LENGTH = 48;
    public static final int MAX_CLIQUE_LINE_LENGTH = 96;
    public static final int MAX_POPULARITY_ROWS = 12;
    public static final int MAX_REPUTATION_ROWS = 16;
    public static final int MAX_ISOLATE_ROWS = 16;
    public static final int MAX_CLIQUE_ROWS = 8;

    /** A labelled score row, clamped to -100..100. */
    public record Entry(String label, int value) {
        /**
         * Runs on every Entry, including rows built by readEntries. For example, a score of 150
         * becomes 100, -250 becomes -100, and a 60-character label keeps its first 48.
         */
        public Entry {
            label = clamp(label, MAX_LABEL_LENGTH);
            value = Math.max(-100, Math.min(100, value));
        }
    }

    public static final CustomPacketPayload.Type<McaiColonySocialResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "mcai_colony_social_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiColonySocialResultPayload> STREAM_CODEC =
            StreamCodec.of(McaiColonySocialResultPayload::encode, McaiColonySocialResultPayload::decode);

    /**
     * colonyId, citizenCount and cliqueCount pass through unchanged; only sentiment is
     * range-clamped here.
     */
    public McaiColonySocialResultPayload {
        message = clamp(message, MAX_MESSAGE_LENGTH);
        colonyName = clamp(colonyName, MAX_COLONY_NAME_LENGTH);
        mood = clamp(mood, MAX_MOOD_LENGTH);
        averageSentiment = Math.max(-100, Math.min(100, averageSentiment));
        popularity = boundedEntries(popularity, MAX_POPULARITY_ROWS);
        reputation = boundedEntries(reputation, MAX_REPUTATION_ROWS);
        isolates = boundedStrings(isolates, MAX_ISOLATE_ROWS, MAX_LABEL_LENGTH);
        cliques = boundedStrings(cliques, MAX_CLIQUE_ROWS, MAX_CLIQUE_LINE_LENGTH);
    }

    /**
     * A success result always has an empty message.
     */
    public static McaiColonySocialResultPayload state(int colonyId,
                                                      String colonyName,
                                                      String mood,
                                                      int averageSentiment,
                                                      int citizenCount,
                                                      int cliqueCount,
                                                      List<Entry> popularity,
                                                      List<Entry> reputation,
                                                      List<String> isolates,
                                                      List<String> cliques) {
        return new McaiColonySocialResultPayload(true, colonyId, "", colonyName, mood,
                averageSentiment, citizenCount, cliqueCount, popularity, reputation, isolates, cliques);
    }

    /**
     * Failure results use colony id 0, empty strings and empty lists, so the codec writes zero
     * counts for every list.
     */
    public static McaiColonySocialResultPayload failure(String reason) {
        return new McaiColonySocialResultPayload(false, 0, reason, "", "", 0, 0, 0,
                List.of(), List.of(), List.of(), List.of());
    }

    @Override
    public CustomPacketPayload.Type<McaiColonySocialResultPayload> type() {
        return TYPE;
    }

    /**
     * Null becomes the empty string, and longer values keep their first max chars; for example,
     * "abcdef" with max 4 gives "abcd".
     */
    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Entries are already clamped by their own constructor, so only the row count is cut here.
     * List.copyOf gives an immutable list and throws NullPointerException on a null row.
     */
    private static List<Entry> boundedEntries(List<Entry> raw, int max) {
        List<Entry> source = raw == null ? List.of() : raw;
        return List.copyOf(source.size() <= max ? source : source.subList(0, max));
    }

    /**
     * Unlike boundedEntries, each string is clamped as well and a null string becomes empty; for
     * example, 20 isolates keep the first 16. The result is immutable.
     */
    private static List<String> boundedStrings(List<String> raw, int maxRows, int maxLen) {
        List<String> source = raw == null ? List.of() : raw;
        List<String> out = new ArrayList<>();
        for (String entry : source) {
            if (out.size() >= maxRows) {
                break;
            }
            out.add(clamp(entry, maxLen));
        }
        return List.copyOf(out);
    }

    /**
     * Field order here must match decode exactly; nothing on the wire labels the fields, so
     * reordering one side misreads everything after the change.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, McaiColonySocialResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        buffer.writeUtf(payload.colonyName, MAX_COLONY_NAME_LENGTH);
        buffer.writeUtf(payload.mood, MAX_MOOD_LENGTH);
        buffer.writeVarInt(payload.averageSentiment);
        buffer.writeVarInt(payload.citizenCount);
        buffer.writeVarInt(payload.cliqueCount);
        writeEntries(buffer, payload.popularity, MAX_POPULARITY_ROWS);
        writeEntries(buffer, payload.reputation, MAX_REPUTATION_ROWS);
        writeStrings(buffer, payload.isolates, MAX_ISOLATE_ROWS, MAX_LABEL_LENGTH);
        writeStrings(buffer, payload.cliques, MAX_CLIQUE_ROWS, MAX_CLIQUE_LINE_LENGTH);
    }

    /**
     * The decoded values go through the compact constructor, so received lists and scores are
     * bounded again.
     */
    private static McaiColonySocialResultPayload decode(RegistryFriendlyByteBuf buffer) {
        boolean success = buffer.readBoolean();
        int colonyId = buffer.readVarInt();
        String message = buffer.readUtf(MAX_MESSAGE_LENGTH);
        String colonyName = buffer.readUtf(MAX_COLONY_NAME_LENGTH);
        String mood = buffer.readUtf(MAX_MOOD_LENGTH);
        int averageSentiment = buffer.readVarInt();
        int citizenCount = buffer.readVarInt();
        int cliqueCount = buffer.readVarInt();
        List<Entry> popularity = readEntries(buffer, MAX_POPULARITY_ROWS);
        List<Entry> reputation = readEntries(buffer, MAX_REPUTATION_ROWS);
        List<String> isolates = readStrings(buffer, MAX_ISOLATE_ROWS, MAX_LABEL_LENGTH);
        List<String> cliques = readStrings(buffer, MAX_CLIQUE_ROWS, MAX_CLIQUE_LINE_LENGTH);
        return new McaiColonySocialResultPayload(success, colonyId, message, colonyName, mood,
                averageSentiment, citizenCount, cliqueCount, popularity, reputation, isolates, cliques);
    }

    private static void writeEntries(RegistryFriendlyByteBuf buffer, List<Entry> entries, int max) {
        // Writes the row count first, then a label and a value for each row, the layout
        // readEntries expects.
        int count = Math.min(entries.size(), max);
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            buffer.writeUtf(entries.get(index).label(), MAX_LABEL_LENGTH);
            buffer.writeVarInt(entries.get(index).value());
        }
    }

    private static List<Entry> readEntries(RegistryFriendlyByteBuf buffer, int max) {
        // A negative count reads as zero rows and a larger one is capped at max, so the
        // preallocated list never exceeds the row limit.
        int count = Math.min(Math.max(buffer.readVarInt(), 0), max);
        List<Entry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            entries.add(new Entry(buffer.readUtf(MAX_LABEL_LENGTH), buffer.readVarInt()));
        }
        return entries;
    }

    private static void writeStrings(RegistryFriendlyByteBuf buffer, List<String> values, int maxRows, int maxLen) {
        // Same count-then-rows layout as writeEntries, with one string per row.
        int count = Math.min(values.size(), maxRows);
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            buffer.writeUtf(values.get(index), maxLen);
        }
    }

    private static List<String> readStrings(RegistryFriendlyByteBuf buffer, int maxRows, int maxLen) {
        // The count is clamped to 0..maxRows; for example, -1 reads no rows.
        int count = Math.min(Math.max(buffer.readVarInt(), 0), maxRows);
        List<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(buffer.readUtf(maxLen));
        }
        return values;
    }
}
