package com.daltaren.minecoloniesai.mcai;

/**
 * Pure validation of a requested citizen name. Stateless.
 *
 * <p>Names are trimmed at both edges, at most {@value #MAX_LENGTH} characters, and may not contain
 * control characters or the section sign.
 */
public final class McaiCitizenName {

    /**
     * The result payload also uses this as the wire limit for the new name.
     */
    public static final int MAX_LENGTH = 32;

    private McaiCitizenName() {
    }

    /** Either the sanitized name or a client-facing rejection reason. */
    public record Result(boolean valid, String name, String error) {

        static Result ok(String sanitized) {
            // On success the error is empty. On rejection the name is empty.
            return new Result(true, sanitized, "");
        }

        static Result rejected(String reason) {
            return new Result(false, "", reason);
        }
    }

    /**
     * Validates a requested name. On success the returned {@link Result#name()} is the input with
     * both edges stripped.
     */
    public static Result validate(String requested) {
        // Strip before the remaining checks so "   " is rejected as empty rather than accepted as a
        // three-space name.
        if (requested == null) {
            return Result.rejected("Name cannot be empty.");
        }
        // strip removes Unicode whitespace, not just characters at or below a space.
        String trimmed = requested.strip();
        if (trimmed.isEmpty()) {
            return Result.rejected("Name cannot be empty.");
        }
        // Length is measured after trimming, in UTF-16 code units.
        if (trimmed.length() > MAX_LENGTH) {
            // A name of 33 code units is rejected. A surrogate pair counts as two.
            return Result.rejected("Name must be at most " + MAX_LENGTH + " characters.");
        }
        for (int index = 0; index < trimmed.length(); index++) {
            char character = trimmed.charAt(index);
            // isISOControl covers C0 (tab, newline, NUL...), DEL, and C1 in one check.
            if (Character.isISOControl(character) || character == '§') {
                return Result.rejected("Name contains invalid characters.");
            }
        }
        return Result.ok(trimmed);
    }
}
