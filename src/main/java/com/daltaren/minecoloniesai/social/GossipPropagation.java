package com.daltaren.minecoloniesai.social;

import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.MemoryCategory;
import com.daltaren.minecoloniesai.citizen.MemoryConfidence;
import com.daltaren.minecoloniesai.citizen.MemoryText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pure, framework-free planner for word-of-mouth: given what a speaker knows and what a listener already
 * knows, it works out which beliefs are worth passing along and how they should be framed. ("Ana told me
 * Bob loves fishing - and I believe her.")
 *
 * <p>Structural costs that make gossip degrade instead of amplify:</p>
 * <ul>
 *   <li><b>hop limit</b> - a fact already {@code maxHops} conversations old is not passed on again;</li>
 *   <li><b>confidence downgrade</b> - re-tellings can only stay equal or become weaker
 *       (OBSERVED/STATED to INFERRED, INFERRED to UNCERTAIN);</li>
 *   <li><b>importance decay</b> - each re-telling shrinks importance by a retention factor;</li>
 *   <li><b>retelling marker</b> - the fact text records the chain ("... - heard from Ana") so the LLM can
 *       phrase it as hearsay;</li>
 *   <li><b>per-exchange caps</b> - only the top-N items above an importance floor travel at all.</li>
 * </ul>
 *
 * <p>The speaker's own opinion about the listener and facts the listener already knows are never shared:
 * gossiping the speaker's model of you back to you is creepy and wrong ("you told me you love fishing"
 * when you never did).</p>
 */
public final class GossipPropagation {

    /** A belief is stale after five in-game days without reinforcement and stops being re-shared. */
    public static final long STALE_AFTER_TICKS = 120_000L;

    /**
     * Both the appended and the stripped marker use this text. It is all lowercase because
     * retold() searches a lowercased copy, so a capitalised "Heard From" in stored text is
     * stripped too.
     */
    static final String HEARD_FROM_MARKER = " - heard from ";

    /**
     * Only these categories can travel. EXPERIENCE, the category used for chat gists in
     * SocialConversationMemory, is never re-shared.
     */
    private static final Set<MemoryCategory> GOSSIP_CATEGORIES = Set.of(
            MemoryCategory.OPINION,
            MemoryCategory.PREFERENCE,
            MemoryCategory.DISLIKE,
            MemoryCategory.PERSONAL_FACT,
            MemoryCategory.KNOWLEDGE_ABOUT_PLAYER,
            MemoryCategory.KNOWLEDGE_ABOUT_CITIZEN,
            MemoryCategory.IMPORTANT_EVENT);

    /**
     * Only tokens of four or more characters are checked against this set, so shorter entries
     * never filter anything.
     */
    private static final Set<String> STOP_WORDS = Set.of(
            "the", "and", "that", "this", "with", "have", "has", "had", "for", "from", "they", "them",
            "their", "there", "what", "when", "about", "just", "like", "into", "very", "some", "more",
            "than", "also", "been", "were", "was", "are", "his", "her", "him", "she", "you", "your",
            "player", "dislikes", "hates", "likes", "loves", "enjoys", "prefers");

    /** @param maxHops only beliefs with fewer hops than this may be re-shared */
    /** @param maxFactsPerConversation hard cap per conversation pair direction */
    /** @param minImportance importance floor below which a belief stays private */
    /** @param importanceRetention 0..1 - fraction of importance kept per re-telling (rounded, min 5) */
    public record Config(int maxHops, int maxFactsPerConversation, int minImportance,
                         double importanceRetention) {

        public Config {
            // A hop limit below 1 becomes 1. A cap of 0 makes plan() return nothing. The floor is
            // clamped to 0..100.
            maxHops = Math.max(1, maxHops);
            maxFactsPerConversation = Math.max(0, maxFactsPerConversation);
            minImportance = Math.max(0, Math.min(100, minImportance));
            // Retention at or below 0, or above 1, falls back to the default 0.7.
            importanceRetention = !(importanceRetention <= 0) && !(importanceRetention > 1)
                    ? importanceRetention : 0.7;
        }

        public static Config defaults() {
            // With hop limit 2, originals (hops 0) and first retellings (hops 1) may be passed on,
            // but second-hand-of-second-hand may not.
            return new Config(2, 2, 30, 0.7);
        }
    }

    /** One belief to store as a new impression on the listener. */
    public record Instruction(MemoryCategory category, String subject, String text, int importance,
                              MemoryConfidence confidence, String heardFrom, int hops) {
    }

    private GossipPropagation() {
    }

