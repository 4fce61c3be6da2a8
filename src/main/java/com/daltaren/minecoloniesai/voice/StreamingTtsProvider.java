package com.daltaren.minecoloniesai.voice;

/**
 * Streaming TTS provider. Implementations forward incremental PCM chunks to a
 * {@link StreamingPcmSink} as they arrive from the upstream synthesis pipeline.
 * <p>
 * The streaming surface is PCM-only; container/codec concerns stay
 * with the non-streaming {@link TtsProvider} API.
 */
public interface StreamingTtsProvider {

    /**
     * Synthesizes the given request and pushes incremental PCM chunks to {@code sink}.
     * <p>
     * The returned {@link StreamingTtsSession} owns the lifetime of the underlying
     * stream call: callers <strong>must</strong> invoke
     * {@link StreamingTtsSession#cancel()} if they no longer need the audio data.
     * Cancellation must be safe to call from any thread.
     *
     * @param request original synthesis intent (citizen identity + voice profile + text)
     * @param sink    non-null sink that receives PCM chunks and the terminal completion event
     * @return a non-null {@link StreamingTtsSession}
     */
    StreamingTtsSession synthesizeStreaming(TtsRequest request, StreamingPcmSink sink);

    /**
     * Whether this provider supports the streaming PCM contract. Returning false
     * signals callers to fall back to the buffering {@link TtsProvider#synthesize} path.
     *
     * @return true if {@link #synthesizeStreaming} is implemented; false otherwise
     */
    boolean supportsStreaming();
}
