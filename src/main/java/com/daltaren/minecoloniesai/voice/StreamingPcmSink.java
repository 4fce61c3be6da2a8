package com.daltaren.minecoloniesai.voice;

/**
 * Push-based sink for incremental PCM audio delivered by {@link StreamingTtsProvider}.
 */
public interface StreamingPcmSink {

    /**
     * Called once per incremental PCM chunk decoded from a TTS stream frame.
     * Implementations must be safe to call from a non-main thread.
     *
     * @param pcm16bitSamples raw 16-bit signed PCM samples at the source rate (typically 24kHz mono)
     */
    void onChunk(short[] pcm16bitSamples);

    /**
     * Optional hook that hands the sink the {@link StreamingTtsSession} that owns it, so
     * sinks that can be cancelled mid-stream can keep the handle and call
     * {@link StreamingTtsSession#cancel()}.
     *
     * <p>The default is a no-op.
     */
    default void bindSession(StreamingTtsSession session) {
        // no-op
    }

    /**
     * Called exactly once when the upstream TTS stream completes successfully.
     * After this call the sink will receive no further {@link #onChunk} calls.
     */
    void onComplete();

    /**
     * Called exactly once when the upstream TTS stream fails.
     */
    void onError(Throwable cause);
}
