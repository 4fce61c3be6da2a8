/*
 * Non-empty synthesized audio bytes with a format label, where a null format becomes an empty
 * string.
 */
package com.daltaren.minecoloniesai.voice;

import java.util.Arrays;

public record TtsAudio(byte[] data, String format) {
    public TtsAudio {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("audio data is required");
        }
        // The bytes are copied in and again in data(), so the record's contents cannot be changed
        // from outside.
        data = Arrays.copyOf(data, data.length);
        format = format == null ? "" : format;
    }

    @Override
    public byte[] data() {
        return Arrays.copyOf(data, data.length);
    }
}
