/*
 * Ranks what one citizen should attend to next from the unified context. assess reads the world
 * snapshot, the previous decision, colony needs and memories, and fills an insertion-ordered map
 * keyed by focus kind in a fixed priority sequence. Each kind appears at most once, and the first
 * statement stored for it is kept. Helper checks decide whether the last work attempt failed,
 * whether memories repeat a work failure, and whether a remembered name belongs to someone nearby.
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.MemoryText;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshot;
import com.daltaren.minecoloniesai.citizen.snapshot.NearbyCitizen;
import com.daltaren.minecoloniesai.citizen.snapshot.Surroundings;
import com.daltaren.minecoloniesai.colony.ColonyDecisionContext;
import com.daltaren.minecoloniesai.intention.CitizenIntentionType;
import com.daltaren.minecoloniesai.mind.DecisionExperienceMemory;
import com.daltaren.minecoloniesai.mind.DecisionObservation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Short-horizon attention shaping for one speaker.
 * <p>
 * Builds an ordered ladder of focuses: emergencies, threats and urgent vitals come first, then the
 * addressee, nearby citizens, work, colony needs and routine. At most {@link #MAX_FOCUSES} are kept.
 */
final class ShortTermIntent {

    static final int MAX_FOCUSES = 4;
    /**
     * Statements are cut to this many characters after stripping, then stripped again, so the kept
     * text may end up shorter.
     */
    static final int MAX_STATEMENT_CHARS = 160;

    private ShortTermIntent() {
    }

    enum Kind {
        DEFER_TO_EMERGENCY,
        RESPOND_TO_THREAT,
        ADDRESS_URGENT_NEED,
        LET_RECOVERY_RUN,
        RESPOND_TO_ADDRESSEE,
        FOLLOW_UP_WITH_NEARBY_CITIZEN,
        FIND_ANOTHER_WAY_ON_WORK,
        CONTINUE_CURRENT_WORK,
        CONSIDER_COLONY_NEED,
        CONTINUE_ROUTINE,
        AWAIT_MORE_INFORMATION
    }

    record Focus(Kind kind, String statement) {
        Focus {
            statement = statement == null ? "" : statement.strip();
            if (statement.length() > MAX_STATEMENT_CHARS) {
                statement = statement.substring(0, MAX_STATEMENT_CHARS).strip();
            }
        }
    }

    record Result(List<Focus> focuses) {
        Result {
            // A null list becomes empty, and List.copyOf rejects null elements, so the focuses
            // can't change after construction.
            focuses = focuses == null ? List.of() : List.copyOf(focuses);
        }

        static Result empty() {
            return new Result(List.of());
        }

        boolean isEmpty() {
            return focuses.isEmpty();
        }

        Optional<Focus> primary() {
            return focuses.isEmpty() ? Optional.empty() : Optional.of(focuses.get(0));
        }

        List<Focus> secondary() {
            // Everything after the primary focus, returned as a copy; empty when there are zero or
            // one focuses.
            return focuses.size() <= 1 ? List.of() : List.copyOf(focuses.subList(1, focuses.size()));
        }
    }

