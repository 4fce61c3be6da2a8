/*
 * Immutable citizen row keyed by colony and citizen id. The compact constructor strips the display
 * name, replaces null or blank with "Citizen", and cuts it to 64 characters, so "  " becomes
 * "Citizen".
 */
package com.daltaren.minecoloniesai.mcai;

import java.util.UUID;

public record McaiCitizenEntry(int colonyId, int citizenId, String displayName, UUID entityUuid) {

    public static final int MAX_NAME_LENGTH = 64;

    public McaiCitizenEntry {
        displayName = normalizeName(displayName);
    }

    public McaiCitizenEntry(int colonyId, int citizenId, String displayName) {
        this(colonyId, citizenId, displayName, null);
    }

    public String key() {
        return colonyId + ":" + citizenId;
    }

    private static String normalizeName(String displayName) {
        String clean = displayName == null ? "" : displayName.strip();
        if (clean.isEmpty()) {
            clean = "Citizen";
        }
        return clean.length() <= MAX_NAME_LENGTH ? clean : clean.substring(0, MAX_NAME_LENGTH);
    }
}
