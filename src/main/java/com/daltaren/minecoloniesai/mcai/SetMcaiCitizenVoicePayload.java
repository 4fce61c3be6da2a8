/*
 * Carries a request to set or clear one citizen's voice model override and pitch, addressed by
 * colony and citizen id. The compact constructor normalises the model id. The codec's encode
 * writes the five fields in declaration order, and decode reads them back in that same order and
 * rebuilds the record through the constructor, so the two must change together.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Set or clear a per-citizen MCAI voice model override. When
 * {@code useCategoryDefault} is set the category default is used instead of
 * {@code modelId}.
 */
public record SetMcaiCitizenVoicePayload(
        int colonyId,
        int citizenId,
        boolean useCategoryDefault,
        String modelId,
        int pitch
) implements CustomPacketPayload {
    /**
     * Character limit for the model id, shared by the constructor's truncation and by the writeUtf
     * and readUtf calls.
     */
    public static final int MAX_WIRE_MODEL_LENGTH = 128;

    public static final Type<SetMcaiCitizenVoicePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "set_mcai_citizen_voice"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiCitizenVoicePayload> STREAM_CODEC =
            StreamCodec.of(SetMcaiCitizenVoicePayload::encode, SetMcaiCitizenVoicePayload::decode);

    /**
     * A null id becomes empty and a 200-character id keeps only its first 128 characters, so
     * encode never hands writeUtf a string over its limit.
     */
    public SetMcaiCitizenVoicePayload {
        modelId = modelId == null ? "" : modelId;
        if (modelId.length() > MAX_WIRE_MODEL_LENGTH) {
            modelId = modelId.substring(0, MAX_WIRE_MODEL_LENGTH);
        }
    }

    @Override
    public Type<SetMcaiCitizenVoicePayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SetMcaiCitizenVoicePayload payload) {
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        buf.writeBoolean(payload.useCategoryDefault);
        buf.writeUtf(payload.modelId, MAX_WIRE_MODEL_LENGTH);
        buf.writeVarInt(payload.pitch);
    }

    private static SetMcaiCitizenVoicePayload decode(RegistryFriendlyByteBuf buf) {
        return new SetMcaiCitizenVoicePayload(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readUtf(MAX_WIRE_MODEL_LENGTH),
                buf.readVarInt());
    }
}
