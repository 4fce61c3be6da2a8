/*
 * Carries a colony id, a citizen id, a string key and an integer value. The compact constructor
 * makes the key non-null and at most 128 characters, and clamps the value to plus or minus one
 * million. Decoding goes through the constructor, so received payloads obey the same limits.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetMcaiCitizenRelationshipPayload(
        int colonyId,
        int citizenId,
        String key,
        int value)
        implements CustomPacketPayload
{
    public static final int MAX_WIRE_KEY_LENGTH = 128;

    public static final CustomPacketPayload.Type<SetMcaiCitizenRelationshipPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "set_mcai_citizen_relationship"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiCitizenRelationshipPayload> STREAM_CODEC =
            StreamCodec.of(SetMcaiCitizenRelationshipPayload::encode, SetMcaiCitizenRelationshipPayload::decode);

    public SetMcaiCitizenRelationshipPayload
    {
        key = key == null ? "" : key;
        // An empty key passes through unchanged, and only lengths above 128 are cut.
        if (key.length() > MAX_WIRE_KEY_LENGTH)
        {
            key = key.substring(0, MAX_WIRE_KEY_LENGTH);
        }
        // Clamps to the range from -1,000,000 to 1,000,000. For example, 2,500,000 becomes
        // 1,000,000, -3,000,000 becomes -1,000,000, and 42 is kept.
        value = Math.max(-1000000, Math.min(1000000, value));
    }

    @Override
    public CustomPacketPayload.Type<SetMcaiCitizenRelationshipPayload> type()
    {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SetMcaiCitizenRelationshipPayload payload)
    {
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        buf.writeUtf(payload.key, MAX_WIRE_KEY_LENGTH);
        // Varint encoding takes five bytes for any negative value, so negative values cost more on
        // the wire than small positive ones.
        buf.writeVarInt(payload.value);
    }

    private static SetMcaiCitizenRelationshipPayload decode(RegistryFriendlyByteBuf buf)
    {
        return new SetMcaiCitizenRelationshipPayload(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readUtf(MAX_WIRE_KEY_LENGTH),
                buf.readVarInt());
    }
}
