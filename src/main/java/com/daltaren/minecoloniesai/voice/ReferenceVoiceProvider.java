/*
 * Asynchronous access to a backend's reference voices: it lists them as strings and requests a
 * reload, reporting success as a Boolean.
 */
package com.daltaren.minecoloniesai.voice;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface ReferenceVoiceProvider {
    CompletableFuture<List<String>> listReferenceVoices();

    CompletableFuture<Boolean> reloadReferenceVoices();
}
