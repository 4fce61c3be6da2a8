package com.daltaren.minecoloniesai.citizen;

/**
 * A durable, identity-bearing value or priority the citizen holds, with a strength describing how
 * deeply it is held.
 *
 * @param id        short reusable handle for the value (e.g. "protect-truth", "loyalty-to-the-colony").
 * @param value     the phrase describing what the value asks.
 * @param strength  0-100 magnitude; higher = a more deeply held, more binding core identity.
 */
public record ForceValue(String id, String value, int strength) {

    /** A middling strength. */
    public static final int DEFAULT_STRENGTH = 50;
    /** Inclusive lower bound of the valid strength range. */
    public static final int MIN_STRENGTH = 0;
    /** Inclusive upper bound of the valid strength range. */
    public static final int MAX_STRENGTH = 100;

    /** Normalizes fields: nulls become "", text is trimmed, and strength is clamped into {@code [0, 100]}. */
    public ForceValue {
        id = id == null ? "" : id.trim();
        value = value == null ? "" : value.trim();
        // Out-of-range strengths are pinned, e.g. -10 becomes 0 and 140 becomes 100.
        strength = Math.clamp(strength, MIN_STRENGTH, MAX_STRENGTH);
    }

    /** A force is only worth keeping when it has both an identifying id and a non-blank value. */
    public boolean isValid() {
        // Strength plays no part here: a zero-strength force with an id and a value is still
        // valid.
        return !id.isBlank() && !value.isBlank();
    }

    /**
     * The label teaching the model how binding this force is, by strength band.
     */
    public String strengthLabel() {
        // Bands are checked from the top down: 81-100 core, 51-80 strong, 21-50 moderate, 0-20
        // weak.
        if (strength >= 81) {
            return "core defining characteristic";
        }
        if (strength >= 51) {
            return "strong characteristic";
        }
        if (strength >= 21) {
            return "moderate characteristic";
        }
        return "weak preference/tendency";
    }
}
