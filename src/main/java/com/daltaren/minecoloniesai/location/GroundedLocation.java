package com.daltaren.minecoloniesai.location;

import java.util.Locale;

/**
 * One built colony place: a MineColonies building with its coarse role, display
 * name and position. {@link #token()} is the typed reference for this place.
 */
public record GroundedLocation(Kind kind, String name, int x, int y, int z) {

    /** Coarse role a building plays for the language/context layers. */
    public enum Kind {
        FOOD,
        TAVERN,
        WAREHOUSE,
        TOWN_HALL,
        HOME,
        GUARD,
        HOSPITAL,
        LIBRARY,
        FARM,
        MINE,
        BUILDER_HUT,
        WORK_SITE,
        OTHER
    }

    /**
     * Kind is normalized first because the name fallback below reads it; a null kind becomes
     * OTHER, and a blank name then becomes "other".
     */
    public GroundedLocation {
        kind = kind == null ? Kind.OTHER : kind;
        // Blank names fall back to the kind so a place never carries an empty label.
        name = name == null || name.isBlank() ? kind.name().toLowerCase(Locale.ROOT) : name.strip();
    }

    /** The typed location reference for this place ({@code location:x,y,z}). */
    public String token() {
        // Example: a place at (10, 64, -5) yields "location:10,64,-5".
        return "location:" + x + "," + y + "," + z;
    }

    /** True when this place is a restaurant/cook place. */
    public boolean isFoodPlace() {
        return kind == Kind.FOOD;
    }
}
