package com.daltaren.minecoloniesai.mcai;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server request to run a voice debug test.
 *
 * <p>Tests run server-side against the requesting player. The result comes back as a
 * {@link McaiVoiceTestResultPayload}.</p>
 */
public record McaiVoiceTestPayload(int testType, int colonyId, int citizenId) implements CustomPacketPayload {

    /** Voice transport test sent to the player. */
    public static final int TEST_TRANSPORT = 0;
    /** TTS voice test for a selected citizen. */
    public static final int TEST_CITIZEN_VOICE = 1;

    public static final Type<McaiVoiceTestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecoloniesai", "mcai_voice_test"));

    /**
     * Three varints in order testType, colonyId, citizenId. The decoder reads them in the same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, McaiVoiceTestPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarInt(payload.testType);
                buffer.writeVarInt(payload.colonyId);
                buffer.writeVarInt(payload.citizenId);
            }, buffer -> new McaiVoiceTestPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()));

    /**
     * Leaves colonyId at 0, which the service treats as "use the colony at the player's position".
     */
    public McaiVoiceTestPayload(int testType, int citizenId) {
        this(testType, 0, citizenId);
    }

    /**
     * Any other id is refused by decideTest before dispatch.
     */
    public static boolean isKnownTest(int testType) {
        return testType == TEST_TRANSPORT || testType == TEST_CITIZEN_VOICE;
    }

    @Override
    public Type<McaiVoiceTestPayload> type() {
        return TYPE;
    }
}
