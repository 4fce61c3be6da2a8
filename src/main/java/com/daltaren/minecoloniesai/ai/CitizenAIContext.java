/*
 * Holds one immutable snapshot of everything an AI provider needs to voice a citizen: speaker,
 * addressee, player, conversation, colony and decision state. The canonical constructor normalizes
 * its inputs: null strings become empty, collections become immutable copies, nested contexts fall
 * back to their empty values, addressee reputation is clamped to -100..100 and gossip is bounded.
 * Two shorter constructors fill the trailing components with empty defaults. The Builder starts
 * from the same empty values, insists on an identity and also caps force values, memories and
 * history, limits the constructor itself does not apply.
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenOperationalContext;
import com.daltaren.minecoloniesai.citizen.ForceValue;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;
import com.daltaren.minecoloniesai.colony.ColonyDecisionContext;
import com.daltaren.minecoloniesai.location.GroundedLocations;
import com.daltaren.minecoloniesai.reality.SpeakerRealityProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Provider-neutral context snapshot handed to the AI providers.
 */
public record CitizenAIContext(
        CitizenIdentity identity,
        String citizenName,
        String colonyName,
        String job,
        List<ForceValue> forceValues,
        Map<PersonalityTrait, Integer> personality,
        List<CitizenMemory> memories,
        String addresseeName,
        int relationshipWithAddressee,
        String addresseeJob,
        String addresseePersonalitySummary,
        String addresseeFamilyRelation,
        String sceneDescription,
        String playerName,
        UUID playerId,
        List<String> conversationHistory,
        String currentMessage,
        String actionResult,
        String emotionalState,
        String personalGoals,
        String relationshipSummary,
        long gameTime,
        UnifiedCitizenContext unifiedContext,
        int reputationOfAddressee,
        String colonyMood,
        List<String> gossipSnippets,
        ColonyDecisionContext colonyDecisionContext,
        CitizenOperationalContext operationalContext,
        DecisionContinuity decisionContinuity,
        GroundedLocations groundedLocations,
        SpeakerRealityProfile speakerRealityProfile
) {
    /**
     * Enforced only by Builder.memories, which keeps the last 32 entries; the canonical
     * constructor accepts any length.
     */
    public static final int MAX_MEMORIES = 32;
    /**
     * Enforced only by Builder.conversationHistory, which keeps the last 10 entries.
     */
    public static final int MAX_HISTORY_ENTRIES = 10;

    /**
     * Upper bound on force values kept by the builder; the strongest values are kept.
     */
    public static final int MAX_FORCE_VALUES = 32;

    /**
     * Bounds on gossip snippets: count, length of each snippet, and total length.
     */
    public static final int MAX_GOSSIP_SNIPPETS = 4;
    /**
     * Longer snippets are cut to their first 160 characters after surrounding whitespace is
     * stripped.
     */
    public static final int MAX_GOSSIP_SNIPPET_CHARS = 160;
    /**
     * Running total over kept snippets; three 160-character snippets exactly fill it, so a fourth
     * non-empty one is dropped.
     */
    public static final int MAX_GOSSIP_SNIPPETS_CHARS = 480;

    /**
     * Identity, playerId and unifiedContext are stored as given and may be null; every other
     * reference component is replaced by an empty value when null.
     */
    public CitizenAIContext {
        citizenName = citizenName == null ? "" : citizenName;
        colonyName = colonyName == null ? "" : colonyName;
        job = job == null ? "" : job;
        addresseeName = addresseeName == null ? "" : addresseeName;
        addresseeJob = addresseeJob == null ? "" : addresseeJob;
        addresseePersonalitySummary = addresseePersonalitySummary == null ? "" : addresseePersonalitySummary;
        addresseeFamilyRelation = addresseeFamilyRelation == null ? "" : addresseeFamilyRelation;
        sceneDescription = sceneDescription == null ? "" : sceneDescription;
        playerName = playerName == null ? "" : playerName;
        currentMessage = currentMessage == null ? "" : currentMessage;
        actionResult = actionResult == null ? "" : actionResult;
        emotionalState = emotionalState == null ? "" : emotionalState;
        personalGoals = personalGoals == null ? "" : personalGoals;
        relationshipSummary = relationshipSummary == null ? "" : relationshipSummary;
        // Map.copyOf and List.copyOf reject null keys, values and elements, so a map or list
        // holding null makes construction throw; the copies also detach the record from later
        // changes to the caller's collections.
        personality = personality == null ? Map.of() : Map.copyOf(personality);
        memories = memories == null ? List.of() : List.copyOf(memories);
        forceValues = forceValues == null ? List.of() : List.copyOf(forceValues);
        conversationHistory = conversationHistory == null ? List.of() : List.copyOf(conversationHistory);
        colonyMood = colonyMood == null ? "" : colonyMood;
        // Clamped, e.g. 150 becomes 100 and -300 becomes -100; relationshipWithAddressee gets no
        // such bound.
        reputationOfAddressee = Math.max(-100, Math.min(100, reputationOfAddressee));
        gossipSnippets = boundGossipSnippets(gossipSnippets);
        colonyDecisionContext = colonyDecisionContext == null ? ColonyDecisionContext.empty() : colonyDecisionContext;
        operationalContext = operationalContext == null ? CitizenOperationalContext.empty() : operationalContext;
        decisionContinuity = decisionContinuity == null ? DecisionContinuity.empty() : decisionContinuity;
        groundedLocations = groundedLocations == null ? GroundedLocations.EMPTY : groundedLocations;
        // The shorter constructors pass null here, which lands on SpeakerRealityProfile.EMPTY.
        speakerRealityProfile = speakerRealityProfile == null ? SpeakerRealityProfile.EMPTY : speakerRealityProfile;
    }

    /** Overload without grounded locations / speaker reality. */
    public CitizenAIContext(
            CitizenIdentity identity,
            String citizenName,
            String colonyName,
            String job,
            List<ForceValue> forceValues,
            Map<PersonalityTrait, Integer> personality,
            List<CitizenMemory> memories,
            String addresseeName,
            int relationshipWithAddressee,
            String addresseeJob,
            String addresseePersonalitySummary,
            String addresseeFamilyRelation,
            String sceneDescription,
            String playerName,
            UUID playerId,
            List<String> conversationHistory,
            String currentMessage,
            String actionResult,
            String emotionalState,
            String personalGoals,
            String relationshipSummary,
            long gameTime,
            UnifiedCitizenContext unifiedContext,
            int reputationOfAddressee,
            String colonyMood,
            List<String> gossipSnippets,
            ColonyDecisionContext colonyDecisionContext,
            CitizenOperationalContext operationalContext,
            DecisionContinuity decisionContinuity
    ) {
        // Delegates with GroundedLocations.EMPTY and a null speaker reality profile, which the
        // canonical constructor turns into its EMPTY value.
        this(identity, citizenName, colonyName, job, forceValues, personality, memories, addresseeName,
                relationshipWithAddressee, addresseeJob, addresseePersonalitySummary, addresseeFamilyRelation,
                sceneDescription, playerName, playerId, conversationHistory, currentMessage, actionResult,
                emotionalState, personalGoals, relationshipSummary, gameTime, unifiedContext,
                reputationOfAddressee, colonyMood, gossipSnippets, colonyDecisionContext, operationalContext,
                decisionContinuity, GroundedLocations.EMPTY, null);
    }

    /** Overload without decision continuity, grounded locations / speaker reality. */
    public CitizenAIContext(
            CitizenIdentity identity,
            String citizenName,
            String colonyName,
            String job,
            List<ForceValue> forceValues,
            Map<PersonalityTrait, Integer> personality,
            List<CitizenMemory> memories,
            String addresseeName,
            int relationshipWithAddressee,
            String addresseeJob,
            String addresseePersonalitySummary,
            String addresseeFamilyRelation,
            String sceneDescription,
            String playerName,
            UUID playerId,
            List<String> conversationHistory,
            String currentMessage,
            String actionResult,
            String emotionalState,
            String personalGoals,
            String relationshipSummary,
            long gameTime,
            UnifiedCitizenContext unifiedContext,
            int reputationOfAddressee,
            String colonyMood,
            List<String> gossipSnippets,
            ColonyDecisionContext colonyDecisionContext,
            CitizenOperationalContext operationalContext
    ) {
        // Also supplies DecisionContinuity.empty(), so all three newer components start empty.
        this(identity, citizenName, colonyName, job, forceValues, personality, memories, addresseeName,
                relationshipWithAddressee, addresseeJob, addresseePersonalitySummary, addresseeFamilyRelation,
                sceneDescription, playerName, playerId, conversationHistory, currentMessage, actionResult,
                emotionalState, personalGoals, relationshipSummary, gameTime, unifiedContext,
                reputationOfAddressee, colonyMood, gossipSnippets, colonyDecisionContext, operationalContext,
                DecisionContinuity.empty(), GroundedLocations.EMPTY, null);
    }

    /**
     * Walks the snippets in order, skipping null or blank ones, stripping and cutting each to 160
     * characters, and stops for good at the fourth kept snippet or at the first one that would
     * push the total past 480. For example, snippets of 200, 50, 200 and 200 characters become
     * 160, 50 and 160 (total 370); the fourth, cut to 160, would make 530, so it and everything
     * after it are dropped.
     */
    private static List<String> boundGossipSnippets(List<String> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        int chars = 0;
        for (String snippet : raw) {
            // The count check runs before the blank check, so only kept snippets use up the four
            // slots.
            if (out.size() >= MAX_GOSSIP_SNIPPETS) break;
            if (snippet == null || snippet.isBlank()) continue;
            String trimmed = snippet.strip();
            if (trimmed.length() > MAX_GOSSIP_SNIPPET_CHARS) {
                trimmed = trimmed.substring(0, MAX_GOSSIP_SNIPPET_CHARS);
            }
            // Break rather than continue: a later, shorter snippet that would still fit is not
            // considered.
            if (chars + trimmed.length() > MAX_GOSSIP_SNIPPETS_CHARS) break;
            out.add(trimmed);
            chars += trimmed.length();
        }
        // Returned immutable; the builder hands over a mutable copy that may contain nulls.
        return List.copyOf(out);
    }

    public long day() {
        // 24,000 ticks make one in-game day; floorDiv rounds negative times down, so 50,000 gives
        // day 2 and -1 gives day -1 rather than 0.
        return Math.floorDiv(gameTime, 24_000L);
    }

    public boolean isCitizenToCitizen() {
        // Contexts from the AI-driven dialogue generator match this: they set an addressee name
        // but no player name.
        return playerName.isBlank() && !addresseeName.isBlank();
    }

    /**
     * Display name of the most recent speaker this context is answering,
     * stored as the addressee name.
     */
    public String latestMessageAuthor() {
        // Same value as addresseeName; Builder.latestMessageAuthor writes the same field.
        return addresseeName;
    }

    /** Counterpart perspective key for the current player conversation. */
    public String playerSubject() {
        // Empty when no player id is set, otherwise player:<uuid>, matching the citizen:<id>
        // subject form used for citizen addressees.
        return playerId == null ? "" : "player:" + playerId;
    }

    public boolean hasUnifiedContext() {
        // unifiedContext is never defaulted, so null is the only way its absence shows.
        return unifiedContext != null;
    }

    /**
     * Throws NullPointerException at once if identity is null, since the Builder constructor
     * requires it.
     */
    public static Builder builder(CitizenIdentity identity) {
        return new Builder(identity);
    }

    /**
     * Each setter replaces one field and returns the builder for chaining; null arguments map to
     * the same empty values the record uses, except playerId, unifiedContext and
     * speakerRealityProfile, which stay null.
     */
    public static final class Builder {
        private final CitizenIdentity identity;
        private String citizenName = "";
        private String colonyName = "";
        private String job = "";
        private List<ForceValue> forceValues = List.of();
        private Map<PersonalityTrait, Integer> personality = Map.of();
        private List<CitizenMemory> memories = List.of();
        private String addresseeName = "";
        private int relationshipWithAddressee = 0;
        private String addresseeJob = "";
        private String addresseePersonalitySummary = "";
        private String addresseeFamilyRelation = "";
        private String sceneDescription = "";
        private String playerName = "";
        private UUID playerId;
        private List<String> conversationHistory = List.of();
        private String currentMessage = "";
        private String actionResult = "";
        private String emotionalState = "";
        private String personalGoals = "";
        private String relationshipSummary = "";
        private long gameTime = 0L;
        private UnifiedCitizenContext unifiedContext;
        private int reputationOfAddressee = 0;
        private String colonyMood = "";
        private List<String> gossipSnippets = List.of();
        private ColonyDecisionContext colonyDecisionContext = ColonyDecisionContext.empty();
        private CitizenOperationalContext operationalContext = CitizenOperationalContext.empty();
        private DecisionContinuity decisionContinuity = DecisionContinuity.empty();
        private GroundedLocations groundedLocations = GroundedLocations.EMPTY;
        /**
         * Left null until set; the canonical constructor turns null into
         * SpeakerRealityProfile.EMPTY.
         */
        private com.daltaren.minecoloniesai.reality.SpeakerRealityProfile speakerRealityProfile;

        public Builder(CitizenIdentity identity) {
            this.identity = Objects.requireNonNull(identity, "citizen identity is required");
        }

        public Builder citizenName(String value) { citizenName = value == null ? "" : value; return this; }
        public Builder colonyName(String value) { colonyName = value == null ? "" : value; return this; }
        public Builder job(String value) { job = value == null ? "" : value; return this; }
        /**
         * Copied at call time, so later edits to the caller's map are not seen; a null key or
         * value throws here.
         */
        public Builder personality(Map<PersonalityTrait, Integer> values) { personality = values == null ? Map.of() : Map.copyOf(values); return this; }
        public Builder forceValues(List<ForceValue> values) {
            List<ForceValue> source = values == null ? List.of() : values;
            List<ForceValue> ordered = new ArrayList<>(source);
            // Strongest first, with equal strengths ordered by id; with 40 values the 8 weakest
            // are dropped. Sorting a copy leaves the caller's list untouched.
            ordered.sort(Comparator.comparingInt(ForceValue::strength).reversed() .thenComparing(ForceValue::id));
            forceValues = List.copyOf(ordered.subList(0, Math.min(MAX_FORCE_VALUES, ordered.size())));
            return this;
        }
        public Builder memories(List<CitizenMemory> values) {
            List<CitizenMemory> source = values == null ? List.of() : values;
            // Keeps the last 32 entries: with 40 memories from is 8 and indices 8 to 39 survive;
            // with 32 or fewer, from is 0 and all are kept.
            int from = Math.max(0, source.size() - MAX_MEMORIES);
            memories = List.copyOf(source.subList(from, source.size()));
            return this;
        }
        public Builder addresseeName(String value) { addresseeName = value == null ? "" : value; return this; }
        /**
         * Alias for {@link #addresseeName(String)}: sets the latest speaker the
         * context replies to.
         */
        public Builder latestMessageAuthor(String value) { return addresseeName(value); }
        /**
         * Stored unbounded, here and in the record.
         */
        public Builder relationshipWithAddressee(int value) { relationshipWithAddressee = value; return this; }
        public Builder addresseeJob(String value) { addresseeJob = value == null ? "" : value; return this; }
        public Builder addresseePersonalitySummary(String value) { addresseePersonalitySummary = value == null ? "" : value; return this; }
        public Builder addresseeFamilyRelation(String value) { addresseeFamilyRelation = value == null ? "" : value; return this; }
        public Builder sceneDescription(String value) { sceneDescription = value == null ? "" : value; return this; }
        public Builder playerName(String value) { playerName = value == null ? "" : value; return this; }
        public Builder playerId(UUID value) { playerId = value; return this; }
        public Builder conversationHistory(List<String> values) {
            List<String> source = values == null ? List.of() : values;
            // Same tail rule with a cap of 10: 15 entries keep entries 5 to 14.
            int from = Math.max(0, source.size() - MAX_HISTORY_ENTRIES);
            conversationHistory = List.copyOf(source.subList(from, source.size()));
            return this;
        }
        public Builder currentMessage(String value) { currentMessage = value == null ? "" : value; return this; }
        public Builder actionResult(String value) { actionResult = value == null ? "" : value; return this; }
        public Builder emotionalState(String value) { emotionalState = value == null ? "" : value; return this; }
        public Builder personalGoals(String value) { personalGoals = value == null ? "" : value; return this; }
        public Builder relationshipSummary(String value) { relationshipSummary = value == null ? "" : value; return this; }
        public Builder gameTime(long value) { gameTime = value; return this; }
        public Builder unifiedContext(UnifiedCitizenContext value) { unifiedContext = value; return this; }
        /**
         * Not clamped here; the canonical constructor bounds it to -100..100 at build time.
         */
        public Builder reputationOfAddressee(int value) { reputationOfAddressee = value; return this; }
        public Builder colonyMood(String value) { colonyMood = value == null ? "" : value; return this; }
        /**
         * Only copied here; the count and length limits are applied by boundGossipSnippets when
         * build runs.
         */
        public Builder gossipSnippets(List<String> values) { gossipSnippets = values == null ? List.of() : new ArrayList<>(values); return this; }
        public Builder colonyDecisionContext(ColonyDecisionContext value) { colonyDecisionContext = value == null ? ColonyDecisionContext.empty() : value; return this; }
        public Builder operationalContext(CitizenOperationalContext value) { operationalContext = value == null ? CitizenOperationalContext.empty() : value; return this; }
        public Builder decisionContinuity(DecisionContinuity value) { decisionContinuity = value == null ? DecisionContinuity.empty() : value; return this; }
        public Builder groundedLocations(GroundedLocations value) { groundedLocations = value == null ? GroundedLocations.EMPTY : value; return this; }
        public Builder speakerRealityProfile(com.daltaren.minecoloniesai.reality.SpeakerRealityProfile value) { speakerRealityProfile = value; return this; }

        /**
         * Every value passes once more through the canonical constructor, which applies the null
         * defaults, reputation clamp and gossip bounds.
         */
        public CitizenAIContext build() {
            return new CitizenAIContext(identity, citizenName, colonyName, job, forceValues, personality, memories,
                    addresseeName, relationshipWithAddressee, addresseeJob, addresseePersonalitySummary,
                    addresseeFamilyRelation, sceneDescription, playerName, playerId, conversationHistory,
                    currentMessage, actionResult, emotionalState, personalGoals, relationshipSummary, gameTime,
                    unifiedContext, reputationOfAddressee, colonyMood, gossipSnippets, colonyDecisionContext,
                    operationalContext, decisionContinuity, groundedLocations, speakerRealityProfile);
        }
    }
}
