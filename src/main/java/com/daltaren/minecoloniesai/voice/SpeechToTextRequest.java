/*
 * Immutable transcription input: player, citizen, non-empty PCM samples with a positive sample
 * rate and channel count, a whisper flag and metadata.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public record SpeechToTextRequest(
        UUID playerId,
        CitizenIdentity citizen,
        short[] pcmData,
        int sampleRate,
        int channels,
        boolean whispering,
        Map<String, String> metadata) {
    public SpeechToTextRequest {
        if (playerId == null || citizen == null || pcmData == null || pcmData.length == 0
                || sampleRate <= 0 || channels <= 0) {
            throw new IllegalArgumentException("speech request is invalid");
        }
        // The samples are copied here and in the accessor, so neither the caller's array nor a
        // returned array can change the stored data.
        pcmData = Arrays.copyOf(pcmData, pcmData.length);
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    @Override
    public short[] pcmData() {
        return Arrays.copyOf(pcmData, pcmData.length);
    }
}
