/*
 * Carries one boolean from client to server that switches the animalese voice profile on or off
 * for a colony; the record holds no colony id.
 */
package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client -> server: toggle the "animalese" voice profile for every citizen
 * in the colony.
 */
public record SetMcaiColonyAnimalesePayload(boolean enabled) implements CustomPacketPayload {

    public static final Type<SetMcaiColonyAnimalesePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "set_mcai_colony_animalese"));

    /**
     * The wire form is a single boolean byte, written and read by the two lambdas in matching
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiColonyAnimalesePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> buf.writeBoolean(payload.enabled),
                    buf -> new SetMcaiColonyAnimalesePayload(buf.readBoolean())
            );

    @Override
    public Type<SetMcaiColonyAnimalesePayload> type() {
        return TYPE;
    }
}
