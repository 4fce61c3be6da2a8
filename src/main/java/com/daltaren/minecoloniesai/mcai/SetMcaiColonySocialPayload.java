package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Set the ambient social-chatter mode for every citizen in one colony. Mode:
 * <ul>
 *   <li>{@link #MODE_FOLLOW_DEFAULT} (0) - follow the default.</li>
 *   <li>{@link #MODE_ON} (1) - social chatter on.</li>
 *   <li>{@link #MODE_OFF} (2) - social chatter off.</li>
 * </ul>
 */
public record SetMcaiColonySocialPayload(int mode) implements CustomPacketPayload {

    /**
     * These numbers are the wire values of mode, so changing them changes what peers read.
     */
    public static final int MODE_FOLLOW_DEFAULT = 0;
    public static final int MODE_ON             = 1;
    public static final int MODE_OFF            = 2;

    public static final Type<SetMcaiColonySocialPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "set_mcai_colony_social"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMcaiColonySocialPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> buf.writeVarInt(payload.mode),
                    buf -> new SetMcaiColonySocialPayload(buf.readVarInt())
            );

    /**
     * decode accepts any varint, so a received mode can fall outside 0..2. This check tells known
     * values apart.
     */
    public static boolean isKnownMode(int mode) {
        return mode == MODE_FOLLOW_DEFAULT || mode == MODE_ON || mode == MODE_OFF;
    }

    @Override
    public Type<SetMcaiColonySocialPayload> type() {
        return TYPE;
    }
}
