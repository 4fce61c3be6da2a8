package com.daltaren.minecoloniesai.citizen;

/**
 * String names of the legacy memory categories. Each maps to a
 * {@link MemoryCategory} through {@link MemoryCategory#fromString(String)}.
 */
public final class MemoryCategories
{
    /**
     * None of these names is a MemoryCategory constant. Each therefore reaches the legacy switch
     * in fromString, so renaming one here needs the matching case changed there.
     */
    public static final String LIFE_EVENT = "LIFE_EVENT";
    public static final String JOB = "JOB";
    public static final String SOCIAL = "SOCIAL";
    public static final String COLONY = "COLONY";
    public static final String HEALTH = "HEALTH";
    public static final String TASK = "TASK";
    public static final String COMMAND = "COMMAND";

    private MemoryCategories()
    {
    }
}
