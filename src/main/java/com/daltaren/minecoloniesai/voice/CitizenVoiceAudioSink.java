package com.daltaren.minecoloniesai.voice;

import java.util.function.Consumer;

@FunctionalInterface
public interface CitizenVoiceAudioSink {
    void play(CitizenVoiceTranscript transcript, VoiceProfile profile, TtsAudio audio);

    /**
     * Plays the audio, then reports completion to {@code onFinished} if one is given.
     */
    default void play(
        CitizenVoiceTranscript transcript,
        VoiceProfile profile,
        TtsAudio audio,
        Consumer<Boolean> onFinished
    ) {
        // The callback reports true as soon as play returns, so it marks the real end only if play
        // blocks. If play throws, the callback never runs.
        play(transcript, profile, audio);
        if (onFinished != null) {
            onFinished.accept(true);
        }
    }
}
