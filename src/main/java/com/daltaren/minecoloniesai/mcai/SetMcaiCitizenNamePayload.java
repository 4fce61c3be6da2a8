/*
 * Carries a colony id, a citizen id and a requested name. The compact constructor normalises the
 * name, so encoding and decoding both see a non-null string of at most 128 characters.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetMcaiCitizenNamePayload(int colonyId, int citizenId, String requestedName) implements CustomPacketPayload
{
    /**
     * Bounds both the stored name and the writeUtf and readUtf length limit.
     */
    public static final int MAX_WIRE_NAME_LENGTH = 128;
    public static final CustomPacketPayload.Type<SetMcaiCitizenNamePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "set_mcai_citizen_name"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiCitizenNamePayload> STREAM_CODEC =
            StreamCodec.of(SetMcaiCitizenNamePayload::encode, SetMcaiCitizenNamePayload::decode);

    public SetMcaiCitizenNamePayload
    {
        // A null name becomes an empty string, so the length check and writeUtf never see null.
        requestedName = requestedName == null ? "" : requestedName;
        if (requestedName.length() > MAX_WIRE_NAME_LENGTH)
        {
            // A 150-character name keeps its first 128 characters. Truncating here stops writeUtf
            // from throwing over the character length.
            requestedName = requestedName.substring(0, MAX_WIRE_NAME_LENGTH);
        }
    }

    @Override
    public CustomPacketPayload.Type<SetMcaiCitizenNamePayload> type()
    {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SetMcaiCitizenNamePayload payload)
    {
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        buf.writeUtf(payload.requestedName, MAX_WIRE_NAME_LENGTH);
    }

    private static SetMcaiCitizenNamePayload decode(RegistryFriendlyByteBuf buf)
    {
        // The decoded values pass through the constructor again, so received payloads obey the
        // same null and length rules.
        return new SetMcaiCitizenNamePayload(buf.readVarInt(), buf.readVarInt(), buf.readUtf(MAX_WIRE_NAME_LENGTH));
    }
}
