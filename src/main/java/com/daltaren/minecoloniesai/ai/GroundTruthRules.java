/*
 * Answers which kind of context wins when facts disagree, and holds the grounding text placed in
 * prompts. HIERARCHY and mostAuthoritative both treat declaration order of GroundTruthTier as
 * authority order, earliest first, so reordering the enum constants changes every precedence
 * decision. The class keeps no mutable state, so its methods can be called in any order.
 */
package com.daltaren.minecoloniesai.ai;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Describes the precedence contract used when different kinds of context disagree.
 */
public final class GroundTruthRules {
    /**
     * Private so the class stays a static-only holder and is never instantiated.
     */
    private GroundTruthRules() {
    }

    /** Canonical most-authoritative-first hierarchy for model input. */
    public static final List<GroundTruthTier> HIERARCHY = List.of(GroundTruthTier.values());

    /** Grounding rules text for prompts. */
    public static final String SYSTEM_RULES_NOTE =
            "System, safety and permission rules override every Ground Truth tier. "
            + "Grounding settles which facts win when the context disagrees with itself; it never grants a capability the citizen would not otherwise have. "
            + "For conversations, a citizen's occupation does not establish a specific project, building, crop, resource, or task. "
            + "Only supplied current work facts may support those specific claims; if no project is supplied, treat the current project as unknown and speak generally rather than inventing one. "
            + "When a current project is supplied for this citizen, treat it as this citizen's own active work. "
            + "When a project is supplied for a nearby citizen, treat it as that other citizen's work. "
            + "Never transfer project ownership between citizens, and do not ask another citizen about a project that belongs to yourself. "
            + "A nearby citizen's occupation or presence alone does not establish a specific project for them. "
            + "A citizen's name, appearance, or namesake also does not establish fictional lore, abilities, history, possessions, relationships, or activities. "
            + "Never infer such facts from a famous or fictional name; only supplied world or character facts may establish them. "
            + "Unknown information is not permission to fill the gap with a plausible story.";

    /**
     * Each argument is checked on its own, so a null in either position throws
     * NullPointerException naming "a" or "b" before the comparison runs.
     */
    public static boolean outranks(GroundTruthTier a, GroundTruthTier b) {
        return Objects.requireNonNull(a, "a").outranks(Objects.requireNonNull(b, "b"));
    }

    /** Returns the tier that must win when a set of conflicting tiers is supplied. */
    public static Optional<GroundTruthTier> mostAuthoritative(Collection<GroundTruthTier> tiers) {
        Objects.requireNonNull(tiers, "tiers");
        // Null entries are skipped and the lowest ordinal wins, e.g. tiers with ordinals 2 and 0
        // give the ordinal-0 tier; an empty or all-null collection gives an empty Optional, and
        // duplicates do not affect the result.
        return tiers.stream()
                .filter(Objects::nonNull)
                .min(Comparator.comparingInt(Enum::ordinal));
    }

    /** The tier that world facts reported by the snapshot belong to. */
    public static GroundTruthTier worldFactTier() {
        // Callers grounding snapshot facts should use this rather than naming the tier directly.
        return GroundTruthTier.WORLD_SNAPSHOT;
    }
}
