/*
 * A TtsProvider for when speech synthesis is unavailable: each request completes at once with no
 * audio.
 */
package com.daltaren.minecoloniesai.voice;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public final class NoOpTtsProvider implements TtsProvider {
    @Override
    public String providerId() {
        return "tts-unavailable";
    }

    @Override
    public CompletableFuture<Optional<TtsAudio>> synthesize(TtsRequest request) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
