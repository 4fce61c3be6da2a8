/*
 * Carries one AI reply: its text plus an optional memory suggestion, with null strings turned into
 * empty ones by the compact constructor.
 */
package com.daltaren.minecoloniesai.ai;

public record CitizenAIResponse(
        String text,
        boolean shouldCreateMemory,
        String suggestedMemory
) {
    public CitizenAIResponse {
        text = text == null ? "" : text;
        suggestedMemory = suggestedMemory == null ? "" : suggestedMemory;
    }

    public static CitizenAIResponse textOnly(String text) {
        return new CitizenAIResponse(text, false, "");
    }
}
