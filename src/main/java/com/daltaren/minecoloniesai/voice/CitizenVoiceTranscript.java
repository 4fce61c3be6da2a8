/*
 * Holds one transcribed utterance for a citizen: player and citizen are required, a null name or
 * text becomes empty, and text is trimmed.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.UUID;

public record CitizenVoiceTranscript(
    UUID playerId,
    CitizenIdentity citizen,
    String citizenName,
    String text,
    boolean whispering
) {
    public CitizenVoiceTranscript {
        if (playerId == null || citizen == null) {
            throw new IllegalArgumentException("transcript identity is required");
        }
        citizenName = citizenName == null ? "" : citizenName;
        text = text == null ? "" : text.trim();
    }
}
