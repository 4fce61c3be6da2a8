/*
 * Asynchronously converts synthesized audio using a citizen's voice profile and returns optional
 * result audio.
 */
package com.daltaren.minecoloniesai.voice;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface RvcProvider {
    String providerId();

    CompletableFuture<Optional<TtsAudio>> convert(RvcRequest request);
}
