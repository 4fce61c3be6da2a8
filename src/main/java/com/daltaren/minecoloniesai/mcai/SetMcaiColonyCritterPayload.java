/*
 * Carries one boolean from client to server that turns the critter commentary override on or off
 * for a colony; the record holds no colony id.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client -&gt; server: set the critter commentary override for every
 * citizen in the colony.
 */
public record SetMcaiColonyCritterPayload(boolean enabled) implements CustomPacketPayload {

    public static final Type<SetMcaiColonyCritterPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "set_mcai_colony_critter"));

    /**
     * The whole payload is one boolean byte, so the encoder and decoder lambdas stay symmetric.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiColonyCritterPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> buf.writeBoolean(payload.enabled),
                    buf -> new SetMcaiColonyCritterPayload(buf.readBoolean())
            );

    @Override
    public Type<SetMcaiColonyCritterPayload> type() {
        return TYPE;
    }
}
