/*
 * Decides which work facts a citizen may mention. Its own project is included only when its work
 * facts mark that project authoritative. Other citizens' projects are included only when they can
 * be parsed from the citizen's own memories or from gossip lines. permit builds a
 * PermittedWorkKnowledge once: it keeps the newest memory per subject, adds gossip only for names
 * not already known, and caps the result at eight entries. refreshedWith can then compare those
 * entries against live project data and return a new instance that marks each one as confirmed,
 * changed or no longer active.
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFacts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CitizenKnowledgeGate {
    /**
     * This matches the opening that WORK_NOTE expects, so text built with this prefix and the
     * "told me their current project is" phrasing can be parsed back.
     */
    public static final String WORK_NOTE_PREFIX = "Work note: ";
    /**
     * For example, "Work note: Alden told me their current project is the Town Hall." gives name
     * "Alden" and project "the Town Hall". Articles are stripped from names only.
     */
    private static final Pattern WORK_NOTE = Pattern.compile(
            "^Work note:\\s+(.+?)\\s+told me their current project is\\s+(.+?)\\.?$",
            Pattern.CASE_INSENSITIVE);
    /**
     * For example, "Mira's current project is the Bakery (level 2)." gives name "Mira" and project
     * "Bakery (level 2)". The parenthetical is removed later by stripTrailingParenthetical.
     */
    private static final Pattern NAME_PROJECT_IS = Pattern.compile(
            "^(.+?)(?:'s)?\\s+current project is\\s+(?:the\\s+)?(.+?)\\.?$", Pattern.CASE_INSENSITIVE);
    /**
     * For example, "Bram is currently building the Mine." gives name "Bram" and project "Mine".
     */
    private static final Pattern NAME_IS_BUILDING = Pattern.compile(
            "^(.+?)\\s+is\\s+(?:currently\\s+)?(?:building|constructing|working on|assigned to build)\\s+"
                    + "(?:the\\s+)?(.+?)\\.?$", Pattern.CASE_INSENSITIVE);
    /**
     * Entries are kept in insertion order, so memory-derived entries fill the cap before any
     * gossip. With eight or more remembered subjects, no gossip survives.
     */
    private static final int MAX_OTHER_ENTRIES = 8;
    private static final int MAX_PROJECT_CHARS = 80;
    private static final int MAX_NAME_CHARS = 48;

    private CitizenKnowledgeGate() {
    }

    public static PermittedWorkKnowledge permit(CitizenWorkFacts ownFacts, List<CitizenMemory> ownMemories,
            List<String> gossipSnippets) {
        // Null own facts fall back to jobless facts built from empty strings, so the own-work part
        // is still produced.
        CitizenWorkFacts self = ownFacts == null ? CitizenWorkFacts.jobless("", "") : ownFacts;
        // Project, stage and owned-work status are copied only for an authoritative project.
        // Otherwise empty values are passed, and the OwnWork constructor then forces ownership to
        // NONE.
        PermittedWorkKnowledge.OwnWork ownWork = new PermittedWorkKnowledge.OwnWork(
                self.occupation(),
                self.hasAuthoritativeProject() ? self.activeProject() : "",
                self.hasAuthoritativeProject() ? self.projectStage() : "",
                self.hasAuthoritativeProject() ? CitizenWorkFacts.Ownership.OWNED_ACTIVE_WORK_ORDER
                        : CitizenWorkFacts.Ownership.NONE);

        // Replacing the value of an existing key keeps that key's original position, so output
        // order follows the first memory seen for each subject.
        Map<String, PermittedWorkKnowledge.OtherWork> byKey = new LinkedHashMap<>();
        if (ownMemories != null) {
            for (CitizenMemory memory : ownMemories) {
                if (memory == null) {
                    continue;
                }
                String subject = memory.subject() == null ? "" : memory.subject().strip();
                // Only memories whose subject starts with "citizen:" (any case) are considered.
                // The stripped subject, with its case kept, becomes the map key.
                if (!subject.toLowerCase(Locale.ROOT).startsWith("citizen:")) {
                    continue;
                }
                ParsedProject parsed = parse(memory.text());
                if (parsed == null) {
                    continue;
                }
                PermittedWorkKnowledge.OtherWork candidate = new PermittedWorkKnowledge.OtherWork(
                        subject, parsed.name(), parsed.project(), parsed.project(),
                        PermittedWorkKnowledge.ValueStatus.REMEMBERED, memory.gameTime(),
                        PermittedWorkKnowledge.KnowledgeSource.CITIZEN_MEMORY);
                PermittedWorkKnowledge.OtherWork existing = byKey.get(subject);
                // Using >= means a later memory with the same game time replaces the earlier one.
                if (existing == null || memory.gameTime() >= existing.learnedGameTime()) {
                    byKey.put(subject, candidate);
                }
            }
        }
        if (gossipSnippets != null) {
            for (String snippet : gossipSnippets) {
                if (snippet == null || snippet.isBlank()) {
                    continue;
                }
                ParsedProject parsed = parse(snippet);
                if (parsed == null) {
                    continue;
                }
                // A gossip line is skipped if any entry already has that name ignoring case,
                // including an earlier gossip entry, so the first gossip line for a name wins.
                boolean alreadyKnownByName = byKey.values().stream()
                        .anyMatch(other -> other.citizenName().equalsIgnoreCase(parsed.name()));
                if (alreadyKnownByName) {
                    continue;
                }
                // Gossip entries have no citizen key. They get a synthetic map key, an empty
                // citizenKey and learnedGameTime 0.
                String syntheticKey = "gossip:" + parsed.name().toLowerCase(Locale.ROOT);
                byKey.putIfAbsent(syntheticKey, new PermittedWorkKnowledge.OtherWork(
                        "", parsed.name(), parsed.project(), parsed.project(),
                        PermittedWorkKnowledge.ValueStatus.REMEMBERED, 0,
                        PermittedWorkKnowledge.KnowledgeSource.GOSSIP));
            }
        }
        List<PermittedWorkKnowledge.OtherWork> others = new ArrayList<>(byKey.values());
        // The sublist view is copied, so the returned record does not depend on the temporary
        // list.
        return new PermittedWorkKnowledge(ownWork, others.size() > MAX_OTHER_ENTRIES
                ? List.copyOf(others.subList(0, MAX_OTHER_ENTRIES)) : others);
    }

    private record ParsedProject(String name, String project) {
    }

    private static ParsedProject parse(String rawText) {
        if (rawText == null || rawText.isBlank()) {
            return null;
        }
        // Collapsing whitespace keeps captured names and projects single-spaced, so tabs or line
        // breaks in stored text do not leak into the results.
        String text = rawText.replaceAll("\\s+", " ").strip();
        // Order matters: WORK_NOTE must come first, or NAME_PROJECT_IS could capture "Work note:
        // Alden told me their" as the name.
        for (Pattern pattern : new Pattern[]{WORK_NOTE, NAME_PROJECT_IS, NAME_IS_BUILDING}) {
            Matcher matcher = pattern.matcher(text);
            if (!matcher.matches()) {
                continue;
            }
            String name = bound(stripArticles(matcher.group(1)), MAX_NAME_CHARS);
            String project = bound(stripTrailingParenthetical(matcher.group(2)), MAX_PROJECT_CHARS);
            // If a pattern matches but yields a blank part or an over-long name, the loop moves on
            // to the next pattern instead of returning.
            if (!name.isBlank() && !project.isBlank() && !looksLikeSentenceFragment(name)) {
                return new ParsedProject(name, project);
            }
        }
        return null;
    }

    private static String stripArticles(String value) {
        return value == null ? "" : value.replaceFirst("(?i)^(the|a|an)\\s+", "").strip();
    }

    private static String stripTrailingParenthetical(String value) {
        return value == null ? "" : value.replaceFirst("\\s*\\([^)]*\\)\\s*$", "").strip();
    }

    private static boolean looksLikeSentenceFragment(String name) {
        return name.split("\\s+").length > 4;
    }

    private static String bound(String value, int max) {
        String stripped = value == null ? "" : value.strip();
        // The result is stripped again after cutting, so it can end up shorter than max.
        return stripped.length() <= max ? stripped : stripped.substring(0, max).strip();
    }

    public record PermittedWorkKnowledge(
            PermittedWorkKnowledge.OwnWork ownWork,
            List<PermittedWorkKnowledge.OtherWork> knownOtherWork
    ) {
        public PermittedWorkKnowledge {
            // The list is copied, so later changes to the caller's list do not reach this record.
            knownOtherWork = knownOtherWork == null ? List.of() : List.copyOf(knownOtherWork);
        }

        /**
         * permit only ever produces REMEMBERED. The other three values come only from
         * refreshedWith.
         */
        public enum ValueStatus {
            REMEMBERED,
            CONFIRMED_CURRENT,
            UPDATED_CURRENT,
            NO_LONGER_ACTIVE
        }

        public enum KnowledgeSource {
            CITIZEN_MEMORY,
            GOSSIP
        }

        public record OwnWork(
                String occupation,
                String project,
                String projectStage,
                CitizenWorkFacts.Ownership ownership
        ) {
            public OwnWork {
                occupation = occupation == null ? "" : occupation.strip();
                project = project == null ? "" : project.strip();
                projectStage = projectStage == null ? "" : projectStage.strip();
                ownership = ownership == null ? CitizenWorkFacts.Ownership.NONE : ownership;
                // An empty project clears the stage and ownership, so hasProject() false always
                // comes with ownership NONE.
                if (project.isEmpty()) {
                    projectStage = "";
                    ownership = CitizenWorkFacts.Ownership.NONE;
                }
            }

            public boolean hasProject() {
                return !project.isEmpty();
            }
        }

        public record OtherWork(
                String citizenKey,
                String citizenName,
                String rememberedProject,
                String project,
                ValueStatus valueStatus,
                long learnedGameTime,
                KnowledgeSource source
        ) {
            public OtherWork {
                citizenKey = citizenKey == null ? "" : citizenKey.strip();
                citizenName = citizenName == null ? "" : citizenName.strip();
                rememberedProject = rememberedProject == null ? "" : rememberedProject.strip();
                project = project == null ? "" : project.strip();
                valueStatus = valueStatus == null ? ValueStatus.REMEMBERED : valueStatus;
                source = source == null ? KnowledgeSource.CITIZEN_MEMORY : source;
            }
        }

        /**
         * Returns this unchanged when there is no live data or nothing to refresh. Otherwise it
         * builds a new record in the same entry order.
         */
        public PermittedWorkKnowledge refreshedWith(Map<String, Optional<String>> liveProjectByName) {
            if (liveProjectByName == null || liveProjectByName.isEmpty() || knownOtherWork.isEmpty()) {
                return this;
            }
            Map<String, Optional<String>> byLowerName = new LinkedHashMap<>();
            liveProjectByName.forEach((name, project) -> {
                if (name != null) {
                    // Names are stripped and lowercased for lookup, and a null Optional counts as
                    // empty. If two names differ only by case, the later one wins.
                    byLowerName.put(name.strip().toLowerCase(Locale.ROOT), project == null ? Optional.empty() : project);
                }
            });
            List<OtherWork> refreshed = new ArrayList<>(knownOtherWork.size());
            for (OtherWork entry : knownOtherWork) {
                String nameKey = entry.citizenName().toLowerCase(Locale.ROOT);
                // Citizens missing from the live map keep their entry exactly as it was.
                if (!byLowerName.containsKey(nameKey)) {
                    refreshed.add(entry);
                    continue;
                }
                Optional<String> live = byLowerName.get(nameKey);
                // A present name with an empty or blank live project marks the entry
                // NO_LONGER_ACTIVE with an empty project. The remembered project is kept.
                if (live.isEmpty() || live.get().isBlank()) {
                    refreshed.add(new OtherWork(entry.citizenKey(), entry.citizenName(), entry.rememberedProject(), "",
                            ValueStatus.NO_LONGER_ACTIVE, entry.learnedGameTime(), entry.source()));
                    continue;
                }
                String current = live.get().strip();
                // The comparison is always against rememberedProject, so repeated refreshes still
                // measure from what was first learned. For example, remembered "Bakery" and live
                // "bakery" give CONFIRMED_CURRENT, while live "Mine" gives UPDATED_CURRENT.
                ValueStatus status = current.equalsIgnoreCase(entry.rememberedProject())
                        ? ValueStatus.CONFIRMED_CURRENT : ValueStatus.UPDATED_CURRENT;
                refreshed.add(new OtherWork(entry.citizenKey(), entry.citizenName(), entry.rememberedProject(),
                        current, status, entry.learnedGameTime(), entry.source()));
            }
            return new PermittedWorkKnowledge(ownWork, refreshed);
        }
    }
}
