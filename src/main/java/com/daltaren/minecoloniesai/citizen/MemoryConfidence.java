package com.daltaren.minecoloniesai.citizen;

import java.util.Locale;

/**
 * How sure a citizen is of a memory, from first-hand to doubtful. Gossip moves a memory down this
 * scale one step per retelling, and only INFERRED and UNCERTAIN memories can decay.
 */
public enum MemoryConfidence {
    /** The citizen saw or lived it. */
    OBSERVED,
    /** Someone said it outright. */
    STATED,
    /** Worked out from what was said or seen. */
    INFERRED,
    /** A guess or a rumour. */
    UNCERTAIN;

    /**
     * Parses a saved confidence name case-insensitively. Unknown or blank input maps to
     * {@link #STATED}, the same default a memory gets for a null confidence.
     */
    public static MemoryConfidence fromString(final String raw) {
        if (raw == null || raw.isBlank()) {
            return STATED;
        }
        try {
            return MemoryConfidence.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException unknownConfidence) {
            return STATED;
        }
    }
}
