/*
 * Input for an RvcProvider conversion: the citizen, that citizen's voice profile, the audio to
 * convert, and string metadata. The constructor requires the first three and requires the profile
 * to belong to the same citizen.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Map;

public record RvcRequest(CitizenIdentity citizen, VoiceProfile voiceProfile, TtsAudio inputAudio,
        Map<String, String> metadata) {
    public RvcRequest(CitizenIdentity citizen, VoiceProfile voiceProfile, TtsAudio inputAudio,
            Map<String, String> metadata) {
        if (citizen == null || voiceProfile == null || inputAudio == null) {
            throw new IllegalArgumentException("citizen, voice profile, and input audio are required");
        }
        if (!citizen.equals(voiceProfile.citizen())) {
            throw new IllegalArgumentException("voice profile belongs to a different citizen");
        }
        // A null map becomes empty. Map.copyOf gives an immutable copy and throws if any key or
        // value is null.
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
        this.citizen = citizen;
        this.voiceProfile = voiceProfile;
        this.inputAudio = inputAudio;
        this.metadata = metadata;
    }

    /**
     * Shorthand for a request with empty metadata.
     */
    public RvcRequest(CitizenIdentity citizen, VoiceProfile voiceProfile, TtsAudio inputAudio) {
        this(citizen, voiceProfile, inputAudio, Map.of());
    }
}
