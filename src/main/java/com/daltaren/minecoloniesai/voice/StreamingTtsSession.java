package com.daltaren.minecoloniesai.voice;

import java.util.concurrent.CompletableFuture;

/**
 * Opaque handle returned by {@link StreamingTtsProvider#synthesizeStreaming}.
 * Callers use it to tear down the in-flight stream when its audio is no longer needed.
 */
public interface StreamingTtsSession {

    /**
     * Cancels the underlying stream. After this call no further chunks will be
     * delivered to the originating {@link StreamingPcmSink}.
     * <p>
     * Calling {@code cancel()} more than once must be a safe no-op.
     */
    void cancel();

    /**
     * Future that completes when the stream finishes or errors.
     * <p>
     * The future completes <strong>exactly once</strong>:
     * <ul>
     *   <li>{@code true}  — stream completed normally (sink.onComplete fired)</li>
     *   <li>{@code false} — stream failed, usable for fallback</li>
     * </ul>
     *
     * @return a future that settles exactly once for the lifetime of this session
     */
    CompletableFuture<Boolean> completion();

    /**
     * Returns a session that is already failed (for test seams or immediate failures).
     */
    static StreamingTtsSession alreadyFailed() {
        // The future is already completed with false, so callers see failure at once and can fall
        // back.
        CompletableFuture<Boolean> f = CompletableFuture.completedFuture(false);
        return new StreamingTtsSession() {
            // This is a no-op, so repeated calls are safe, as the cancel contract requires.
            @Override
            public void cancel() {
            }

            @Override
            public CompletableFuture<Boolean> completion() {
                // Every call returns the same future.
                return f;
            }
        };
    }
}
