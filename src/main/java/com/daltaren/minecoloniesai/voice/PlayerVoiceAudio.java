package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The arrays are copied on the way in and on every read, so holders cannot mutate shared audio.
 */
public record PlayerVoiceAudio(UUID playerId, CitizenIdentity citizen, byte[] opusData, double playerX, double playerY,
        double playerZ, double citizenX, double citizenY, double citizenZ, double distance, boolean whispering,
        String citizenName, short[] pcmData, List<String> nearbyCitizenNames) {
    /**
     * Proximity audio from a player — the unit consumed by {@link PlayerVoiceAudioConsumer}s.
     *
     * @param playerId    the speaking player
     * @param citizen     the nearby citizen that can hear the player
     * @param opusData    the raw audio data
     * @param playerX     player X coordinate at the time of the audio
     * @param playerY     player Y coordinate at the time of the audio
     * @param playerZ     player Z coordinate at the time of the audio
     * @param citizenX    citizen X coordinate at the time of the audio
     * @param citizenY    citizen Y coordinate at the time of the audio
     * @param citizenZ    citizen Z coordinate at the time of the audio
     * @param distance    player-to-citizen distance in blocks
     * @param whispering  whether the player was whispering
     */
    public PlayerVoiceAudio(UUID playerId, CitizenIdentity citizen, byte[] opusData, double playerX, double playerY,
            double playerZ, double citizenX, double citizenY, double citizenZ, double distance, boolean whispering) {
        // Defaults are an empty name, no PCM (null) and no nearby names.
        this(playerId, citizen, opusData, playerX, playerY, playerZ, citizenX, citizenY, citizenZ, distance,
                whispering, "", null, List.of());
    }

    /**
     * Constructor without nearby citizen names.
     */
    public PlayerVoiceAudio(UUID playerId, CitizenIdentity citizen, byte[] opusData, double playerX, double playerY,
            double playerZ, double citizenX, double citizenY, double citizenZ, double distance, boolean whispering,
            String citizenName, short[] pcmData) {
        this(playerId, citizen, opusData, playerX, playerY, playerZ, citizenX, citizenY, citizenZ, distance, whispering, citizenName, pcmData, List.of());
    }

    public PlayerVoiceAudio {
        // Coordinates are not checked. Only the ids, non-empty audio and a finite, non-negative
        // distance are required.
        if (playerId == null || citizen == null || opusData == null || opusData.length == 0 || !Double.isFinite(distance) || distance < 0D) {
            throw new IllegalArgumentException("player voice audio metadata is invalid");
        }
        opusData = Arrays.copyOf(opusData, opusData.length);
        citizenName = citizenName == null ? "" : citizenName;
        // pcmData stays null when absent, whereas citizenName becomes "" and nearbyCitizenNames an
        // immutable empty list.
        pcmData = pcmData == null ? null : Arrays.copyOf(pcmData, pcmData.length);
        nearbyCitizenNames = nearbyCitizenNames == null ? List.of() : List.copyOf(nearbyCitizenNames);
    }

    @Override
    public byte[] opusData() {
        // Each call allocates a fresh copy.
        return Arrays.copyOf(opusData, opusData.length);
    }

    @Override
    public short[] pcmData() {
        return pcmData == null ? null : Arrays.copyOf(pcmData, pcmData.length);
    }
}
