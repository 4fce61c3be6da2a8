/*
 * Holds the full display text and the action-stripped speech text, with nulls turned into empty
 * strings.
 */
package com.daltaren.minecoloniesai.ai;

public record CitizenResponseText(
        String displayText,
        String speechText
) {
    public CitizenResponseText {
        displayText = displayText == null ? "" : displayText;
        speechText = speechText == null ? "" : speechText;
    }
}
