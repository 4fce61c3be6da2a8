/*
 * Carries one colony's critter override flag together with that colony's id, so the receiver can
 * tell which colony the flag belongs to.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Syncs a colony's critter override flag.
 */
public record SyncMcaiColonyCritterPayload(int colonyId, boolean enabled) implements CustomPacketPayload {

    public static final Type<SyncMcaiColonyCritterPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "sync_mcai_colony_critter"));

    /**
     * The encoder writes the colony id as a VarInt, then the flag as a boolean, and the decoder
     * reads them in that order. A colony id of 7 fits in one VarInt byte, so that message is two
     * bytes long.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncMcaiColonyCritterPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeVarInt(payload.colonyId);
                        buf.writeBoolean(payload.enabled);
                    },
                    buf -> new SyncMcaiColonyCritterPayload(buf.readVarInt(), buf.readBoolean())
            );

    @Override
    public Type<SyncMcaiColonyCritterPayload> type() {
        return TYPE;
    }
}
