/*
 * Callback for each PlayerVoiceAudio that PlayerVoiceProximityService dispatches.
 */
package com.daltaren.minecoloniesai.voice;

@FunctionalInterface
public interface PlayerVoiceAudioConsumer {
    void accept(PlayerVoiceAudio audio);
}
