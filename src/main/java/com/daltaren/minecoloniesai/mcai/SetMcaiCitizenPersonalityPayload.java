/*
 * Carries a colony id, a citizen id and a list of integer trait values. The compact constructor
 * stores an immutable copy of the list. The encoder sends at most TRAIT_COUNT values, and both
 * sides pass each value through clampWire so values stay within plus or minus WIRE_ABS_LIMIT.
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetMcaiCitizenPersonalityPayload(
        int colonyId,
        int citizenId,
        List<Integer> values)
        implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<SetMcaiCitizenPersonalityPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "set_mcai_citizen_personality"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiCitizenPersonalityPayload> STREAM_CODEC =
            StreamCodec.of(SetMcaiCitizenPersonalityPayload::encode, SetMcaiCitizenPersonalityPayload::decode);

    public SetMcaiCitizenPersonalityPayload
    {
        // A null list becomes an empty list. List.copyOf yields an unmodifiable snapshot and
        // rejects null elements with NullPointerException.
        values = values == null ? List.of() : List.copyOf(values);
    }

    @Override
    public CustomPacketPayload.Type<SetMcaiCitizenPersonalityPayload> type()
    {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SetMcaiCitizenPersonalityPayload payload)
    {
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        // Values beyond the trait count are dropped, and a shorter list sends only what it has, so
        // the receiver may get fewer than TRAIT_COUNT values.
        final int count = Math.min(payload.values.size(), McaiCitizenPersonality.TRAIT_COUNT);
        buf.writeVarInt(count);
        for (int index = 0; index < count; index++)
        {
            buf.writeVarInt(clampWire(payload.values.get(index)));
        }
    }

    private static SetMcaiCitizenPersonalityPayload decode(RegistryFriendlyByteBuf buf)
    {
        final int colonyId = buf.readVarInt();
        final int citizenId = buf.readVarInt();
        // A negative count read from the wire becomes 0, and a larger one is capped at
        // TRAIT_COUNT, which keeps the list allocation bounded.
        final int count = Math.min(Math.max(buf.readVarInt(), 0), McaiCitizenPersonality.TRAIT_COUNT);
        final List<Integer> values = new ArrayList<Integer>(count);
        for (int index = 0; index < count; index++)
        {
            values.add(clampWire(buf.readVarInt()));
        }
        return new SetMcaiCitizenPersonalityPayload(colonyId, citizenId, values);
    }

    /**
     * Treats null as 0, then clamps into the range from -WIRE_ABS_LIMIT to WIRE_ABS_LIMIT. If the
     * limit were 100, 250 would become 100 and -250 would become -100.
     */
    private static int clampWire(Integer raw)
    {
        final int value = raw == null ? 0 : raw.intValue();
        return Math.max(-McaiCitizenPersonality.WIRE_ABS_LIMIT, Math.min(McaiCitizenPersonality.WIRE_ABS_LIMIT, value));
    }
}
