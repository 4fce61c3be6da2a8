/*
 * Carries a player's requested name as a single string: the constructor bounds its length, and the
 * codec sends it as a length-limited UTF string.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Player request to set their in-world name.
 */
public record SetMcaiPlayerNamePayload(String requestedName) implements CustomPacketPayload {

    /**
     * Character limit used both by the constructor's truncation and by writeUtf and readUtf; an
     * incoming string over it makes readUtf fail rather than be cut.
     */
    public static final int MAX_WIRE_NAME_LENGTH = 128;

    public static final Type<SetMcaiPlayerNamePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "set_mcai_player_name"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiPlayerNamePayload> STREAM_CODEC =
            StreamCodec.of(
                    SetMcaiPlayerNamePayload::encode,
                    SetMcaiPlayerNamePayload::decode);

    /**
     * A null name becomes empty and a longer one keeps its first 128 characters, which keeps
     * encode within the writeUtf limit.
     */
    public SetMcaiPlayerNamePayload {
        requestedName = requestedName == null ? "" : requestedName;
        if (requestedName.length() > MAX_WIRE_NAME_LENGTH) {
            requestedName = requestedName.substring(0, MAX_WIRE_NAME_LENGTH);
        }
    }

    @Override
    public Type<SetMcaiPlayerNamePayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SetMcaiPlayerNamePayload payload) {
        buf.writeUtf(payload.requestedName, MAX_WIRE_NAME_LENGTH);
    }

    private static SetMcaiPlayerNamePayload decode(RegistryFriendlyByteBuf buf) {
        return new SetMcaiPlayerNamePayload(buf.readUtf(MAX_WIRE_NAME_LENGTH));
    }
}
