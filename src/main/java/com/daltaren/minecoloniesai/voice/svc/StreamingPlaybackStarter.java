package com.daltaren.minecoloniesai.voice.svc;

import com.daltaren.minecoloniesai.voice.CitizenVoiceTranscript;
import com.daltaren.minecoloniesai.voice.StreamingPcmFrameBuffer;

import java.util.function.Consumer;

/**
 * Starts streaming playback of a citizen voice transcript from a PCM frame buffer.
 */
@FunctionalInterface
interface StreamingPlaybackStarter {
    /**
     * Returns nothing, so the start and finish outcomes reach the caller through the two Boolean
     * callbacks.
     */
    void start(
            CitizenVoiceTranscript transcript,
            StreamingPcmFrameBuffer frameBuffer,
            Consumer<Boolean> onStarted,
            Consumer<Boolean> onFinished);
}
