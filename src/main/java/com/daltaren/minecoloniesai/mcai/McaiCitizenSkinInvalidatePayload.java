package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client broadcast sent when a citizen's skin source changes. Carries
 * no skin data.
 *
 * @param colonyId  owning colony numeric ID
 * @param citizenId citizen numeric ID within the colony
 */
public record McaiCitizenSkinInvalidatePayload(
        int colonyId,
        int citizenId
) implements CustomPacketPayload {

    /**
     * This channel id must be identical on client and server, or the payload cannot be matched to
     * its handler.
     */
    public static final Type<McaiCitizenSkinInvalidatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_citizen_skin_invalidate")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, McaiCitizenSkinInvalidatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        // The write order, colony then citizen, must match the decoder. Java
                        // evaluates constructor arguments left to right, so the reads follow the
                        // same order.
                        buffer.writeVarInt(payload.colonyId());
                        buffer.writeVarInt(payload.citizenId());
                    },
                    buffer -> new McaiCitizenSkinInvalidatePayload(buffer.readVarInt(), buffer.readVarInt())
            );

    @Override
    public Type<McaiCitizenSkinInvalidatePayload> type() {
        return TYPE;
    }
}
