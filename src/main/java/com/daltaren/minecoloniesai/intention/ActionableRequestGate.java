package com.daltaren.minecoloniesai.intention;

import java.util.Locale;

/**
 * Detects whether a player request contains movement language and is
 * therefore worth interpreting as an actionable instruction.
 */
public final class ActionableRequestGate {

    /** Movement-verb phrases that signal an instruction to go somewhere. */
    private static final String[] MOVEMENT_PHRASES = {
            "go to", "go over to", "go visit", "go check", "go back to",
            "walk to", "walk over to", "walk back to",
            "head to", "head over to", "head on over to", "head back to",
            "come to", "come over to", "come here", "come back to",
            "get to", "get over to", "get back to",
            "move to", "move over to",
            "travel to", "return to",
            "meet me at", "meet him at", "meet her at", "meet them at"
    };

    private ActionableRequestGate() {
    }

    /**
     * Returns {@code true} when {@code message} contains one of the movement
     * phrases (case-insensitively), {@code false} otherwise or when it is
     * {@code null} or blank.
     */
    public static boolean isPotentiallyActionable(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        // Locale.ROOT keeps lowercasing the same whatever the server's default locale is.
        String lower = message.toLowerCase(Locale.ROOT);
        for (String phrase : MOVEMENT_PHRASES) {
            // This is a plain substring test, so a phrase also matches inside other words, e.g.
            // "cargo to" contains "go to". "come here" matches even with no destination.
            if (lower.contains(phrase)) {
                return true;
            }
        }
        return false;
    }
}
