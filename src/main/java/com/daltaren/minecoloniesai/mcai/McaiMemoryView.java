/*
 * Holds a bounded copy of a CitizenMemory. of copies each field and stores confidence as its enum
 * constant name. The compact constructor clamps the strings, keeps importance within 0 to 100 and
 * keeps reinforcementCount at 0 or above.
 */
package com.daltaren.minecoloniesai.mcai;

import com.daltaren.minecoloniesai.citizen.CitizenMemory;

import java.util.UUID;

public record McaiMemoryView(UUID id, long gameTime, String category, String subject, String text, int importance,
        String confidence, int reinforcementCount, long lastReinforcedGameTime) {

    public static final int MAX_CATEGORY_LENGTH = 32;
    public static final int MAX_SUBJECT_LENGTH = 96;
    public static final int MAX_TEXT_LENGTH = 512;
    public static final int MAX_CONFIDENCE_LENGTH = 24;

    public McaiMemoryView {
        category = clamp(category, MAX_CATEGORY_LENGTH);
        subject = clamp(subject, MAX_SUBJECT_LENGTH);
        text = clamp(text, MAX_TEXT_LENGTH);
        confidence = clamp(confidence, MAX_CONFIDENCE_LENGTH);
        // For example, importance 150 becomes 100 and -5 becomes 0.
        importance = Math.max(0, Math.min(100, importance));
        reinforcementCount = Math.max(0, reinforcementCount);
    }

    public static McaiMemoryView of(CitizenMemory memory) {
        return new McaiMemoryView(memory.id(), memory.gameTime(), memory.category(), memory.subject(), memory.text(),
                memory.importance(), memory.confidence().name(), memory.reinforcementCount(),
                memory.lastReinforcedGameTime());
    }

    /**
     * Integer division by 24,000 ticks per game day, so a gameTime of 50,000 gives day 2.
     */
    public long day() {
        return gameTime / 24_000L;
    }

    private static String clamp(String raw, int max) {
        String value = raw == null ? "" : raw;
        return value.length() <= max ? value : value.substring(0, max);
    }
}
