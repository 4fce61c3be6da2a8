/*
 * Contract for buffered speech synthesis, whose future may hold an empty Optional instead of
 * audio.
 */
package com.daltaren.minecoloniesai.voice;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface TtsProvider {
    String providerId();

    CompletableFuture<Optional<TtsAudio>> synthesize(TtsRequest request);
}
