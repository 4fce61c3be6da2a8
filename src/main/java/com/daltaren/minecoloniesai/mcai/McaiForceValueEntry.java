/*
 * Normalizes a force value entry on construction: id is cut to 96 characters and value to 1024,
 * null strings become empty, and strength is clamped, so 2,500,000 becomes 1,000,000.
 */
package com.daltaren.minecoloniesai.mcai;

public record McaiForceValueEntry(String id, String value, int strength) {

    public static final int MAX_WIRE_ID_LENGTH = 96;
    public static final int MAX_WIRE_VALUE_LENGTH = 1024;

    public McaiForceValueEntry {
        id = clamp(id, MAX_WIRE_ID_LENGTH);
        value = clamp(value, MAX_WIRE_VALUE_LENGTH);
        strength = Math.max(-1_000_000, Math.min(1_000_000, strength));
    }

    private static String clamp(String raw, int max) {
        String text = raw == null ? "" : raw;
        return text.length() <= max ? text : text.substring(0, max);
    }
}
