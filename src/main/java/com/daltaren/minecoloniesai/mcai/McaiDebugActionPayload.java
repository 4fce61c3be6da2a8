package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client to server: run one {@code /mcai} debug dashboard action. {@code action} is one of
 * the constants below; {@code citizenA} / {@code citizenB} are MineColonies citizen ids, {@code 0}
 * when the action needs none. The handler re-checks operator rights and re-validates both ids against
 * the colony at the player's position, so a hand-built packet cannot target a citizen in another
 * colony.
 */
public record McaiDebugActionPayload(int action, int citizenA, int citizenB) implements CustomPacketPayload {

    /** Speak a fixed probe phrase through the voice transport. */
    public static final int ACTION_VOICE_TRANSPORT = 0;
    /** Speak a fixed test line in one selected citizen's own voice. */
    public static final int ACTION_CITIZEN_TTS = 1;
    /** Start a two-citizen conversation between two selected citizens. */
    public static final int ACTION_START_CONVERSATION = 2;

    /**
     * The minecoloniesai namespaced id that identifies this packet on the wire.
     */
    public static final CustomPacketPayload.Type<McaiDebugActionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_debug_action"));

    /**
     * Three varints in the fixed order action, citizenA, citizenB. The reader below must consume
     * them in exactly the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, McaiDebugActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.action);
                buf.writeVarInt(payload.citizenA);
                buf.writeVarInt(payload.citizenB);
            },
            buf -> new McaiDebugActionPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    /** Whether {@code action} is a known constant; the handler rejects anything else. */
    public static boolean isKnownAction(int action) {
        // McaiDebugService.dispatch routes every id other than the first two to the conversation
        // branch. A new constant must be added here and handled there before it is accepted.
        return action == ACTION_VOICE_TRANSPORT || action == ACTION_CITIZEN_TTS || action == ACTION_START_CONVERSATION;
    }

    @Override
    public CustomPacketPayload.Type<McaiDebugActionPayload> type() {
        return TYPE;
    }
}
