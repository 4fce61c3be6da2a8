/*
 * Holds one player's naming choice: a custom name or their current username, plus whether
 * first-login setup is done. The factories cover the three states, and `displayName` chooses which
 * name to show.
 */
package com.daltaren.minecoloniesai.player;

import java.util.Objects;
import java.util.UUID;

public record PlayerNamePreference(
        UUID playerId,
        String preferredName,
        boolean useUsername,
        boolean setupCompleted
) {
    public PlayerNamePreference {
        Objects.requireNonNull(playerId, "playerId is required");
        // A null name becomes "", so later checks can call `isBlank` without a null test.
        preferredName = preferredName == null ? "" : preferredName;
    }

    public static PlayerNamePreference unset(final UUID playerId) {
        return new PlayerNamePreference(playerId, "", true, false);
    }

    public static PlayerNamePreference custom(final UUID playerId, final String preferredName) {
        return new PlayerNamePreference(playerId, preferredName, false, true);
    }

    public static PlayerNamePreference usingUsername(final UUID playerId) {
        return new PlayerNamePreference(playerId, "", true, true);
    }

    public boolean needsFirstLoginPrompt() {
        return !setupCompleted;
    }

    public String displayName(final String currentUsername) {
        // The custom name wins only when username mode is off and the name has text; for example,
        // `custom(id, "  ")` still shows the username, and a null username gives "".
        if (!useUsername && !preferredName.isBlank()) {
            return preferredName;
        }
        return currentUsername == null ? "" : currentUsername;
    }
}
