package com.daltaren.minecoloniesai.citizen;

import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFacts;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Write-boundary check for extracted memories: it inspects only the {@link ExtractedMemory}
 * candidate (content + subject). A self-scoped, first-person claim that this citizen builds or
 * does some work is rejected unless {@code ownFactsAtWriteTime} proves an owned active work order.
 * Third-party, proven-project and non-work memories pass through untouched.
 */
public final class WorkOwnershipMemoryGuard {
    /**
     * Word boundaries stop "my" matching inside "mystery". Every pattern here ignores case except
     * THIRD_PARTY_SUBJECT, which needs a capitalised name.
     */
    private static final Pattern FIRST_PERSON = Pattern.compile(
            "\\b(i|i'm|i am|i've|i have|my|we|we're|we are|our)\\b", Pattern.CASE_INSENSITIVE);
    /** A claim the citizen builds / keeps a construction work order. */
    private static final Pattern BUILD_CLAIM = Pattern.compile(
            "\\b(build|building|built|construct|constructing|construction|work order|project|guard tower|watchtower|barracks|the hut|a hut|the tower|a tower)\\b",
            Pattern.CASE_INSENSITIVE);
    /** A gatherer-activity claim (mining, farming, guarding, ...). */
    private static final Pattern ACTIVITY_CLAIM = Pattern.compile(
            "\\b(been |was |keep |kept )?(mining|farming|harvesting|smithing|forging|guarding|logging|chopping wood|fishing|baking|tending the (?:farm|fields|crops)|working (?:the|at the|in the) (?:mine|farm|forge|fields))\\b",
            Pattern.CASE_INSENSITIVE);
    /** Third-person work-claim shape ("she is building", "Anna was constructing"). */
    private static final Pattern THIRD_PARTY_SUBJECT = Pattern.compile(
            "\\b(he|she|they|[A-Z][a-z]+)\\s+(is|are|was|were)\\s+(building|constructing|working on)\\b");

    private WorkOwnershipMemoryGuard() {}

    /**
     * @param candidate           the extracted memory candidate (content + subject only)
     * @param ownFactsAtWriteTime the citizen's own work facts, or null if none were provided
     *                            (then no project counts as proven)
     * @return the candidate, or empty when it must be rejected before it is stored
     */
    public static Optional<ExtractedMemory> filter(ExtractedMemory candidate,
                                                   CitizenWorkFacts ownFactsAtWriteTime) {
        // A null candidate gives empty, but an invalid one is handed back unchanged; only valid
        // candidates are judged.
        if (candidate == null || !candidate.isValid()) {
            return Optional.ofNullable(candidate);
        }
        // A proven owned active work order makes work claims acceptable.
        if (ownFactsAtWriteTime != null && ownFactsAtWriteTime.hasAuthoritativeProject()) {
            // This is checked before scope, so with a proven project every candidate passes, even
            // one naming different work.
            return Optional.of(candidate);
        }

        // A candidate scoped to another entity is third-party scope; one scoped to self (or an
        // empty subject) is first-person scope.
        String subject = candidate.subject() == null ? "" : candidate.subject().toLowerCase(Locale.ROOT).strip();
        // Only an empty subject, "self" or "me" counts as self-scope, in any case. Any other
        // subject passes without content checks.
        boolean selfScoped = subject.isEmpty() || subject.equals("self") || subject.equals("me");
        if (!selfScoped) {
            return Optional.of(candidate);
        }

        String content = candidate.content();
        // The third-person shape exempts text only when no first-person word appears. "We are
        // building" matches the shape, yet still goes on to the claim check.
        if (THIRD_PARTY_SUBJECT.matcher(content).find() && !FIRST_PERSON.matcher(content).find()) {
            return Optional.of(candidate);
        }
        // Rejection needs both a first-person word and a build or activity term, so "mining is
        // hard" alone passes.
        if (FIRST_PERSON.matcher(content).find()
                && (BUILD_CLAIM.matcher(content).find() || ACTIVITY_CLAIM.matcher(content).find())) {
            return Optional.empty(); // no proven owned active work order
        }
        return Optional.of(candidate);
    }
}
