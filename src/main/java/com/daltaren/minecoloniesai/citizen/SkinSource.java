/*
 * Lists where a citizen's skin can come from.
 */
package com.daltaren.minecoloniesai.citizen;

import java.util.Locale;

public enum SkinSource {
    DEFAULT,
    PLAYER_UUID,
    CUSTOM_PNG;

    /**
     * Trims and upper-cases before matching; null, unrecognised text and "DEFAULT" all give
     * DEFAULT.
     */
    public static SkinSource fromJson(String raw) {
        if (raw == null) {
            return DEFAULT;
        }
        return switch (raw.trim().toUpperCase(Locale.ROOT)) {
            case "PLAYER_UUID" -> PLAYER_UUID;
            case "CUSTOM_PNG" -> CUSTOM_PNG;
            default -> DEFAULT;
        };
    }
}