    /** Plans the re-tellable beliefs of the speaker for one listener. */
    public static List<Instruction> plan(String speakerName,
                                         List<CitizenMemory> speakerMemories,
                                         List<CitizenMemory> listenerMemories,
                                         Set<String> listenerSelfKeys,
                                         long gameTime,
                                         Config config) {
        // Null inputs degrade to defaults or empty collections rather than failing. A null speaker
        // becomes "" here, and retold() then frames that as "another colonist".
        Config cfg = config == null ? Config.defaults() : config;
        if (speakerMemories == null || cfg.maxFactsPerConversation() == 0) {
            return List.of();
        }
        Set<String> selfKeys = listenerSelfKeys == null ? Set.of() : listenerSelfKeys;
        List<CitizenMemory> listenerMems = listenerMemories == null ? List.of() : listenerMemories;
        String speaker = speakerName == null ? "" : speakerName.trim();

        List<CitizenMemory> eligible = new ArrayList<>();
        for (CitizenMemory memory : speakerMemories) {
            if (memory != null && isEligible(memory, selfKeys, gameTime, cfg)
                    && !alreadyKnown(memory, listenerMems)) {
                eligible.add(memory);
            }
        }
        // Sorting has to happen before the cap so the cap keeps the strongest beliefs, not the
        // first ones listed.
        sortCandidates(eligible);

        List<Instruction> plan = new ArrayList<>();
        for (CitizenMemory memory : eligible) {
            if (plan.size() >= cfg.maxFactsPerConversation()) {
                break;
            }
            // Example: importance 60 at 0.7 becomes 42. Importance 6 becomes 4.2, then 4, then the
            // minimum of 5. Under the defaults, 42 becomes 29 on the next hop, which is below the
            // floor of 30, so the chain dies there.
            int importance = Math.max(5, (int) Math.round(memory.importance() * cfg.importanceRetention()));
            // heardFrom holds the trimmed speaker name, which may be empty. hops grows by one per
            // retelling, which feeds the hop limit.
            plan.add(new Instruction(
                    memory.semanticCategory(),
                    memory.subject(),
                    retold(memory.text(), speaker),
                    importance,
                    downgrade(memory.confidence()),
                    speaker,
                    memory.hops() + 1));
        }
        // The returned list is immutable.
        return List.copyOf(plan);
    }

    /**
     * Short snippets of facts a citizen may volunteer to an addressee during day-to-day chatter
     * (e.g. "I prefer fishing"). No confidence downgrade - the speaker merely states what they already
     * believe. Shares the eligibility gate and ranking with gossip planning but without the
     * listener-specific "do I already know this" check.
     */
    public static List<String> shareableFacts(List<CitizenMemory> memories,
                                              Set<String> addresseeSelfKeys,
                                              long gameTime,
                                              Config config,
                                              int limit) {
        // A non-positive limit means nothing is volunteered.
        if (memories == null || limit <= 0) {
            return List.of();
        }
        Config cfg = config == null ? Config.defaults() : config;
        Set<String> selfKeys = addresseeSelfKeys == null ? Set.of() : addresseeSelfKeys;
        List<CitizenMemory> eligible = new ArrayList<>();
        for (CitizenMemory memory : memories) {
            if (memory != null && isEligible(memory, selfKeys, gameTime, cfg)) {
                eligible.add(memory);
            }
        }
        sortCandidates(eligible);
        List<String> snippets = new ArrayList<>();
        for (CitizenMemory memory : eligible) {
            if (snippets.size() >= limit) {
                break;
            }
            // Each snippet is capped at 120 characters. Unlike plan(), no hearsay marker or
            // downgrade is applied.
            snippets.add(MemoryText.snippet(memory.text(), 120));
        }
        return List.copyOf(snippets);
    }

    /**
     * Each re-telling can only stay equal or lose certainty: first-hand sights and statements become
     * second-hand opinions, which become uncertain rumor.
     */
    public static MemoryConfidence downgrade(MemoryConfidence confidence) {
        // A null confidence is treated as STATED, so it comes back as INFERRED.
        return switch (confidence == null ? MemoryConfidence.STATED : confidence) {
            case OBSERVED, STATED -> MemoryConfidence.INFERRED;
            case INFERRED -> MemoryConfidence.UNCERTAIN;
            // plan() never reaches this case because isEligible() already rejects UNCERTAIN.
            case UNCERTAIN -> MemoryConfidence.UNCERTAIN;
        };
    }

