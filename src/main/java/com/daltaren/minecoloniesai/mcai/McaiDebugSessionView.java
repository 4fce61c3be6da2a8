package com.daltaren.minecoloniesai.mcai;

/**
 * One active conversation session as the debug dashboard shows it. Built server side from
 * the live {@link com.daltaren.minecoloniesai.social.SocialConversationSession}; every string
 * field is clamped to a fixed length and the counters are never negative.
 *
 * <p>Plain record, no NeoForge imports.</p>
 *
 * @param citizenA      first participant's name
 * @param citizenB      second participant's name
 * @param phase         the session phase name
 * @param turnStage     the session turn stage name
 * @param currentSpeaker name of whoever speaks this turn, or empty when nobody does
 * @param turnsSpoken   the session's spoken turn count
 * @param ageSeconds    how long the session has run, in seconds
 */
public record McaiDebugSessionView(
        String citizenA,
        String citizenB,
        String phase,
        String turnStage,
        String currentSpeaker,
        int turnsSpoken,
        int ageSeconds) {

    /** Per-name bound. */
    public static final int MAX_NAME_LENGTH = 48;
    /** Per-tag bound: phase and stage names are short identifiers. */
    public static final int MAX_TAG_LENGTH = 24;

    /**
     * Null strings become empty, names are cut to 48 characters and tags to 24, and negative
     * counters become 0. For example, a 60-character name keeps its first 48 characters.
     */
    public McaiDebugSessionView {
        citizenA = clamp(citizenA, MAX_NAME_LENGTH);
        citizenB = clamp(citizenB, MAX_NAME_LENGTH);
        phase = clamp(phase, MAX_TAG_LENGTH);
        turnStage = clamp(turnStage, MAX_TAG_LENGTH);
        currentSpeaker = clamp(currentSpeaker, MAX_NAME_LENGTH);
        turnsSpoken = Math.max(0, turnsSpoken);
        ageSeconds = Math.max(0, ageSeconds);
    }

    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }
}
