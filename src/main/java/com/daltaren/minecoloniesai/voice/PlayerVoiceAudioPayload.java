/*
 * Network payload that carries a speaker's WAV audio. The compact constructor validates both
 * locally built and decoded payloads: a non-null speaker, a format of "wav" in any case of at most
 * 16 characters, a RIFF/WAVE header, and at most 512 KiB of audio. STREAM_CODEC writes the UUID,
 * the length-limited format string and the byte array in that order, and decode reads them back in
 * the same order with the same limits. A decoded payload that breaks a rule therefore throws
 * during decoding. The audio array is copied on the way in and on the way out.
 */
package com.daltaren.minecoloniesai.voice;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlayerVoiceAudioPayload(UUID speaker, String format, byte[] audioData) implements CustomPacketPayload {
    /**
     * 524288 bytes. This is both the validation cap and the limit passed to readByteArray.
     */
    public static final int MAX_AUDIO_BYTES = 512 * 1024;
    public static final int MAX_FORMAT_LENGTH = 16;
    public static final CustomPacketPayload.Type<PlayerVoiceAudioPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("minecoloniesai", "player_voice_audio"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerVoiceAudioPayload> STREAM_CODEC = StreamCodec.of(
            PlayerVoiceAudioPayload::encode, PlayerVoiceAudioPayload::decode);

    public PlayerVoiceAudioPayload {
        if (speaker == null || format == null || format.isBlank() || format.length() > MAX_FORMAT_LENGTH) {
            throw new IllegalArgumentException("player voice payload metadata is invalid");
        }
        // A null audioData fails isWave first, so the length check after it is never reached for
        // null, and the result is an IllegalArgumentException rather than a NullPointerException.
        if (!format.equalsIgnoreCase("wav") || !isWave(audioData) || audioData.length > MAX_AUDIO_BYTES) {
            throw new IllegalArgumentException("player voice payload audio is invalid or too large");
        }
        audioData = Arrays.copyOf(audioData, audioData.length);
    }

    @Override
    public byte[] audioData() {
        return Arrays.copyOf(audioData, audioData.length);
    }

    @Override
    public CustomPacketPayload.Type<PlayerVoiceAudioPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, PlayerVoiceAudioPayload payload) {
        buffer.writeUUID(payload.speaker);
        buffer.writeUtf(payload.format, MAX_FORMAT_LENGTH);
        buffer.writeByteArray(payload.audioData);
    }

    /**
     * The reads must follow encode's order: UUID, then format, then audio. The constructor then
     * applies the full validation.
     */
    private static PlayerVoiceAudioPayload decode(RegistryFriendlyByteBuf buffer) {
        return new PlayerVoiceAudioPayload(buffer.readUUID(), buffer.readUtf(MAX_FORMAT_LENGTH),
                buffer.readByteArray(MAX_AUDIO_BYTES));
    }

    private static boolean isWave(byte[] audio) {
        return audio != null && audio.length >= 12
                && audio[0] == 'R' && audio[1] == 'I' && audio[2] == 'F' && audio[3] == 'F'
                && audio[8] == 'W' && audio[9] == 'A' && audio[10] == 'V' && audio[11] == 'E';
    }
}
