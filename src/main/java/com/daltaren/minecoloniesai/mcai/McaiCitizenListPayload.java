/*
 * Carries a colony's citizen roster from server to client, one entry per citizen with colony id,
 * citizen id, display name and an optional entity UUID. Every instance passes through the compact
 * constructor, whether built by a sender or by decode, so the list always holds at most
 * MAX_ENTRIES entries. Encode writes a count and then each entry's fields, and decode reads them
 * back in the same order.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client payload carrying the colony's citizen roster. The list is
 * capped and decoding clamps the declared count to avoid pathological
 * allocations from malformed input.
 */
public record McaiCitizenListPayload(List<McaiCitizenEntry> citizens) implements CustomPacketPayload {
    /** Maximum number of citizens transmitted in a single response. */
    public static final int MAX_ENTRIES = 512;

    public static final CustomPacketPayload.Type<McaiCitizenListPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_citizen_list"));
    /**
     * Both directions delegate to encode and decode below, which must keep matching field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenListPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> encode(buffer, payload), buffer -> decode(buffer));

    public McaiCitizenListPayload {
        // A null list becomes empty, and a longer list keeps only its first 512 entries: 600
        // citizens send 512. List.copyOf stores an unmodifiable copy.
        citizens = citizens == null ? List.of() : List.copyOf(citizens.size() <= MAX_ENTRIES ? citizens : citizens.subList(0, MAX_ENTRIES));
    }

    @Override
    public CustomPacketPayload.Type<McaiCitizenListPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, McaiCitizenListPayload payload) {
        buffer.writeVarInt(payload.citizens.size());
        for (McaiCitizenEntry entry : payload.citizens) {
            buffer.writeVarInt(entry.colonyId());
            buffer.writeVarInt(entry.citizenId());
            buffer.writeUtf(entry.displayName(), McaiCitizenEntry.MAX_NAME_LENGTH);
            // A presence flag comes before the UUID because an entry may hold null here; decode
            // reads the flag to know whether a UUID follows.
            buffer.writeBoolean(entry.entityUuid() != null);
            if (entry.entityUuid() != null) {
                buffer.writeUUID(entry.entityUuid());
            }
        }
    }

    private static McaiCitizenListPayload decode(RegistryFriendlyByteBuf buffer) {
        // A declared count above 512 is lowered to 512. A negative count gives zero capacity below
        // and a loop that never runs, so the result is an empty list.
        int count = Math.min(buffer.readVarInt(), MAX_ENTRIES);
        List<McaiCitizenEntry> entries = new ArrayList<>(Math.max(0, count));
        for (int index = 0; index < count; index++) {
            int colonyId = buffer.readVarInt();
            int citizenId = buffer.readVarInt();
            String displayName = buffer.readUtf(McaiCitizenEntry.MAX_NAME_LENGTH);
            UUID entityUuid = buffer.readBoolean() ? buffer.readUUID() : null;
            entries.add(new McaiCitizenEntry(colonyId, citizenId, displayName, entityUuid));
        }
        return new McaiCitizenListPayload(entries);
    }
}
