/*
 * Immutable view of one relationship entry, made of a key, a kind label, a target label and a
 * score, all normalized on construction.
 */
package com.daltaren.minecoloniesai.mcai;

public record McaiRelationshipView(String key, String kind, String targetLabel, int value) {
    public static final int MAX_KEY_LENGTH = 96;
    public static final int MAX_LABEL_LENGTH = 64;
    public static final String KIND_CITIZEN = "citizen";
    public static final String KIND_PLAYER = "player";
    public static final String KIND_UNKNOWN = "unknown";

    public McaiRelationshipView {
        key = clamp(key, MAX_KEY_LENGTH);
        kind = clamp(kind, 16);
        targetLabel = clamp(targetLabel, MAX_LABEL_LENGTH);
        // The score is forced into the range -100 to 100, so 150 becomes 100 and -250 becomes
        // -100; null strings become empty.
        value = Math.max(
                -100,
                Math.min(100, value));
    }

    private static String clamp(String raw, int max) {
        final String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }
}
