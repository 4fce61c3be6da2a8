/*
 * Carries a colony id, a citizen id, a flag choosing the category default, and a reference voice
 * id string. They are written as two varints, a boolean and a bounded UTF-8 string. The compact
 * constructor turns a null id into an empty string and cuts it to 128 characters, and decoding
 * rebuilds the record through that same constructor.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetMcaiCitizenReferenceVoicePayload(
        int colonyId,
        int citizenId,
        boolean useCategoryDefault,
        String referenceVoiceId) implements CustomPacketPayload
{
    /**
     * Shared bound for the stored id and the writeUtf and readUtf limit. For example, a
     * 200-character id keeps its first 128.
     */
    public static final int MAX_WIRE_REFERENCE_VOICE_LENGTH = 128;
    public static final CustomPacketPayload.Type<SetMcaiCitizenReferenceVoicePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "set_mcai_citizen_reference_voice"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiCitizenReferenceVoicePayload> STREAM_CODEC =
            StreamCodec.of(SetMcaiCitizenReferenceVoicePayload::encode, SetMcaiCitizenReferenceVoicePayload::decode);

    public SetMcaiCitizenReferenceVoicePayload
    {
        referenceVoiceId = referenceVoiceId == null ? "" : referenceVoiceId;
        if (referenceVoiceId.length() > MAX_WIRE_REFERENCE_VOICE_LENGTH)
        {
            referenceVoiceId = referenceVoiceId.substring(0, MAX_WIRE_REFERENCE_VOICE_LENGTH);
        }
    }

    @Override
    public CustomPacketPayload.Type<SetMcaiCitizenReferenceVoicePayload> type()
    {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SetMcaiCitizenReferenceVoicePayload payload)
    {
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        // The id is written even when useCategoryDefault is true. This keeps the wire layout
        // fixed, so the decoder can always read all four fields in order.
        buf.writeBoolean(payload.useCategoryDefault);
        buf.writeUtf(payload.referenceVoiceId, MAX_WIRE_REFERENCE_VOICE_LENGTH);
    }

    private static SetMcaiCitizenReferenceVoicePayload decode(RegistryFriendlyByteBuf buf)
    {
        return new SetMcaiCitizenReferenceVoicePayload(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readUtf(MAX_WIRE_REFERENCE_VOICE_LENGTH));
    }
}
