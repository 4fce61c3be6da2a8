package com.daltaren.minecoloniesai.reality;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sim-grounding validation for an LLM-authored line of dialogue.
 *
 * <p>The model can confabulate colony facts, which reads straight through to
 * the player as a citizen who does not know their own town. This check finds
 * definite claims in a line that the speaker's live state does not back.</p>
 *
 * <p>This deliberately does NOT try to parse every possible claim. It flags
 * only a few unambiguous shapes: the speaker claiming ownership of, work at,
 * a visit to or work on a building that does not match their workplace or
 * job, the speaker asserting a sustained activity ("I've been mining all day")
 * with no matching job, and unhedged present-tense claims that a place is busy
 * or working when no authoritative current-activity fact backs them. Hedged or
 * hearsay lines ("I heard the workshop is busy") are left alone for the
 * current-activity family. The check is best-effort keyword matching - false
 * negatives are an accepted cost.</p>
 */
public final class DialogueRealityCheck {

    /** One contradiction between a line and live state. */
    public record Violation(String claimType, String matchedText, String reason) {
    }

    /** The outcome of checking one line: either clean or a list of violations. */
    public record Result(List<Violation> violations) {
        public Result {
            // A null list becomes empty, and the copy keeps the result immutable after
            // construction.
            violations = violations == null ? List.of() : List.copyOf(violations);
        }

        public boolean ok() {
            return violations.isEmpty();
        }
    }

    /** A clean result. */
    public static final Result OK = new Result(List.of());

    /*
     * Groups of building-ish nouns the model may latch onto as its own. A claim
     * naming one of these is only a violation if the speaker does not actually
     * own/work at that kind of building.
     */
    private static final String BUILDINGISH =
            "builder'?s? hut|builder hut|hut|workshop|warehouse|farm|field|mine|quarry|forge|smithy|"
          + "guard tower|barracks|library|hospital|tavern|restaurant|kitchen|stable|sawmill|bakery";

    private static final Pattern MY_BUILDING = Pattern.compile(
            "\\bmy (?:own )?(" + BUILDINGISH + ")\\b", Pattern.CASE_INSENSITIVE);

    private static final Pattern I_WORK_AT = Pattern.compile(
            "\\bi (?:work|am working|'ve been working|have been working) (?:at|in|on) (?:the |my |our )?("
          + BUILDINGISH + ")\\b", Pattern.CASE_INSENSITIVE);

    /** "I just left the farm" / "I left my hut" - only grounded if they work there. */
    private static final Pattern I_LEFT = Pattern.compile(
            "\\bi (?:just )?(?:left|came from|was (?:just )?(?:at|in)|headed (?:back )?from) (?:the |my |our )?("
          + BUILDINGISH + ")\\b", Pattern.CASE_INSENSITIVE);

    /** "I built the warehouse" / "I repaired the farm" - only grounded if it matches their workplace or job. */
    private static final Pattern I_DID_WORK = Pattern.compile(
            "\\bi (?:repaired|fixed|built|finished building|constructed|have been (?:building|repairing))"
          + " (?:the |my |our )?(" + BUILDINGISH + ")\\b", Pattern.CASE_INSENSITIVE);

    /** Sustained-activity claims, keyed to the job that would ground them. */
    private static final Pattern I_BEEN_VERBING = Pattern.compile(
            "\\bi(?:'ve| have)? been (mining|farming|building|smithing|guarding|baking|fishing|logging|chopping|harvesting)"
          + "(?: all day| since| this)?\\b", Pattern.CASE_INSENSITIVE);

    /** A colony location / building place where activity is claimed as present-tense fact. */
    private static final String PLACEISH =
            "builder'?s? hut|builder hut|workshop|warehouse|farm|fields?|mine|quarry|forge|smithy|"
          + "guard tower|watchtower|barracks|library|hospital|tavern|restaurant|kitchen|stable|"
          + "sawmill|bakery|town ?hall";

    /** A claim that a specific place is busy / active. */
    private static final Pattern PLACE_IS_BUSY = Pattern.compile(
            "\\b(?:the |a |our |that )?(" + PLACEISH + ")\\b"
          + "[^.?!]{0,50}?"
          + "\\b(?:is|are|was|were|has been|have been|been|keeps|keeping)\\b"
          + "[^.?!]{0,25}?"
          + "\\b(busy|bustling|buzzing|humming|hopping|hectic|packed|swamped|slammed|active)\\b",
            Pattern.CASE_INSENSITIVE);

    /** A claim that a place currently has work under way there. */
    private static final Pattern PLACE_IS_WORKING = Pattern.compile(
            "\\b(?:the |a |our |that )?(" + PLACEISH + ")\\b"
          + "\\s+(?:is|are|was|were|has been|have been)\\s+"
          + "(mining|farming|building|smithing|forging|guarding|logging|harvesting|baking)\\b",
            Pattern.CASE_INSENSITIVE);

