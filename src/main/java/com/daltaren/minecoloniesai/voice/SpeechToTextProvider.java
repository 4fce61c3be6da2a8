/*
 * Contract for asynchronously turning a speech request into text, where the future may hold an
 * empty result.
 */
package com.daltaren.minecoloniesai.voice;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface SpeechToTextProvider {
    String providerId();

    CompletableFuture<Optional<SpeechToTextResult>> transcribe(SpeechToTextRequest request);
}
