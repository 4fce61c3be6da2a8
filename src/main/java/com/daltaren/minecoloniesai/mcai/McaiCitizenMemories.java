package com.daltaren.minecoloniesai.mcai;

import com.daltaren.minecoloniesai.citizen.MemoryCategory;
import com.daltaren.minecoloniesai.citizen.MemoryConfidence;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Pure, Minecraft-free validation helpers for manually added memories: the
 * closed vocabularies for category/confidence, input caps, and the add-form
 * check.
 */
public final class McaiCitizenMemories {
    /** Maximum manual memory text length accepted by the add form. */
    public static final int MAX_TEXT_LENGTH = 280;

    /** Maximum subject length. */
    public static final int MAX_SUBJECT_LENGTH = 72;

    /** Lowest accepted importance. */
    public static final int IMPORTANCE_MIN = 0;

    /** Highest accepted importance. */
    public static final int IMPORTANCE_MAX = 100;

    /** All memory categories, in declaration order. */
    public static final List<MemoryCategory> CATEGORIES = List.of(MemoryCategory.values());

    /** All confidence levels, in declaration order. */
    public static final List<MemoryConfidence> CONFIDENCES = List.of(MemoryConfidence.values());

    private McaiCitizenMemories() {
    }

    /**
     * The pure validation outcome: either a parsed, normalized memory to submit
     * or a stable, player-facing rejection reason.
     */
    public record AddResult(boolean valid, MemoryCategory category, String subject, String text,
                            int importance, MemoryConfidence confidence, String error) {
        static AddResult ok(MemoryCategory category, String subject, String text, int importance,
                            MemoryConfidence confidence) {
            // Accepted results carry an empty error. Rejected ones carry null category and
            // confidence and empty strings, so callers must check valid first.
            return new AddResult(true, category, subject, text, importance, confidence, "");
        }

        static AddResult rejected(String reason) {
            return new AddResult(false, null, "", "", 0, null, reason);
        }
    }

    /**
     * Validates and normalizes a manual add request. The text and subject are
     * stripped; the text may not contain § or control characters other than line
     * breaks, and the subject uses an exact grammar. Category and confidence must
     * name an enum constant case-insensitively. The error strings are static
     * literals or bounded previews of caller input.
     *
     * @param rawCategory category enum constant name
     * @param rawSubject scoped subject string (blank or self/world/player:uuid/citizen:id)
     * @param rawText manual memory text
     * @param importance importance between {@link #IMPORTANCE_MIN} and {@link #IMPORTANCE_MAX}
     * @param rawConfidence confidence enum constant name
     * @return an accepted normalized request, or a rejection reason
     */
    public static AddResult validateAdd(String rawCategory, String rawSubject, String rawText,
                                        int importance, String rawConfidence) {
        // Null is treated like empty text and gets the empty-text rejection.
        String text = rawText == null ? "" : rawText.strip();
        if (text.isEmpty()) {
            return AddResult.rejected("Memory text cannot be empty.");
        }
        // Length is checked after stripping, so 280 characters with surrounding spaces are still
        // accepted.
        if (text.length() > MAX_TEXT_LENGTH) {
            return AddResult.rejected("Memory text must be at most " + MAX_TEXT_LENGTH + " characters.");
        }
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            // § (the Minecraft formatting prefix) is rejected, and so are tabs and every other ISO
            // control character except \n and \r.
            if (character == '§' || (Character.isISOControl(character) && character != '\n' && character != '\r')) {
                return AddResult.rejected("Memory text contains invalid characters.");
            }
        }
        // The order of checks sets which error is shown: text, then category, subject, importance
        // and confidence.
        MemoryCategory category = parseCategory(rawCategory);
        if (category == null) {
            return AddResult.rejected("Unknown memory category '" + preview(rawCategory) + "'.");
        }
        // The subject is stripped before validation, so " self " is accepted and stored as "self".
        String subject = rawSubject == null ? "" : rawSubject.strip();
        if (!isValidSubject(subject)) {
            return AddResult.rejected("Subject must be blank, 'self', 'world', 'player:<uuid>' or 'citizen:<id>'.");
        }
        if (importance < IMPORTANCE_MIN || importance > IMPORTANCE_MAX) {
            return AddResult.rejected("Importance must be between 0 and 100.");
        }
        MemoryConfidence confidence = parseConfidence(rawConfidence);
        if (confidence == null) {
            return AddResult.rejected("Unknown confidence '" + preview(rawConfidence) + "'.");
        }
        return AddResult.ok(category, subject, text, importance, confidence);
    }

    /** Returns the category for its exact enum name (case-insensitive) or null. */
    public static MemoryCategory parseCategory(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale, so lowercase input
            // matches under, for example, a Turkish locale.
            return MemoryCategory.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException notAnEnumName) {
            return null;
        }
    }

    /** Returns the confidence for its exact enum name (case-insensitive) or null. */
    public static MemoryConfidence parseConfidence(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return MemoryConfidence.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException notAnEnumName) {
            return null;
        }
    }

    /**
     * A subject is one of: blank/null (no anchor), exactly {@code self},
     * {@code world}, {@code player:<UUID>}, or {@code citizen:<numeric id>}.
     */
    public static boolean isValidSubject(String subject) {
        // Null counts as no anchor. validateAdd never passes null, because it maps null to an
        // empty string first.
        if (subject == null) {
            return true;
        }
        // The length cap applies before any prefix parsing, so an overlong string is rejected
        // whatever its form.
        if (subject.length() > MAX_SUBJECT_LENGTH) {
            return false;
        }
        if (subject.isEmpty() || subject.equals("self") || subject.equals("world")) {
            return true;
        }
        if (subject.startsWith("player:")) {
            try {
                // The rest after the prefix must parse as a UUID. A parse failure becomes a false
                // result rather than an exception.
                UUID.fromString(subject.substring("player:".length()));
                return true;
            } catch (IllegalArgumentException notAUuid) {
                return false;
            }
        }
        if (subject.startsWith("citizen:")) {
            String rest = subject.substring("citizen:".length());
            // The id part must be 1 to 10 characters, and each of them must be a digit.
            if (rest.isEmpty() || rest.length() > 10) {
                return false;
            }
            for (int index = 0; index < rest.length(); index++) {
                if (!Character.isDigit(rest.charAt(index))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** A capped copy used in rejection messages so an echoed value stays bounded. */
    private static String preview(String raw) {
        if (raw == null) {
            return "";
        }
        // A 30-character value is echoed as its first 24 characters followed by "...".
        return raw.length() <= 24 ? raw : raw.substring(0, 24) + "...";
    }
}
