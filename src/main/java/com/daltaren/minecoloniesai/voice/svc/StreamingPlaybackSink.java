package com.daltaren.minecoloniesai.voice.svc;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.voice.CitizenVoiceTranscript;
import com.daltaren.minecoloniesai.voice.StreamingPcmFrameBuffer;
import com.daltaren.minecoloniesai.voice.StreamingPcmSink;
import com.daltaren.minecoloniesai.voice.StreamingTtsSession;

import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Collects streamed PCM chunks in a {@link StreamingPcmFrameBuffer} and, once its pre-buffer is
 * filled, starts playback through the injected {@link StreamingPlaybackStarter}.
 *
 * <p>If the stream completes or fails before playback was started, or the starter reports that
 * playback could not start, {@code onFinished} receives {@code false} at most once from this sink.
 */
final class StreamingPlaybackSink implements StreamingPcmSink {
    /**
     * Chunks, completion and errors may arrive from the streaming thread. Playback start is
     * claimed through atomic flags.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private final StreamingPlaybackStarter playbackStarter;
    private final CitizenVoiceTranscript transcript;
    private final Consumer<Boolean> onFinished;
    private final StreamingPcmFrameBuffer buffer = new StreamingPcmFrameBuffer();
    /**
     * Ensures the first-PCM latency line is logged only once.
     */
    private final java.util.concurrent.atomic.AtomicBoolean firstChunkReported = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Set by whichever caller claims playback start. Once it is set, the starter owns reporting
     * the final outcome through onFinished.
     */
    private final java.util.concurrent.atomic.AtomicBoolean startAttempted = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Makes sure this sink reports failure to onFinished at most once.
     */
    private final java.util.concurrent.atomic.AtomicBoolean completionSignaled = new java.util.concurrent.atomic.AtomicBoolean(false);
    private final String correlationId;
    /**
     * Volatile because the session may be bound on a different thread from the one that reads it
     * when cancelling.
     */
    private volatile StreamingTtsSession session;

    StreamingPlaybackSink(StreamingPlaybackStarter playbackStarter,
                          CitizenVoiceTranscript transcript,
                          Consumer<Boolean> onFinished) {
        this.playbackStarter = playbackStarter;
        this.transcript = transcript;
        this.onFinished = onFinished;
        this.correlationId = transcript.citizen().serialized();
    }

    @Override
    public void bindSession(StreamingTtsSession session) {
        this.session = session;
    }

    @Override
    public void onChunk(short[] pcm24kHzMono) {
        // The chunk is buffered before the pre-buffer check, so the check sees it.
        buffer.onChunk(pcm24kHzMono);
        if (firstChunkReported.compareAndSet(false, true)) {
            LOGGER.info("[TTS-LATENCY] corr={} stage=STREAM_FIRST_PCM_READY tMillis={} tNanos={}",
                correlationId, System.currentTimeMillis(), System.nanoTime());
        }
        maybeStartPlayback();
    }

    @Override
    public void onComplete() {
        buffer.onComplete();
        // A last attempt to start playback after the buffer has been told the stream ended.
        maybeStartPlayback();
        // Nothing could be played; report failure so the caller's completion is resolved.
        if (!startAttempted.get()) {
            LOGGER.warn("[STREAM] streaming completed with zero audio chunks for {}", correlationId);
            signalIfNeverStarted(false);
        }
    }

    @Override
    public void onError(Throwable cause) {
        buffer.onError(cause);
        // Report failure once if playback never started.
        if (!startAttempted.get()) {
            LOGGER.warn("[STREAM] streaming failed before playback started for {}: {}",
                correlationId, cause == null ? "unknown error" : cause.getMessage());
            signalIfNeverStarted(false);
        }
    }

    private void maybeStartPlayback() {
        // Cheap early exit. The compareAndSet below still decides who starts playback, and
        // playback needs at least one queued frame.
        if (startAttempted.get() || !buffer.isPrebufferSatisfied() || buffer.queuedFrameCount() <= 0) {
            return;
        }
        // Only one caller may start playback.
        if (startAttempted.compareAndSet(false, true)) {
            LOGGER.info("[TTS-LATENCY] corr={} stage=STREAM_PREBUFFER_SATISFIED tMillis={} tNanos={}",
                correlationId, System.currentTimeMillis(), System.nanoTime());
            // onFinished is handed to the starter, which reports the played result once playback
            // has begun.
            playbackStarter.start(transcript, buffer, this::onPlaybackStartResult, onFinished);
        }
    }

    private void onPlaybackStartResult(boolean started) {
        if (started) {
            LOGGER.info("[TTS-LATENCY] corr={} stage=STREAM_PLAYBACK_STARTED tMillis={} tNanos={}",
                correlationId, System.currentTimeMillis(), System.nanoTime());
            return;
        }
        // Playback was rejected: stop buffering, cancel the streaming session and report failure.
        LOGGER.warn("[STREAM] SVC playback failed to start for {}; terminating this streaming attempt instead of continuing to buffer undrained audio",
            correlationId);
        buffer.cancel();
        // The session may not be bound yet. In that case only the buffer is cancelled.
        StreamingTtsSession activeSession = session;
        if (activeSession != null) {
            activeSession.cancel();
        }
        signalIfNeverStarted(false);
    }

    private void signalIfNeverStarted(boolean value) {
        // A null onFinished means nobody is told of the failure.
        if (onFinished != null && completionSignaled.compareAndSet(false, true)) {
            onFinished.accept(value);
        }
    }
}
