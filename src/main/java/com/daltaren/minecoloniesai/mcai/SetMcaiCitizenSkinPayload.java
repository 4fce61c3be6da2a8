/*
 * Carries a colony id, a citizen id and a player name, where a blank name means clear rather than
 * set. The compact constructor makes the name non-null and at most 32 characters, matching the
 * writeUtf and readUtf bound. Decoding rebuilds the record through that constructor.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetMcaiCitizenSkinPayload(
        int colonyId,
        int citizenId,
        String playerName) implements CustomPacketPayload
{
    /**
     * A 40-character input keeps its first 32 characters before encoding.
     */
    public static final int MAX_WIRE_NAME_LENGTH = 32;

    public static final CustomPacketPayload.Type<SetMcaiCitizenSkinPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "set_mcai_citizen_skin"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiCitizenSkinPayload> STREAM_CODEC =
            StreamCodec.of(SetMcaiCitizenSkinPayload::encode, SetMcaiCitizenSkinPayload::decode);

    public SetMcaiCitizenSkinPayload
    {
        playerName = playerName == null ? "" : playerName;
        if (playerName.length() > MAX_WIRE_NAME_LENGTH)
        {
            playerName = playerName.substring(0, MAX_WIRE_NAME_LENGTH);
        }
    }

    /**
     * Returns true for an empty name or one made only of whitespace, such as "" or "   ". A null
     * input also ends up true, because the constructor turns it into "".
     */
    public boolean isClear()
    {
        return playerName.isBlank();
    }

    @Override
    public CustomPacketPayload.Type<SetMcaiCitizenSkinPayload> type()
    {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SetMcaiCitizenSkinPayload payload)
    {
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        buf.writeUtf(payload.playerName, MAX_WIRE_NAME_LENGTH);
    }

    private static SetMcaiCitizenSkinPayload decode(RegistryFriendlyByteBuf buf)
    {
        return new SetMcaiCitizenSkinPayload(buf.readVarInt(), buf.readVarInt(), buf.readUtf(MAX_WIRE_NAME_LENGTH));
    }
}
