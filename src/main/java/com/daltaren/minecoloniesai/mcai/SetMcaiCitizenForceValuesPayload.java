/*
 * Carries a colony id, a citizen id and a list of force value entries, each with an id, a value
 * and a strength. The compact constructor stores an immutable copy of the list. The encoder writes
 * at most 64 entries with length-bounded strings. The decoder clamps the count it reads into the
 * same range and rebuilds the record through the constructor.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetMcaiCitizenForceValuesPayload(
        int colonyId,
        int citizenId,
        List<McaiForceValueEntry> entries)
        implements CustomPacketPayload
{
    /**
     * Cap on entries per packet, applied on both write and read. With 70 entries, only the first
     * 64 are sent.
     */
    public static final int MAX_WIRE_ENTRIES = 64;

    public static final CustomPacketPayload.Type<SetMcaiCitizenForceValuesPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "set_mcai_citizen_force_values"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiCitizenForceValuesPayload> STREAM_CODEC =
            StreamCodec.of(SetMcaiCitizenForceValuesPayload::encode, SetMcaiCitizenForceValuesPayload::decode);

    public SetMcaiCitizenForceValuesPayload
    {
        // A null list becomes an empty list. List.copyOf takes an unmodifiable snapshot and throws
        // NullPointerException if any element is null.
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    @Override
    public CustomPacketPayload.Type<SetMcaiCitizenForceValuesPayload> type()
    {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SetMcaiCitizenForceValuesPayload payload)
    {
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        final int count = Math.min(payload.entries.size(), MAX_WIRE_ENTRIES);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++)
        {
            final McaiForceValueEntry entry = payload.entries.get(i);
            // writeUtf throws if a string exceeds the given maximum. An overlong id or value fails
            // the whole encode rather than being cut.
            buf.writeUtf(entry.id(), McaiForceValueEntry.MAX_WIRE_ID_LENGTH);
            buf.writeUtf(entry.value(), McaiForceValueEntry.MAX_WIRE_VALUE_LENGTH);
            buf.writeVarInt(entry.strength());
        }
    }

    private static SetMcaiCitizenForceValuesPayload decode(RegistryFriendlyByteBuf buf)
    {
        final int colonyId = buf.readVarInt();
        final int citizenId = buf.readVarInt();
        // A negative count read from the wire becomes 0, and anything above 64 becomes 64, which
        // keeps the list allocation bounded.
        final int count = Math.min(Math.max(buf.readVarInt(), 0), MAX_WIRE_ENTRIES);
        final List<McaiForceValueEntry> entries = new ArrayList<McaiForceValueEntry>(count);
        for (int i = 0; i < count; i++)
        {
            final String id = buf.readUtf(McaiForceValueEntry.MAX_WIRE_ID_LENGTH);
            final String value = buf.readUtf(McaiForceValueEntry.MAX_WIRE_VALUE_LENGTH);
            final int strength = buf.readVarInt();
            entries.add(new McaiForceValueEntry(id, value, strength));
        }
        return new SetMcaiCitizenForceValuesPayload(colonyId, citizenId, entries);
    }
}
