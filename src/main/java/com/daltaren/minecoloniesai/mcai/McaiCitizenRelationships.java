package com.daltaren.minecoloniesai.mcai;

import java.util.UUID;

/**
 * Pure rules for editing a citizen's relationships.
 *
 * <p>A relationship key is a string naming either another citizen (a
 * {@code namespace:dimension:colony:citizen} handle) or a player ({@code player:<uuid>}).
 */
public final class McaiCitizenRelationships {
    /** Allowed range of a relationship value. */
    public static final int VALUE_MIN = -100;
    public static final int VALUE_MAX = 100;

    /** Longest acceptable relationship key. */
    public static final int MAX_KEY_LENGTH = 96;

    /** Prefix marking a key that identifies a player rather than a citizen. */
    private static final String PLAYER_PREFIX = "player:";

    public static final String KIND_CITIZEN = "citizen";
    public static final String KIND_PLAYER = "player";
    public static final String KIND_UNKNOWN = "unknown";

    private McaiCitizenRelationships() {}

    /** Outcome of validating a relationship change: the accepted key and value, or the reason for refusal. */
    public record SetResult(boolean valid, String key, int value, String error) {
        static SetResult ok(String key, int value) {
            return new SetResult(true, key, value, "");
        }

        static SetResult rejected(String error) {
            return new SetResult(false, "", 0, error);
        }
    }

    /**
     * Validates a relationship change. Bounds-checks the value, bounds-checks the key,
     * rejects colour codes and other invisible content, and refuses a self-relationship.
     */
    public static SetResult validateSet(String subjectKey, String targetKey, int value) {
        // The value is checked first, so an out-of-range value is reported even when the key is
        // also bad.
        if (value < VALUE_MIN || value > VALUE_MAX) {
            return SetResult.rejected("Relationship value must be between " + VALUE_MIN + " and " + VALUE_MAX + ".");
        }
        // A null target counts as empty. Surrounding whitespace is removed, and the stripped form
        // is what gets checked and returned.
        String key = targetKey == null ? "" : targetKey.strip();
        if (key.isEmpty()) {
            return SetResult.rejected("A relationship target is required.");
        }
        // Length is measured after stripping. 96 matches the key limit the relationships payload
        // uses on the wire.
        if (key.length() > MAX_KEY_LENGTH) {
            return SetResult.rejected("Relationship key is too long.");
        }
        for (int index = 0; index < key.length(); index++) {
            char character = key.charAt(index);
            // Rejects the section sign used for formatting codes, control characters and any inner
            // whitespace.
            if (character == '§' || Character.isISOControl(character) || Character.isWhitespace(character)) {
                return SetResult.rejected("Relationship key contains invalid characters.");
            }
        }
        // An exact match against the stripped key, or a citizen key naming the same citizen (for
        // example with a leading zero). A null or blank subject skips the self check.
        CitizenKey target = parseCitizenKey(key);
        if (subjectKey != null && !subjectKey.isBlank()
                && (key.equals(subjectKey) || (target != null && target.equals(parseCitizenKey(subjectKey))))) {
            return SetResult.rejected("A citizen cannot have a relationship with itself.");
        }
        String kind = kindOf(key);
        if (!KIND_PLAYER.equals(kind) && !KIND_CITIZEN.equals(kind)) {
            return SetResult.rejected("Relationship target must be a citizen or a player.");
        }
        return SetResult.ok(key, value);
    }

    /** Classifies a key as a player, a citizen or unknown. */
    public static String kindOf(String key) {
        // The player form is tried first. A valid "player:<uuid>" key never splits into the four
        // parts a citizen key needs.
        if (parsePlayerUuid(key) != null) {
            return KIND_PLAYER;
        }
        if (parseCitizenKey(key) != null) {
            return KIND_CITIZEN;
        }
        return KIND_UNKNOWN;
    }

    /**
     * The player UUID a {@code player:<uuid>} key refers to, or {@code null} when the key is
     * not a player reference at all. A key that looks like a player reference but carries a
     * malformed UUID returns {@code null} too.
     */
    public static UUID parsePlayerUuid(String key) {
        if (key == null || !key.startsWith(PLAYER_PREFIX)) {
            return null;
        }
        try {
            return UUID.fromString(key.substring(PLAYER_PREFIX.length()));
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }

    /**
     * Parses a {@code namespace:dimension:colony:citizen} key, or returns {@code null} when the
     * key is not a well-formed citizen reference.
     */
    public static CitizenKey parseCitizenKey(String key) {
        if (key == null) {
            return null;
        }
        // Limit -1 keeps trailing empty parts. For example, "minecraft:overworld:3:" splits into 4
        // parts and is then rejected by the empty citizen id, while "minecraft:overworld:3:17"
        // parses.
        String[] parts = key.split(":", -1);
        if (parts.length != 4) {
            return null;
        }
        if (!isResourceToken(parts[0]) || !isResourcePath(parts[1])) {
            return null;
        }
        int colonyId = parseNonNegative(parts[2]);
        int citizenId = parseNonNegative(parts[3]);
        if (colonyId < 0 || citizenId < 0) {
            return null;
        }
        return new CitizenKey(parts[0], parts[1], colonyId, citizenId);
    }

    private static boolean isResourceToken(String token) {
        // Namespace: 1 to 64 chars from lowercase letters, digits, '_', '.' and '-'.
        if (token == null || token.isEmpty() || token.length() > 64) {
            return false;
        }
        for (int index = 0; index < token.length(); index++) {
            char character = token.charAt(index);
            if ((character < 'a' || character > 'z') && (character < '0' || character > '9')
                    && character != '_' && character != '.' && character != '-') {
                return false;
            }
        }
        return true;
    }

    private static boolean isResourcePath(String token) {
        // Path: 1 to 128 chars from the same set as the namespace, plus '/'.
        if (token == null || token.isEmpty() || token.length() > 128) {
            return false;
        }
        for (int index = 0; index < token.length(); index++) {
            char character = token.charAt(index);
            if ((character < 'a' || character > 'z') && (character < '0' || character > '9')
                    && character != '_' && character != '.' && character != '-' && character != '/') {
                return false;
            }
        }
        return true;
    }

    private static int parseNonNegative(String token) {
        // At most 9 digits keeps the value within int range (999999999 < 2147483647). -1 means
        // rejected, and leading zeros are accepted.
        if (token == null || token.isEmpty() || token.length() > 9) {
            return -1;
        }
        for (int index = 0; index < token.length(); index++) {
            if (!Character.isDigit(token.charAt(index))) {
                return -1;
            }
        }
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException overflow) {
            return -1;
        }
    }

    /** A parsed citizen reference. */
    public record CitizenKey(String namespace, String path, int colonyId, int citizenId) {
        /**
         * Rejoins the first two parts, for example "minecraft:overworld".
         */
        public String dimensionId() {
            return namespace + ":" + path;
        }
    }
}
