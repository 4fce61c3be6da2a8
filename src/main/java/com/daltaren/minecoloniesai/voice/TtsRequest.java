/*
 * Synthesis input that pairs a citizen with a voice profile belonging to that same citizen, plus
 * text and metadata.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Map;

public record TtsRequest(
        CitizenIdentity citizen,
        VoiceProfile voiceProfile,
        String text,
        Map<String, String> metadata) {
    public TtsRequest {
        if (citizen == null || voiceProfile == null) {
            throw new IllegalArgumentException("citizen and voice profile are required");
        }
        // The comparison uses equals on the profile's citizen, so a profile built for another
        // citizen is rejected when the request is constructed.
        if (!citizen.equals(voiceProfile.citizen())) {
            throw new IllegalArgumentException("voice profile belongs to a different citizen");
        }
        // Null text and null metadata become empty; metadata is copied with Map.copyOf, which
        // yields an unmodifiable map.
        text = text == null ? "" : text;
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    /**
     * Shorthand constructor for a request without metadata.
     */
    public TtsRequest(CitizenIdentity citizen, VoiceProfile voiceProfile, String text) {
        this(citizen, voiceProfile, text, Map.of());
    }
}
