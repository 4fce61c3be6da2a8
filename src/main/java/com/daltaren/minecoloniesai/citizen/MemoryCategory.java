package com.daltaren.minecoloniesai.citizen;

import java.util.Locale;

/**
 * The categories a citizen memory can have. {@code OTHER} absorbs any value
 * that does not match a known category.
 */
public enum MemoryCategory
{
    /**
     * Default importance runs from 30 for OTHER up to 80 for IMPORTANT_EVENT.
     */
    PERSONAL_FACT(55),
    PREFERENCE(45),
    DISLIKE(50),
    EXPERIENCE(60),
    IMPORTANT_EVENT(80),
    RELATIONSHIP(70),
    PROMISE(65),
    GOAL(50),
    OPINION(35),
    KNOWLEDGE_ABOUT_PLAYER(40),
    KNOWLEDGE_ABOUT_CITIZEN(35),
    /** Absorbs unknown values so parsing never throws. */
    OTHER(30);

    private final int defaultImportance;

    MemoryCategory(final int defaultImportance)
    {
        this.defaultImportance = defaultImportance;
    }

    /** The default importance assigned to a memory of this category. */
    public int defaultImportance()
    {
        return defaultImportance;
    }

    /**
     * Parses a category name case-insensitively. Legacy category names map to
     * their nearest category; unknown or blank input maps to {@link #OTHER}.
     */
    public static MemoryCategory fromString(final String raw)
    {
        if (raw == null || raw.isBlank())
        {
            return OTHER;
        }
        // Locale.ROOT avoids locale-specific case mapping. For example, " job " becomes "JOB" and
        // then KNOWLEDGE_ABOUT_CITIZEN.
        final String key = raw.trim().toUpperCase(Locale.ROOT);
        try
        {
            // Current constant names match first. A legacy name only reaches the switch when
            // valueOf throws.
            return MemoryCategory.valueOf(key);
        }
        catch (final IllegalArgumentException unknownName)
        {
            // Map the legacy category names to the nearest current category.
            return switch (key)
            {
                case "SOCIAL" -> KNOWLEDGE_ABOUT_PLAYER;
                case "JOB", "COLONY", "TASK" -> KNOWLEDGE_ABOUT_CITIZEN;
                case "LIFE_EVENT", "HEALTH" -> IMPORTANT_EVENT;
                case "COMMAND" -> PERSONAL_FACT;
                default -> OTHER;
            };
        }
    }
}