    static boolean isEligible(CitizenMemory memory,
                              Set<String> selfKeys,
                              long gameTime,
                              Config cfg) {
        if (memory == null) {
            return false;
        }
        MemoryCategory category = memory.semanticCategory();
        if (!GOSSIP_CATEGORIES.contains(category)) {
            return false;
        }
        // text() must be non-null here, since it is dereferenced directly.
        if (memory.text().isBlank() || MemoryText.isConversationTranscript(memory.text())) {
            return false;
        }
        // Never re-tell rumor too uncertain to trust.
        if (memory.confidence() == MemoryConfidence.UNCERTAIN) {
            return false;
        }
        // A belief with hops equal to the limit is already too old to share.
        if (memory.hops() >= cfg.maxHops()) {
            return false;
        }
        if (memory.importance() < cfg.minImportance()) {
            return false;
        }
        // Freshness counts from the later of creation and last reinforcement, and the comparison
        // is strict. Example: reinforced at 100_000, it is still eligible at 220_000 but not at
        // 220_001.
        long anchor = Math.max(memory.gameTime(), memory.lastReinforcedGameTime());
        if (gameTime - anchor > STALE_AFTER_TICKS) {
            return false;
        }
        // subject() must be non-null, since contains() and startsWith() follow.
        String subject = memory.subject();
        // Never hand back what the listener already knows about themselves.
        if (selfKeys.contains(subject)) {
            return false;
        }
        // Only beliefs about another citizen or a player travel, plus important events.
        boolean aboutAThirdParty = subject.startsWith("citizen:") || subject.startsWith("player:");
        // IMPORTANT_EVENT passes whatever its subject prefix.
        return aboutAThirdParty || category == MemoryCategory.IMPORTANT_EVENT;
    }

    /**
     * The order is highest importance first, then most recently created (not reinforced), then id
     * text. The id step makes ties deterministic across runs.
     */
    private static void sortCandidates(List<CitizenMemory> candidates) {
        candidates.sort(Comparator
                .comparingInt(CitizenMemory::importance).reversed()
                .thenComparing(Comparator.comparingLong(CitizenMemory::gameTime).reversed())
                .thenComparing(m -> m.id().toString()));
    }

    /**
     * The retold text is built FRESH from the canonical original (minus any previous hearsay marker),
     * so hearsay never chains phrases ("heard from heard from ...") and is capped at one hop of framing.
     */
    static String retold(String original, String speakerName) {
        String base = original == null ? "" : original.trim();
        int marker = base.toLowerCase(Locale.ROOT).lastIndexOf(HEARD_FROM_MARKER);
        // A marker at index 0 is left in place, so the base never becomes empty.
        if (marker > 0) {
            base = base.substring(0, marker).trim();
        }
        String who = speakerName == null || speakerName.isBlank() ? "another colonist" : speakerName.trim();
        String text = base + HEARD_FROM_MARKER + who;
        // The hard 220-character cap cuts from the end, so a long fact can lose part or all of the
        // speaker name.
        if (text.length() > 220) {
            text = text.substring(0, 220);
        }
        return text;
    }

    /**
     * Cheap exact-word overlap dedup against the listener's memories in the same category and about the
     * same subject (e.g. two different dislikes are both shareable, a restated one is not).
     */
    private static boolean alreadyKnown(CitizenMemory candidate, List<CitizenMemory> listenerMemories) {
        // A single shared significant word, with the same category and subject, counts as already
        // known. Example: "Bob loves fishing" against "Bob enjoys fishing trips" share "fishing".
        Set<String> candidateWords = significantWords(candidate.text());
        for (CitizenMemory existing : listenerMemories) {
            // existing.subject() must be non-null for equals().
            if (existing == null || existing.semanticCategory() != candidate.semanticCategory()
                    || !existing.subject().equals(candidate.subject())) {
                continue;
            }
            for (String word : significantWords(existing.text())) {
                if (candidateWords.contains(word)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Set<String> significantWords(String text) {
        Set<String> words = new HashSet<>();
        if (text == null) {
            return words;
        }
        // After lowercasing, anything outside a-z and 0-9 splits tokens, so accented letters act
        // as separators.
        String lower = text.toLowerCase(Locale.ROOT);
        // The hearsay marker and the name after it are not part of the fact itself.
        int marker = lower.lastIndexOf(HEARD_FROM_MARKER);
        if (marker > 0) {
            lower = lower.substring(0, marker);
        }
        for (String token : lower.split("[^a-z0-9]+")) {
            if (token.length() >= 4 && !STOP_WORDS.contains(token)) {
                words.add(token);
            }
        }
        return words;
    }
}