    static Result assess(CitizenAIContext context) {
        // Without the unified context no ladder is built at all, not even the routine fallback.
        if (context == null || !context.hasUnifiedContext()) {
            return Result.empty();
        }
        CitizenWorldSnapshot world = context.unifiedContext().world();
        DecisionContinuity previous = context.decisionContinuity();
        ColonyDecisionContext colony = context.colonyDecisionContext();
        Surroundings surroundings = world.surroundings();
        List<CitizenMemory> memories = context.unifiedContext().memories();
        // Insertion order is the priority order, so the checks below must stay in this sequence.
        Map<Kind, Focus> ladder = new LinkedHashMap<>();

        // A raid only counts when the snapshot reports that raid information is available.
        if (world.colony().raidInfoAvailable() && world.colony().raided()) {
            put(ladder, Kind.DEFER_TO_EMERGENCY, "let the colony's raid response lead and stay with it");
        }
        if (scanned(surroundings) && !surroundings.threats().isEmpty()) {
            put(ladder, Kind.RESPOND_TO_THREAT, "deal with the hostile threat that is nearby right now");
        }
        String nourishment = world.vitals().nourishment();
        // Only these two exact strings count as urgent; any other value, including null, falls
        // through to the sick or hurt check.
        boolean urgentHunger = "starving".equals(nourishment) || "very hungry".equals(nourishment);
        if (urgentHunger && hasSupportedEatingPath(context)) {
            put(ladder, Kind.ADDRESS_URGENT_NEED, "get food before anything else");
        } else if (urgentHunger) {
            put(ladder, Kind.ADDRESS_URGENT_NEED,
                    "hunger is a real and urgent problem, but there is currently no supported way to resolve it - do not invent a place or plan to get food");
        } else if (world.vitals().sick() || world.vitals().hurt()) {
            put(ladder, Kind.ADDRESS_URGENT_NEED, "see to your condition before returning to normal activity");
        }
        if (world.vitals().mourning() || world.vitals().asleep()) {
            put(ladder, Kind.LET_RECOVERY_RUN, "let the current rest or mourning run its course");
        }
        if (!context.addresseeName().isBlank()) {
            put(ladder, Kind.RESPOND_TO_ADDRESSEE, "respond to " + OllamaCitizenAIProvider.oneLine(context.addresseeName())
                    + ", who is speaking with you");
        }
        // Only memories that name a currently scanned citizen as a whole word produce this focus;
        // the first matching citizen in scan order wins.
        firstNearbyCitizenAMemoryIsAbout(memories, surroundings).ifPresent(name -> put(ladder,
                Kind.FOLLOW_UP_WITH_NEARBY_CITIZEN,
                "you could follow up with " + name + " about something you remember, since they are nearby"));
        // The work focus is skipped entirely once a reinforced memory records a failed work-shaped
        // choice, so a repeated failure stops being pushed.
        if (world.job().hasJob() && !isWorkSetbackRecordedRepeatedly(memories)) {
            // A single recent setback on a work-shaped intention switches the statement to finding
            // another way instead of carrying on.
            if (isRecentWorkSetback(previous)) {
                put(ladder, Kind.FIND_ANOTHER_WAY_ON_WORK,
                        "the last attempt to continue your work did not carry through; look for another valid way to make progress");
            } else {
                put(ladder, Kind.CONTINUE_CURRENT_WORK, "carry on with the work you already have");
            }
        }
        if (colony != null && !colony.isEmpty() && !colony.dominant().isBlank()) {
            put(ladder, Kind.CONSIDER_COLONY_NEED, "the colony's most pressing need is "
                    + OllamaCitizenAIProvider.oneLine(colony.dominant())
                    + "; weigh whether what you do next helps with it");
        }
        // Routine is added when nothing else applied or when the colony need is the only entry, so
        // the colony need never stands alone.
        if (ladder.isEmpty() || onlyContains(ladder, Kind.CONSIDER_COLONY_NEED)) {
            put(ladder, Kind.CONTINUE_ROUTINE, "carry on with your normal routine");
        }
        if (ladder.isEmpty()) {
            put(ladder, Kind.AWAIT_MORE_INFORMATION, "wait for a clearer picture before committing to anything");
        }

        List<Focus> ordered = new ArrayList<>(ladder.values());
        // Example: with six entries, the first four in insertion order are kept, so the
        // lower-priority ones drop out; four or fewer pass through as built.
        return new Result(ordered.size() > MAX_FOCUSES ? List.copyOf(ordered.subList(0, MAX_FOCUSES)) : ordered);
    }

    private static final Set<CitizenIntentionType> WORK_SHAPED_INTENTIONS =
            EnumSet.of(CitizenIntentionType.CONTINUE_WORK, CitizenIntentionType.RETURN_TO_WORK,
                    CitizenIntentionType.GATHER, CitizenIntentionType.FETCH_RESOURCE);

    /**
     * This must stay below WORK_SHAPED_INTENTIONS, because static fields initialise in textual
     * order and the helper reads that set.
     */
    private static final Set<String> WORK_SHAPED_PHRASES = workShapedPhrases();

    private static Set<String> workShapedPhrases() {
        Set<String> phrases = new LinkedHashSet<>();
        for (CitizenIntentionType type : WORK_SHAPED_INTENTIONS) {
            // Phrases are matched against lower-cased memory text, e.g. CONTINUE_WORK becomes
            // "chose to continue work" and FETCH_RESOURCE becomes "chose to fetch resource".
            phrases.add("chose to " + type.name().toLowerCase(Locale.ROOT).replace('_', ' '));
        }
        return Set.copyOf(phrases);
    }

    private static void put(Map<Kind, Focus> ladder, Kind kind, String statement) {
        // putIfAbsent keeps the first statement for a kind, and any later put with the same kind
        // is ignored.
        ladder.putIfAbsent(kind, new Focus(kind, statement));
    }

    private static boolean hasSupportedEatingPath(CitizenAIContext context) {
        return context.speakerRealityProfile().colonyHasEatingBuilding();
    }

