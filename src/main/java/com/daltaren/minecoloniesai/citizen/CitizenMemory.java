package com.daltaren.minecoloniesai.citizen;

import java.util.UUID;

/**
 * Immutable memory entry. The compact constructor normalizes every field, so the rest of the code
 * never sees null strings, null confidence or negative counts.
 */
public record CitizenMemory(
        UUID id,
        long gameTime,
        String category,
        String text,
        String subject,
        int importance,
        MemoryConfidence confidence,
        int reinforcementCount,
        long lastReinforcedGameTime,
        String heardFrom,
        int hops
) {

    /** Floor that the decayed importance of a perishable memory never drops below. */
    public static final int MIN_EFFECTIVE_IMPORTANCE = 5;

    /**
     * Null text fields become "", importance is clamped to 0..100, negative counts and hops become
     * 0, and a null confidence falls back to STATED. lastReinforcedGameTime is taken as given.
     */
    public CitizenMemory {
        category = category == null ? "" : category;
        text = text == null ? "" : text;
        subject = subject == null ? "" : subject;
        importance = Math.clamp(importance, 0, 100);
        confidence = confidence == null ? MemoryConfidence.STATED : confidence;
        reinforcementCount = Math.max(0, reinforcementCount);
        heardFrom = heardFrom == null ? "" : heardFrom;
        hops = Math.max(0, hops);
    }

    /** Constructor for own-experience memories (no heard-from chain). */
    public CitizenMemory(
            UUID id,
            long gameTime,
            String category,
            String text,
            String subject,
            int importance,
            MemoryConfidence confidence,
            int reinforcementCount,
            long lastReinforcedGameTime
    ) {
        this(id, gameTime, category, text, subject, importance, confidence, reinforcementCount, lastReinforcedGameTime, "", 0);
    }

    /**
     * New memories start unreinforced, with the decay anchor at creation time. OBSERVED confidence
     * keeps them out of decay entirely.
     */
    public static CitizenMemory create(long gameTime, String category, String text) {
        return new CitizenMemory(
                UUID.randomUUID(),
                gameTime,
                category,
                text,
                "",
                MemoryCategory.fromString(category).defaultImportance(),
                MemoryConfidence.OBSERVED,
                0,
                gameTime
        );
    }

    /** Creates an observed memory about the given subject. */
    public static CitizenMemory create(long gameTime, String category, String subject, String text) {
        return new CitizenMemory(
                UUID.randomUUID(),
                gameTime,
                category,
                text,
                subject == null ? "" : subject,
                MemoryCategory.fromString(category).defaultImportance(),
                MemoryConfidence.OBSERVED,
                0,
                gameTime
        );
    }

    /** Creates a memory with explicit category, importance, and confidence. */
    public static CitizenMemory create(
            long gameTime,
            MemoryCategory category,
            String subject,
            String text,
            int importance,
            MemoryConfidence confidence
    ) {
        // Stores the enum name so semanticCategory() can map it back. category must be non-null
        // here.
        return new CitizenMemory(
                UUID.randomUUID(),
                gameTime,
                category.name(),
                text,
                subject,
                importance,
                confidence,
                0,
                gameTime
        );
    }

    /** The typed category this memory maps to. */
    public MemoryCategory semanticCategory() {
        return MemoryCategory.fromString(category);
    }

    /**
     * Recency-weighted importance at {@code nowGameTime}. Only low-importance, low-confidence memories
     * that have never been reinforced decay; high-importance and reinforced memories are retained.
     */
    public int effectiveImportance(long nowGameTime) {
        // A memory decays only if all three hold. One reinforcement is enough to exempt it
        // permanently.
        boolean perishable = importance < 40
                && (confidence == MemoryConfidence.INFERRED || confidence == MemoryConfidence.UNCERTAIN)
                && reinforcementCount == 0;
        if (!perishable) {
            return importance;
        }
        long anchor = Math.max(gameTime, lastReinforcedGameTime);
        // Negative ages count as zero, so a clock earlier than the anchor never raises importance.
        // A day is 24000 ticks.
        double ageDays = Math.max(0L, nowGameTime - anchor) / 24000.0;
        // Three points are lost per elapsed day, rounded down. Example: importance 30 at 60000
        // ticks old is 2.5 days, floor(7.5) = 7, giving 23. At 9 days the result would be 3, so
        // the floor of 5 applies.
        int decayed = importance - (int) Math.floor(ageDays * 3.0);
        return Math.max(MIN_EFFECTIVE_IMPORTANCE, decayed);
    }

    /** Returns a copy reinforced at {@code now}: importance bumped and decay anchor refreshed. */
    public CitizenMemory reinforced(long now) {
        // The +8 bump is capped at 100, so 95 becomes 100. The incremented count also makes the
        // copy non-perishable.
        return new CitizenMemory(
                id,
                gameTime,
                category,
                text,
                subject,
                Math.min(100, importance + 8),
                confidence,
                reinforcementCount + 1,
                now,
                heardFrom,
                hops
        );
    }

    /** Returns a copy with an updated text; a null text keeps the current one. */
    public CitizenMemory withText(String newText) {
        return new CitizenMemory(
                id,
                gameTime,
                category,
                newText == null ? text : newText,
                subject,
                importance,
                confidence,
                reinforcementCount,
                lastReinforcedGameTime,
                heardFrom,
                hops
        );
    }

    /** Returns a copy carrying where this memory was obtained ("who told me") and how far removed. */
    public CitizenMemory withProvenance(String heardFrom, int hops) {
        // The constructor turns a null heardFrom into "" and a negative hops into 0.
        return new CitizenMemory(
                id,
                gameTime,
                category,
                text,
                subject,
                importance,
                confidence,
                reinforcementCount,
                lastReinforcedGameTime,
                heardFrom,
                hops
        );
    }

    /** True when this memory was heard from another citizen (gossip) rather than lived first-hand. */
    public boolean isGossip() {
        // Either signal alone marks gossip: a nonzero hop count or a non-blank source.
        return hops > 0 || !heardFrom.isBlank();
    }
}
