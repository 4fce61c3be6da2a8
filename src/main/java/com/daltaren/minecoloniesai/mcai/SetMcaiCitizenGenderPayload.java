/*
 * Carries a colony id, a citizen id and two flags, one for female and one asking for a regenerated
 * name. They are written as two varints followed by two one-byte booleans.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetMcaiCitizenGenderPayload(
        int colonyId,
        int citizenId,
        boolean female,
        boolean regenerateName)
        implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<SetMcaiCitizenGenderPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "minecoloniesai", "set_mcai_citizen_gender"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiCitizenGenderPayload> STREAM_CODEC =
            StreamCodec.of(SetMcaiCitizenGenderPayload::encode, SetMcaiCitizenGenderPayload::decode);

    @Override
    public CustomPacketPayload.Type<SetMcaiCitizenGenderPayload> type()
    {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SetMcaiCitizenGenderPayload payload)
    {
        // The write order here must match the decoder: colony id, citizen id, female, then
        // regenerateName. Swapping the two boolean writes would silently swap the flags on the
        // receiving side.
        buf.writeVarInt(payload.colonyId);
        buf.writeVarInt(payload.citizenId);
        buf.writeBoolean(payload.female);
        buf.writeBoolean(payload.regenerateName);
    }

    private static SetMcaiCitizenGenderPayload decode(RegistryFriendlyByteBuf buf)
    {
        // Java evaluates constructor arguments left to right, so each read lands in the component
        // that was written at the same position.
        return new SetMcaiCitizenGenderPayload(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readBoolean());
    }
}
