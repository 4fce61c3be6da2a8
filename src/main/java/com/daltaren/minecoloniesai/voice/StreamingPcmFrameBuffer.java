package com.daltaren.minecoloniesai.voice;

import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Incremental 24kHz-to-48kHz resampler, 20ms-frame repacketizer, and queue
 * adapter for streaming SVC delivery.
 *
 * <p>Each incoming 24kHz chunk is upsampled to 48kHz, prefixed with the samples
 * left over from the previous chunk, and cut into {@link #SVC_FRAME_SAMPLES}-sample
 * (960) frames that are placed on a bounded queue. Samples that do not fill a whole
 * frame are kept as {@code carry} for the next chunk. {@link #onComplete()} flushes
 * the remaining carry as a zero-padded final frame and then enqueues an
 * end-of-stream sentinel.
 *
 * <p><strong>Pacing:</strong> when the queue is full, {@link #offerFrame(short[])}
 * waits up to {@link #OFFER_TIMEOUT_SECONDS} seconds for space, slowing the producer,
 * and drops the frame if no space frees up in time.
 *
 * <p>The buffer also implements {@link StreamingPcmSink} so it can be handed directly
 * to {@link StreamingTtsProvider#synthesizeStreaming}. Consumers drain it with
 * {@link #nextFrame()}, which is expected to be called from a single consumer thread.
 */
public final class StreamingPcmFrameBuffer implements StreamingPcmSink {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Duration of one SVC frame in milliseconds. */
    public static final int SVC_FRAME_DURATION_MILLIS = 20;

    /** Samples per SVC frame (48000 * 0.020 = 960). */
    public static final int SVC_FRAME_SAMPLES = 960;

    /** Target prebuffer depth in milliseconds before playback starts. */
    public static final int PREBUFFER_TARGET_MILLIS = 1000;

    /** Target prebuffer depth expressed in real frames. */
    public static final int PREBUFFER_TARGET_FRAMES = 50;

    /** Default bounded queue capacity. */
    private static final int DEFAULT_QUEUE_CAPACITY_FRAMES = 256;

    /** Bounded wait for queue space before a frame is dropped. */
    private static final long OFFER_TIMEOUT_SECONDS = 5;

    /** Bounded wait for the next ready frame before one PCM placeholder is emitted. */
    private static final long POLL_TIMEOUT_MILLIS = 4;

    /** Consecutive missing poll budgets before sustained-underrun logging. */
    private static final int SUSTAINED_UNDERRUN_WARNING_THRESHOLD = 25;

    /** A queue entry is either a 960-sample 48kHz frame or the end-of-stream sentinel. */
    private record Frame(short[] samples, boolean endOfStream) {}

    private final BlockingQueue<Frame> queue;
    private final Pcm24kTo48kResampler resampler = new Pcm24kTo48kResampler();

    /** Leftover 48kHz samples that did not fill a whole frame yet; empty when none. */
    private short[] carry;

    /** Real frames currently waiting to be consumed; excludes terminal sentinels. */
    private final AtomicInteger queuedRealFrames = new AtomicInteger();

    /** Effective startup target for this queue capacity and the configured target. */
    private final int effectivePrebufferTargetFrames;

    /** Total times a consumer needed PCM before a real frame was ready. */
    private final AtomicLong underrunCount = new AtomicLong();

    /** Number of consecutive missing-frame budgets since the last real frame. */
    private final AtomicInteger consecutiveUnderruns = new AtomicInteger();

    /** Set once the end-of-stream sentinel has been consumed. */
    private volatile boolean streamEnded;

    /** Set once the stream end/error sentinel has been enqueued. */
    private volatile boolean terminalSentinelSent;

    public StreamingPcmFrameBuffer() {
        this(DEFAULT_QUEUE_CAPACITY_FRAMES);
    }

    public StreamingPcmFrameBuffer(int capacityFrames) {
        if (capacityFrames <= 0) {
            throw new IllegalArgumentException("capacityFrames must be positive");
        }
        this.carry = new short[0];
        this.queue = new LinkedBlockingQueue<>(capacityFrames);
        // The target is capped at capacity because a full queue makes offers wait. For example,
        // capacity 20 gives target 20, since 50 could never be reached.
        this.effectivePrebufferTargetFrames = Math.min(PREBUFFER_TARGET_FRAMES, capacityFrames);
    }

    // -------------------------------------------------------------------------
    // StreamingPcmSink
    // -------------------------------------------------------------------------

    @Override
    public void onChunk(short[] pcm24kHzMono) {
        // Chunks arriving after a terminal sentinel, and null or empty chunks, are ignored.
        if (terminalSentinelSent || pcm24kHzMono == null || pcm24kHzMono.length == 0) {
            return;
        }
        short[] resampled = resampler.resample(pcm24kHzMono);
        short[] combined = concat(carry, resampled);
        // Example: 300 carried samples plus 2000 resampled make 2300. That yields 2 frames (1920
        // samples) and carries 380 forward.
        int fullFrames = combined.length / SVC_FRAME_SAMPLES;
        for (int index = 0; index < fullFrames; index++) {
            int start = index * SVC_FRAME_SAMPLES;
            offerFrame(Arrays.copyOfRange(combined, start, start + SVC_FRAME_SAMPLES));
        }
        // Carry always holds fewer than 960 samples after this.
        carry = Arrays.copyOfRange(combined, fullFrames * SVC_FRAME_SAMPLES, combined.length);
    }

    @Override
    public void onComplete() {
        if (terminalSentinelSent) {
            return;
        }
        // A carry of zero means the last chunk ended on a frame boundary, so no padded frame is
        // added.
        if (carry.length > 0) {
            // Flush the leftover samples as a zero-padded final frame.
            offerFrame(Arrays.copyOf(carry, SVC_FRAME_SAMPLES));
            carry = new short[0];
        }
        sendTerminalSentinel();
    }

    @Override
    public void onError(Throwable cause) {
        if (terminalSentinelSent) {
            return;
        }
        // Buffered audio is discarded first, so the sentinel has room and playback stops instead
        // of draining.
        queue.clear();
        // The counter is reset because the cleared frames will never be consumed.
        queuedRealFrames.set(0);
        LOGGER.warn("[STREAM] PCM buffer received a synthesis error; stopping playback", cause);
        sendTerminalSentinel();
    }

    /**
     * Synchronously cancels queued PCM and terminates its consumer.
     */
    public void cancel() {
        if (terminalSentinelSent) {
            return;
        }
        queue.clear();
        queuedRealFrames.set(0);
        sendTerminalSentinel();
    }

    /** Returns the number of real 48kHz frames currently buffered. */
    public int queuedFrameCount() {
        return queuedRealFrames.get();
    }

    /** Returns true when the prebuffer target of real frames is ready or the stream has terminated. */
    public boolean isPrebufferSatisfied() {
        // A terminated stream counts as satisfied, so a consumer waiting for prebuffer is not left
        // waiting forever.
        return terminalSentinelSent || queuedRealFrames.get() >= effectivePrebufferTargetFrames;
    }

    // -------------------------------------------------------------------------
    // Consumer side
    // -------------------------------------------------------------------------

    /**
     * Returns the next buffered 48kHz frame (exactly {@link #SVC_FRAME_SAMPLES}
     * samples), or {@code null} once the end-of-stream sentinel has been
     * consumed. Waits at most 4ms for a frame; if none arrives before that
     * monotonic deadline without a terminal sentinel, returns one silence frame.
     */
    public short[] nextFrame() {
        if (streamEnded) {
            return null;
        }
        Frame frame;
        try {
            frame = queue.poll(POLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            streamEnded = true;
            return null;
        }
        if (frame == null) {
            recordUnderrun();
            // A silence frame keeps the consumer's 20ms cadence while the producer lags.
            return new short[SVC_FRAME_SAMPLES];
        }
        // The reset happens on any dequeued entry, the sentinel included.
        consecutiveUnderruns.set(0);
        if (frame.endOfStream()) {
            streamEnded = true;
            return null;
        }
        // Only real frames are counted, so the sentinel is excluded here.
        queuedRealFrames.decrementAndGet();
        return frame.samples();
    }

    private void recordUnderrun() {
        long total = underrunCount.incrementAndGet();
        int consecutive = consecutiveUnderruns.incrementAndGet();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[STREAM] PCM underrun: no real frame within {}ms (consecutive={}, total={})",
                    POLL_TIMEOUT_MILLIS, consecutive, total);
        }
        if (consecutive == SUSTAINED_UNDERRUN_WARNING_THRESHOLD) {
            // The warning fires once per run, when the threshold is reached. At 25 × 4ms, that
            // means about 100ms without audio.
            LOGGER.warn("[STREAM] Sustained PCM underrun: no real audio for ~{}ms; CosyVoice generation may be falling behind real-time playback",
                    consecutive * POLL_TIMEOUT_MILLIS);
        }
    }

    private void offerFrame(short[] frame) {
        if (terminalSentinelSent) {
            return;
        }
        try {
            // A frame dropped on timeout leaves an audible gap but keeps the producer moving.
            if (!queue.offer(new Frame(frame, false), OFFER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                LOGGER.warn("[STREAM] PCM queue full for {}s; dropping a frame rather than blocking indefinitely",
                        OFFER_TIMEOUT_SECONDS);
                return;
            }
            queuedRealFrames.incrementAndGet();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[STREAM] PCM frame enqueued; queue depth={}", queue.size());
            }
        } catch (InterruptedException exception) {
            // On interrupt the frame is lost and the interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private void sendTerminalSentinel() {
        // The flag is set before put, so producers stop offering while put waits for space.
        terminalSentinelSent = true;
        boolean interrupted = false;
        while (true) {
            try {
                // Blocks until the consumer frees a slot when the queue is full.
                queue.put(new Frame(null, true));
                break;
            } catch (InterruptedException exception) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static short[] concat(short[] primary, short[] secondary) {
        short[] combined = new short[primary.length + secondary.length];
        System.arraycopy(primary, 0, combined, 0, primary.length);
        System.arraycopy(secondary, 0, combined, primary.length, secondary.length);
        return combined;
    }
}