    /** "all that construction activity", "so much mining going on". */
    private static final Pattern SWIRL_OF_ACTIVITY = Pattern.compile(
            "\\b(?:all (?:that|the|this)|lots of|plenty of|so much)\\s+"
          + "(?:\\w+\\s+){0,2}?(mining|farming|construction|building|smithing|forging|guarding|logging|harvesting|baking)"
          + "\\s+(activity|work|going on|happening)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Hedge / sensory / hearsay forms. A line carrying one of these might
     * mention an activity without claiming it as fact.
     */
    private static final Pattern HEDGED = Pattern.compile(
            "\\b(i heard|i hear|i wonder|i think|i guess|i bet|i suppose|maybe|perhaps|probably"
          + "|i'?d imagine|it (?:looks|seems|sounds)|looks like|seems like|sounds like|must be"
          + "|might be|could be|i figure)\\b", Pattern.CASE_INSENSITIVE);

    private DialogueRealityCheck() {
    }

    /**
     * Check one line against the speaker's live reality profile and the memory
     * lines they were actually shown. A building noun or activity that appears in
     * a remembered line is fair game for the first-person claims.
     *
     * @param dialogue            the model's line (may be null/blank - then clean)
     * @param profile             the speaker's authoritative reality (no speaker card - then clean)
     * @param permittedMemoryText every memory line shown to the model
     */
    public static Result check(String dialogue, SpeakerRealityProfile profile, String permittedMemoryText) {
        if (dialogue == null || dialogue.isBlank() || profile == null || profile.self() == null) {
            // No usable speaker card - there is nothing to ground against, so do
            // not flag anything (cannot be sure a claim is wrong).
            return OK;
        }
        // The dialogue and the memory are both lowercased. Captured groups are then lowercase, and
        // the memory contains() checks compare like with like.
        String text = dialogue.toLowerCase(Locale.ROOT);
        String memory = permittedMemoryText == null ? "" : permittedMemoryText.toLowerCase(Locale.ROOT);
        CitizenReality self = profile.self();
        List<Violation> found = new ArrayList<>();

        // 1. "my <building>" - ownership the speaker may not have.
        firstMatch(MY_BUILDING, text).ifPresent(m -> maybeFlag(
                found, self, memory, "first-person ownership", m));

        // 2. "I work at/in the <building>" - a workplace they are not assigned to.
        firstMatch(I_WORK_AT, text).ifPresent(m -> maybeFlag(
                found, self, memory, "first-person workplace", m));

        // 3. "I left/came from the <building>" - visiting a building that is not theirs.
        firstMatch(I_LEFT, text).ifPresent(m -> maybeFlag(
                found, self, memory, "first-person visitation", m));

        // 4. "I [built/repaired/...] the <building>" - a work action on a building
        //    that does not match their workplace or job.
        firstMatch(I_DID_WORK, text).ifPresent(m -> maybeFlag(
                found, self, memory, "first-person work action", m));

        // 5. "I've been mining/farming/..." - a sustained activity to be grounded
        //    in the speaker's own job.
        Matcher verbing = I_BEEN_VERBING.matcher(text);
        // Only the first sustained-activity phrase in the line is checked.
        if (verbing.find()) {
            String verb = verbing.group(1);
            // The memory test is a plain substring check, so any remembered text containing the
            // verb grounds it.
            if (self.isUnemployed() && !memory.contains(verb)) {
                found.add(new Violation("first-person sustained work",
                        verbing.group(), "speaker is Unemployed - no work to have 'been " + verb + "'"));
            } else if (!self.isUnemployed()
                    && !occupationMatchesVerb(self.occupation(), verb)
                    && !memory.contains(verb)) {
                found.add(new Violation("first-person sustained work",
                        verbing.group(), "speaker's occupation '" + self.occupation()
                        + "' does not involve " + verb));
            }
        }

        // 6. Present-tense activity claims about places: only checked for unhedged
        //    lines, and only when no citizen in the profile has authoritative
        //    active work.
        if (!HEDGED.matcher(text).find()
                && !profileHasAuthoritativeActivity(profile)) {
            // These three checks add independently, so one line can report up to three
            // current-activity violations.
            firstFullMatch(PLACE_IS_WORKING, text).ifPresent(m -> found.add(new Violation(
                    "unsupported current activity",
                    m,
                    "a building's capability is not proof that the activity is"
                            + " happening now; no authoritative current-activity"
                            + " fact backs this")));
            // The bounded [^.?!] gaps keep the place and the adjective in one sentence. "the
            // tavern has been packed" matches; "The farm. It is busy" does not.
            firstFullMatch(PLACE_IS_BUSY, text).ifPresent(m -> found.add(new Violation(
                    "unsupported current activity",
                    m,
                    "no authoritative fact establishes that this place is"
                            + " currently busy / active")));
            firstFullMatch(SWIRL_OF_ACTIVITY, text).ifPresent(m -> found.add(new Violation(
                    "unsupported current activity",
                    m,
                    "no authoritative fact establishes this ongoing activity"
                            + " in the colony")));
        }

        // A clean line returns the shared OK instance.
        return found.isEmpty() ? OK : new Result(found);
    }

    /**
     * Flag a building claim unless it is grounded: the speaker owns/works at that
     * kind of building (per the profile) or the notion was carried in a line they
     * were shown (memory). An Unemployed speaker with no workplace cannot ground
     * a personal building claim at all.
     */
    private static void maybeFlag(List<Violation> found, CitizenReality self,
                                  String memory, String claimType, String buildingWord) {
        String word = buildingWord.toLowerCase(Locale.ROOT).strip();
        // This is a substring test, so a remembered "farmer" also credits a "farm" claim.
        if (memory.contains(word)) {
            return; // mentioned in a memory line they were shown - not making it up
        }
        // An Unemployed speaker who still has a workplace falls through and is judged against that
        // workplace.
        if (self.isUnemployed() && !self.hasWorkplace()) {
            found.add(new Violation(claimType, word,
                    "speaker is Unemployed with no workplace; a '" + word + "' claim is not grounded"));
            return;
        }
        // Display name and registry id are joined so either can ground the word, e.g. "Old Mill" +
        // "sawmill" gives "old mill sawmill".
        String workplace = self.workplace()
                .map(w -> (w.displayName() + " " + w.registryId()).toLowerCase(Locale.ROOT))
                .orElse("");
        String occupation = self.occupation().toLowerCase(Locale.ROOT);
        // Ground = the claimed building word appears in their real workplace or
        // occupation, or it is the building their job works (farmer/farm,
        // miner/mine, guard/guard tower, ...).
        if (workplace.contains(word) || occupation.contains(word)
                || buildingMatchesOccupation(occupation, word)) {
            return;
        }
        found.add(new Violation(claimType, word,
                "speaker works as '" + self.occupation() + "'"
                        + (self.workplace().map(w -> " at " + w.displayName()).orElse("")
                        + "; a '" + word + "' claim does not match")));
    }

    /** Whether a building-ish word is the natural workplace for this occupation. */
    private static boolean buildingMatchesOccupation(String occupation, String word) {
        // A blank occupation grounds nothing, not even the hut/workshop allowance.
        if (occupation.isBlank()) {
            return false;
        }
        if (word.contains("hut") || word.contains("workshop")) {
            return true; // any employed citizen may speak of their hut or workshop
        }
        // && binds tighter than ||, so each line pairs one building word with its occupation
        // fragment.
        return (word.contains("farm") || word.contains("field")) && occupation.contains("farm")
                || word.contains("mine") && occupation.contains("min")
                || word.contains("forge") && (occupation.contains("smith") || occupation.contains("black"))
                || word.contains("guard") && occupation.contains("guard")
                || word.contains("library") && (occupation.contains("student") || occupation.contains("pupil"))
                || word.contains("bakery") && occupation.contains("bak");
    }

    /** Whether an occupation is the kind of job that could plausibly do this verb. */
    private static boolean occupationMatchesVerb(String occupation, String verb) {
        String o = occupation.toLowerCase(Locale.ROOT);
        return switch (verb.toLowerCase(Locale.ROOT)) {
            case "mining" -> o.contains("min");
            case "farming", "harvesting" -> o.contains("farm") || o.contains("plant") || o.contains("herb");
            case "building", "repairing" -> o.contains("build");
            case "smithing" -> o.contains("smith") || o.contains("black");
            case "guarding" -> o.contains("guard") || o.contains("knight") || o.contains("archer");
            case "baking" -> o.contains("bak");
            case "fishing" -> o.contains("fish");
            case "logging", "chopping" -> o.contains("lumber") || o.contains("forester");
            default -> false;
        };
    }

    private static Optional<String> firstMatch(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        // Group 1 is the captured building word, not the whole phrase.
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    private static Optional<String> firstFullMatch(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        // The whole matched phrase, trimmed, is reported as the violation text.
        return m.find() ? Optional.of(m.group().strip()) : Optional.empty();
    }

    private static boolean profileHasAuthoritativeActivity(SpeakerRealityProfile profile) {
        // A single citizen in the profile, the speaker or any other, with authoritative active
        // work lifts the place-activity checks for the whole line.
        if (profile.self() != null && profile.self().hasAuthoritativeActiveWork()) {
            return true;
        }
        for (CitizenReality other : profile.others()) {
            if (other != null && other.hasAuthoritativeActiveWork()) {
                return true;
            }
        }
        return false;
    }
}