    private static boolean scanned(Surroundings surroundings) {
        return surroundings != null && surroundings.scanned();
    }

    private static boolean onlyContains(Map<Kind, Focus> ladder, Kind... allowed) {
        // An empty ladder does not count as containing only the allowed kinds, so callers test for
        // emptiness separately.
        if (ladder.isEmpty()) {
            return false;
        }
        EnumSet<Kind> permitted = EnumSet.noneOf(Kind.class);
        for (Kind kind : allowed) {
            permitted.add(kind);
        }
        return permitted.containsAll(ladder.keySet());
    }

    private static boolean isRecentWorkSetback(DecisionContinuity previous) {
        if (previous == null || previous.isEmpty()) {
            return false;
        }
        return isWorkShapedIntentionName(previous.intention()) && isSetbackOutcomeName(previous.outcome());
    }

    private static boolean isWorkSetbackRecordedRepeatedly(List<CitizenMemory> memories) {
        if (memories == null || memories.isEmpty()) {
            return false;
        }
        for (CitizenMemory memory : memories) {
            // Only memories reinforced at least once count, so a single recorded failure does not
            // suppress the work focus.
            if (memory == null || memory.reinforcementCount() < 1) {
                continue;
            }
            String text = memory.text() == null ? "" : memory.text().toLowerCase(Locale.ROOT);
            boolean mentionsAWorkShapedChoice = false;
            for (String phrase : WORK_SHAPED_PHRASES) {
                if (text.contains(phrase)) {
                    mentionsAWorkShapedChoice = true;
                    break;
                }
            }
            // The memory must both name a work-shaped choice and contain one of these failure
            // wordings.
            if (mentionsAWorkShapedChoice
                    && (text.contains("rejected by validation")
                    || text.contains("was not carried out")
                    || text.contains("no way to carry it out")
                    || text.contains("attempt to carry it out failed"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWorkShapedIntentionName(String intentionName) {
        // An unknown or unparseable intention name maps to false rather than failing.
        return CitizenIntentionType.fromName(intentionName).map(WORK_SHAPED_INTENTIONS::contains).orElse(false);
    }

    private static boolean isSetbackOutcomeName(String outcomeName) {
        if (outcomeName == null || outcomeName.isBlank()) {
            return false;
        }
        try {
            // The name is stripped and upper-cased before the lookup, so lower-case text with
            // surrounding spaces still matches its constant; names that match no constant are not
            // setbacks.
            return DecisionExperienceMemory.isSetback(
                    DecisionObservation.Outcome.valueOf(outcomeName.strip().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException notARecognisedOutcome) {
            return false;
        }
    }

    private static Optional<String> firstNearbyCitizenAMemoryIsAbout(List<CitizenMemory> memories,
            Surroundings surroundings) {
        if (memories == null || memories.isEmpty()
                || !scanned(surroundings) || surroundings.citizens().isEmpty()) {
            return Optional.empty();
        }
        for (NearbyCitizen near : surroundings.citizens()) {
            String name = near == null || near.name() == null ? "" : near.name().strip();
            if (name.isBlank()) {
                continue;
            }
            String needle = name.toLowerCase(Locale.ROOT);
            for (CitizenMemory memory : memories) {
                // Conversation transcripts are skipped, so a name that only came up in dialogue
                // does not count as a memory about that citizen.
                if (memory == null || memory.text() == null || memory.text().isBlank()
                        || MemoryText.isConversationTranscript(memory.text())) {
                    continue;
                }
                if (containsWord(memory.text().toLowerCase(Locale.ROOT), needle)) {
                    return Optional.of(OllamaCitizenAIProvider.oneLine(name));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A hit counts only when no letter or digit sits right before or after it. Example: "ann" in
     * "joanna and ann" first hits at index 2, which is rejected because 'o' precedes it; searching
     * on from 3 finds index 11, bounded by a space and the end of the string, so the result is
     * true.
     */
    private static boolean containsWord(String haystack, String word) {
        if (word.isBlank()) {
            return false;
        }
        int from = 0;
        while (true) {
            int at = haystack.indexOf(word, from);
            if (at < 0) {
                return false;
            }
            boolean leftOk = at == 0 || !Character.isLetterOrDigit(haystack.charAt(at - 1));
            int end = at + word.length();
            boolean rightOk = end == haystack.length() || !Character.isLetterOrDigit(haystack.charAt(end));
            if (leftOk && rightOk) {
                return true;
            }
            // Advancing by one rather than by the word length means overlapping candidates are
            // still checked.
            from = at + 1;
        }
    }
}
