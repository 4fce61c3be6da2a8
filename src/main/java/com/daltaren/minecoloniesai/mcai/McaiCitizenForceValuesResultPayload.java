/*
 * Network payload that returns a citizen's Force Values to the client. It is built through state
 * for a plain snapshot, success for an apply confirmation with a message, or failure with no
 * entries. The compact constructor bounds the message and copies the list. encode and decode form
 * the wire codec, and both cap the entry count at MAX_ENTRIES, so a longer list is truncated on
 * the wire.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries a citizen's Force Values to the requesting client: the open/refresh snapshot and the apply
 * confirmation. Entries reuse {@link McaiForceValueEntry}.
 */
public record McaiCitizenForceValuesResultPayload(
        boolean success,
        int colonyId,
        int citizenId,
        String message,
        List<McaiForceValueEntry> entries) implements CustomPacketPayload {

    public static final int MAX_MESSAGE_LENGTH = 256;
    /**
     * The wire cap is 64, twice the validator's 32-entry limit, so every set that validate accepts
     * fits without truncation.
     */
    public static final int MAX_ENTRIES = 64;

    public static final CustomPacketPayload.Type<McaiCitizenForceValuesResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "mcai_citizen_force_values_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenForceValuesResultPayload> STREAM_CODEC =
            StreamCodec.of(
                    McaiCitizenForceValuesResultPayload::encode,
                    McaiCitizenForceValuesResultPayload::decode);

    public McaiCitizenForceValuesResultPayload {
        // The message is clipped to 256 characters, the same limit encode passes to writeUtf, so
        // the message never exceeds that write limit.
        message = message == null ? "" : (message.length() <= MAX_MESSAGE_LENGTH ? message : message.substring(0, MAX_MESSAGE_LENGTH));
        // List.copyOf makes the record's list immutable and rejects null elements.
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    public static McaiCitizenForceValuesResultPayload state(int colonyId, int citizenId, List<McaiForceValueEntry> entries) {
        return new McaiCitizenForceValuesResultPayload(true, colonyId, citizenId, "", entries);
    }

    public static McaiCitizenForceValuesResultPayload success(int colonyId, int citizenId, String message, List<McaiForceValueEntry> entries) {
        return new McaiCitizenForceValuesResultPayload(true, colonyId, citizenId, message, entries);
    }

    public static McaiCitizenForceValuesResultPayload failure(int colonyId, int citizenId, String message) {
        return new McaiCitizenForceValuesResultPayload(false, colonyId, citizenId, message, List.of());
    }

    @Override
    public CustomPacketPayload.Type<McaiCitizenForceValuesResultPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, McaiCitizenForceValuesResultPayload payload) {
        buffer.writeBoolean(payload.success);
        buffer.writeVarInt(payload.colonyId);
        buffer.writeVarInt(payload.citizenId);
        buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
        // count is computed once and used for both the written length and the loop, so the two
        // agree even when the list holds more than 64 entries.
        int count = Math.min(payload.entries.size(), MAX_ENTRIES);
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            McaiForceValueEntry entry = payload.entries.get(i);
            buffer.writeUtf(entry.id(), McaiForceValueEntry.MAX_WIRE_ID_LENGTH);
            buffer.writeUtf(entry.value(), McaiForceValueEntry.MAX_WIRE_VALUE_LENGTH);
            buffer.writeVarInt(entry.strength());
        }
    }

    private static McaiCitizenForceValuesResultPayload decode(RegistryFriendlyByteBuf buffer) {
        boolean success = buffer.readBoolean();
        int colonyId = buffer.readVarInt();
        int citizenId = buffer.readVarInt();
        String message = buffer.readUtf(MAX_MESSAGE_LENGTH);
        // A negative count decodes as 0 and anything above 64 as 64, which bounds the ArrayList
        // allocation and the read loop.
        int count = Math.min(Math.max(buffer.readVarInt(), 0), MAX_ENTRIES);
        List<McaiForceValueEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Fields are read in encode's write order (id, value, strength), each string with the
            // same wire limit that was used for writing.
            entries.add(new McaiForceValueEntry(buffer.readUtf(McaiForceValueEntry.MAX_WIRE_ID_LENGTH), buffer.readUtf(McaiForceValueEntry.MAX_WIRE_VALUE_LENGTH), buffer.readVarInt()));
        }
        return new McaiCitizenForceValuesResultPayload(success, colonyId, citizenId, message, entries);
    }
}
