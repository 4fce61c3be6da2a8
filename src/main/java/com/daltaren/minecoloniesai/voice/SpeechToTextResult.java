/*
 * Transcribed text, where null becomes an empty string and surrounding whitespace is trimmed.
 */
package com.daltaren.minecoloniesai.voice;

public record SpeechToTextResult(String text) {
    public SpeechToTextResult {
        text = text == null ? "" : text.trim();
    }
}
