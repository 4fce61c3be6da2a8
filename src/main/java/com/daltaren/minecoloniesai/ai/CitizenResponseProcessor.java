/*
 * Splits a raw reply into text to display and text to speak by detecting a leading *action*
 * marker. process keeps the marker in the display text and drops it from the speech text.
 * extractLeadingAction returns just the action words.
 */
package com.daltaren.minecoloniesai.ai;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CitizenResponseProcessor {
    /**
     * The action may be 1 to 80 characters with no asterisk or newline, so "*waves* Hello there"
     * gives action "waves" and speech "Hello there".
     */
    private static final Pattern LEADING_ACTION = Pattern.compile("^\\s*\\*([^*\\n]{1,80})\\*\\s*");

    private CitizenResponseProcessor() {
    }

    public static CitizenResponseText process(String rawResponse) {
        String displayText = rawResponse == null ? "" : rawResponse;
        if (displayText.isBlank()) {
            // Blank input is returned as given for display, with empty speech.
            return new CitizenResponseText(displayText, "");
        }

        Matcher matcher = LEADING_ACTION.matcher(displayText);
        if (matcher.find() && matcher.start() == 0) {
            String remainder = displayText.substring(matcher.end()).strip();
            return new CitizenResponseText(displayText, remainder);
        }

        return new CitizenResponseText(displayText, displayText.strip());
    }

    public static Optional<String> extractLeadingAction(String rawResponse) {
        if (rawResponse == null || rawResponse.isBlank()) {
            return Optional.empty();
        }

        Matcher matcher = LEADING_ACTION.matcher(rawResponse);
        if (matcher.find() && matcher.start() == 0) {
            return Optional.of(matcher.group(1).strip());
        }
        return Optional.empty();
    }
}
