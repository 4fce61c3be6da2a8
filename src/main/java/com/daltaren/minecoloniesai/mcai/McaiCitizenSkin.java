/*
 * Checks a requested skin player name and returns either the stripped name or a message for the
 * user. Null or blank input, a wrong length, or any character outside ASCII letters, digits and
 * underscore each lead to a rejection.
 */
package com.daltaren.minecoloniesai.mcai;

/**
 * Validation for the player name whose skin a citizen may use: 3 to 16
 * characters of letters, digits and underscore.
 */
public final class McaiCitizenSkin {
    public static final int MIN_LENGTH = 3;
    public static final int MAX_LENGTH = 16;

    private McaiCitizenSkin() {
    }

    public record Result(boolean valid, String name, String error) {
        static Result ok(String sanitized) {
            return new Result(true, sanitized, "");
        }

        /**
         * A rejected result carries an empty name, so callers must test valid before using it.
         */
        static Result rejected(String reason) {
            return new Result(false, "", reason);
        }
    }

    public static Result validate(String requested) {
        if (requested == null) {
            return Result.rejected("Enter a Minecraft player name.");
        }
        // Length is measured after strip, so " Steve " becomes "Steve", which has 5 characters and
        // passes.
        String trimmed = requested.strip();
        if (trimmed.isEmpty()) {
            return Result.rejected("Enter a Minecraft player name.");
        }
        if (trimmed.length() < MIN_LENGTH || trimmed.length() > MAX_LENGTH) {
            return Result.rejected("Player name must be " + MIN_LENGTH + " to " + MAX_LENGTH + " characters.");
        }
        for (int index = 0; index < trimmed.length(); index++) {
            char character = trimmed.charAt(index);
            // Only explicit ASCII ranges pass, so a letter such as "é" is rejected even though
            // Character.isLetter would accept it.
            boolean ok = (character >= 'a' && character <= 'z')
                || (character >= 'A' && character <= 'Z')
                || (character >= '0' && character <= '9')
                || character == '_';
            if (!ok) {
                return Result.rejected("Player name may only contain letters, digits and underscore.");
            }
        }
        return Result.ok(trimmed);
    }
}
