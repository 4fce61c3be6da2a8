package com.daltaren.minecoloniesai.ai;

import java.util.Objects;

/**
 * The context tiers the AI model is given, and the truthfulness tier each one carries. The
 * declaration order is the conflict-resolution order: when tiers disagree, the earlier tier
 * outranks the later one.
 *
 * <p>A statement about the current world may only be made as certain when it is grounded in a tier
 * that {@link #groundsCurrentWorldState() grounds current world state}; the AI interpretation tier
 * never does. Character tiers may describe how the citizen is written, but never what Minecraft
 * currently says is true.
 */
public enum GroundTruthTier {

    /**
     * Declaration order is the precedence order, because outranks compares ordinals. Reordering
     * these constants silently changes every conflict result.
     */
    WORLD_SNAPSHOT(
            FactualAuthority.AUTHORITATIVE_WORLD_FACT,
            "world",
            "Authoritative for current Minecraft/MineColonies facts (job, activity, health, hunger/saturation, "
                    + "position, sleep, colony, time, weather). The AI must never contradict a current world fact on "
                    + "the basis of personality or memories."
    ),
    /**
     * This tier is authoritative but does not ground current world state. isAuthoritative() is
     * true here while groundsCurrentWorldState() is false.
     */
    FORCE_VALUES(
            FactualAuthority.AUTHORITATIVE_CHARACTER_FACT,
            "forceValues",
            "Authoritative for explicit character facts supplied by the player/server - how the citizen is intended "
                    + "to be characterised. Outranks personality, memories, relationships and AI interpretation. Does "
                    + "NOT override Minecraft/world facts or system/safety/permission rules."
    ),
    PERSONALITY(
            FactualAuthority.CHARACTER_GUIDANCE,
            "personality",
            "Behavioural tendencies - how the citizen thinks, speaks and reacts. Useful for tone and reaction, not "
                    + "authoritative factual information. Must not override the World Snapshot or Force Values."
    ),
    MEMORIES(
            FactualAuthority.SUBJECTIVE_HISTORY,
            "memories",
            "Historical, subjective information that may be stale, incomplete or incorrect. Should inform "
                    + "responses but never override current authoritative world state; a memory that something "
                    + "happened in the past is not proof of the current state."
    ),
    RELATIONSHIPS(
            FactualAuthority.SOCIAL_CONTEXT,
            "relationships",
            "Persistent social information - how the citizen feels and behaves toward another person. Not an "
                    + "authoritative fact about current Minecraft state."
    ),
    AI_INTERPRETATION(
            FactualAuthority.INTERPRETATION,
            "aiInterpretation",
            "The model's interpretation of the supplied context. Lowest factual authority: it may interpret but "
                    + "cannot create or override authoritative world facts, and its output is not itself persistent truth."
    );

    /** How trustworthy a tier is as a statement about the current Minecraft/MineColonies state. */
    public enum FactualAuthority {
        /** Engine-owned reality. The source for any current-world claim. */
        AUTHORITATIVE_WORLD_FACT(Kind.AUTHORITATIVE_FACT, true),
        /** Player-configured character facts. Overrides every other character source. */
        AUTHORITATIVE_CHARACTER_FACT(Kind.AUTHORITATIVE_FACT, false),
        /** How the citizen is written/intended to behave. Tone and reaction only. */
        CHARACTER_GUIDANCE(Kind.CHARACTER_GUIDANCE, false),
        /** What happened in the past. Stale by design; never outranks the world. */
        SUBJECTIVE_HISTORY(Kind.SUBJECTIVE_CONTEXT, false),
        /** Subjective social knowledge about another person. */
        SOCIAL_CONTEXT(Kind.SUBJECTIVE_CONTEXT, false),
        /** The model's own read of the context. Lowest authority. */
        INTERPRETATION(Kind.AI_INTERPRETATION, false);

        public enum Kind { AUTHORITATIVE_FACT, CHARACTER_GUIDANCE, SUBJECTIVE_CONTEXT, AI_INTERPRETATION }

        private final Kind kind;
        /**
         * This flag is kept apart from kind because AUTHORITATIVE_FACT covers both world and
         * character facts. Only AUTHORITATIVE_WORLD_FACT sets it.
         */
        private final boolean groundsCurrentWorldState;

        FactualAuthority(final Kind kind, final boolean groundsCurrentWorldState) {
            this.kind = kind;
            this.groundsCurrentWorldState = groundsCurrentWorldState;
        }

        public Kind kind() {
            return kind;
        }

        /** True only for engine-owned reality and explicit player/server character facts. */
        public boolean isAuthoritative() {
            // This holds for exactly two constants: AUTHORITATIVE_WORLD_FACT and
            // AUTHORITATIVE_CHARACTER_FACT.
            return kind == Kind.AUTHORITATIVE_FACT;
        }

        /**
         * True only when this tier can ground a statement about CURRENT Minecraft/MineColonies
         * state. The interpretation tier never provides this.
         */
        public boolean groundsCurrentWorldState() {
            return groundsCurrentWorldState;
        }
    }

    private final FactualAuthority factualAuthority;
    private final String contextAccessor;
    private final String rule;

    GroundTruthTier(final FactualAuthority factualAuthority, final String contextAccessor, final String rule) {
        this.factualAuthority = factualAuthority;
        this.contextAccessor = contextAccessor;
        this.rule = rule;
    }

    public FactualAuthority factualAuthority() {
        return factualAuthority;
    }

    /** The context field this tier's block is rendered from. */
    public String contextAccessor() {
        // This is a plain string, so the compiler will not catch a mismatch with the field it
        // names.
        return contextAccessor;
    }

    /** What the model must be told about this tier's authority level. */
    public String rule() {
        return rule;
    }

    public boolean isAuthoritative() {
        return factualAuthority.isAuthoritative();
    }

    public boolean groundsCurrentWorldState() {
        return factualAuthority.groundsCurrentWorldState();
    }

    /** True for the model's own output, which is never a persistent fact. */
    public boolean isModelOutput() {
        // This is an identity check against a single constant. No other tier counts as model
        // output, whatever its authority.
        return this == AI_INTERPRETATION;
    }

    /**
     * True when this tier sits above {@code other} in the authority order. Tiers are declared in
     * precedence order, so conflict resolution is simply "the earlier constant wins".
     */
    public boolean outranks(final GroundTruthTier other) {
        // The comparison is strict, so a tier never outranks itself. For example, WORLD_SNAPSHOT
        // (ordinal 0) outranks MEMORIES (ordinal 3). A null other throws NullPointerException.
        return ordinal() < Objects.requireNonNull(other, "other tier").ordinal();
    }
}
