/*
 * Network payload carrying a WAV clip, the citizen who speaks it, a playback volume and a world
 * position. The compact constructor accepts only a non-blank format of at most 16 characters equal
 * to "wav" ignoring case, and audio with a RIFF/WAVE header no larger than 512 KiB. It then copies
 * the bytes and clamps the volume to the range 0 to 1. STREAM_CODEC writes the fields in a fixed
 * order in encode and reads them back in the same order in decode, so decoded packets pass through
 * the same checks.
 */
package com.daltaren.minecoloniesai.voice;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public record VoiceAudioPayload(
        CitizenIdentity citizen,
        String format,
        byte[] audioData,
        float volume,
        double x,
        double y,
        double z) implements CustomPacketPayload {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * 512 * 1024 = 524288 bytes, enforced both by the constructor and by the read limit in decode.
     */
    public static final int MAX_AUDIO_BYTES = 512 * 1024;

    public static final int MAX_FORMAT_LENGTH = 16;

    /**
     * Identifier that type() reports for every instance of this payload.
     */
    public static final Type<VoiceAudioPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "minecoloniesai", "voice_audio"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceAudioPayload> STREAM_CODEC = StreamCodec.of(
            VoiceAudioPayload::encode,
            VoiceAudioPayload::decode);

    public VoiceAudioPayload {
        if (citizen == null || format == null || format.isBlank() || format.length() > MAX_FORMAT_LENGTH) {
            throw new IllegalArgumentException("voice payload metadata is invalid");
        }
        if (!format.equalsIgnoreCase("wav")) {
            throw new IllegalArgumentException("unsupported voice payload format: " + format);
        }
        // isWave returns false for null, so null audio is rejected here before the length is read.
        if (!isWave(audioData) || audioData.length > MAX_AUDIO_BYTES) {
            throw new IllegalArgumentException("voice payload audio is invalid or too large");
        }
        audioData = Arrays.copyOf(audioData, audioData.length);
        // Math.clamp maps, for example, 1.5 to 1.0 and -0.2 to 0.0.
        volume = Math.clamp(volume, 0.0F, 1.0F);
    }

    @Override
    public byte[] audioData() {
        return Arrays.copyOf(audioData, audioData.length);
    }

    @Override
    public Type<VoiceAudioPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, VoiceAudioPayload payload) {
        LOGGER.debug("Serializing direct client WAV payload for citizen {}: {} bytes",
                payload.citizen.serialized(), payload.audioData.length);
        // The write order must match decode exactly; the dimension id is capped at 128 characters
        // on both sides.
        buffer.writeUtf(payload.citizen.dimensionId(), 128);
        buffer.writeVarInt(payload.citizen.colonyId());
        buffer.writeVarInt(payload.citizen.citizenId());
        buffer.writeUtf(payload.format, MAX_FORMAT_LENGTH);
        buffer.writeByteArray(payload.audioData);
        buffer.writeFloat(payload.volume);
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
    }

    private static VoiceAudioPayload decode(RegistryFriendlyByteBuf buffer) {
        var citizen = new CitizenIdentity(
                buffer.readUtf(128),
                buffer.readVarInt(),
                buffer.readVarInt());
        var format = buffer.readUtf(MAX_FORMAT_LENGTH);
        // The limit makes the read fail on a declared length above MAX_AUDIO_BYTES.
        var audioData = buffer.readByteArray(MAX_AUDIO_BYTES);
        // Java evaluates arguments left to right, so volume, x, y and z are read in the order
        // encode wrote them. The constructor then checks the decoded fields again and throws
        // IllegalArgumentException on bad input.
        return new VoiceAudioPayload(citizen, format, audioData, buffer.readFloat(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /** Checks for the RIFF/WAVE header. */
    private static boolean isWave(byte[] audio) {
        // Bytes 0-3 must spell RIFF and bytes 8-11 must spell WAVE. Bytes 4-7, the chunk size, are
        // not inspected, so a bare 12-byte header passes.
        return audio != null && audio.length >= 12
                && audio[0] == 'R' && audio[1] == 'I' && audio[2] == 'F' && audio[3] == 'F'
                && audio[8] == 'W' && audio[9] == 'A' && audio[10] == 'V' && audio[11] == 'E';
    }
}
