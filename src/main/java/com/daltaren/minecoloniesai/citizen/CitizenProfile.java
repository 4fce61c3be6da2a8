package com.daltaren.minecoloniesai.citizen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Mutable in-memory profile. Changes are reported through the {@code onChange} callback.
 */
public final class CitizenProfile {
    /**
     * Defaults for contextWindow(): at most 32 memories whose summed cost fits in 1,200
     * characters.
     */
    private static final int DEFAULT_CONTEXT_MEMORY_LIMIT = 32;
    private static final int DEFAULT_CONTEXT_CHAR_BUDGET = 1_200;
    /**
     * Upper bound on lastPlayerInteractionTimes; adding a 65th player drops the least recently
     * accessed one.
     */
    private static final int MAX_TRACKED_PLAYER_INTERACTIONS = 64;

    private final CitizenIdentity identity;
    private String lastKnownName;
    private String colonyName = "";
    private boolean joinAnnounced;
    private boolean wasChild;
    private String lastKnownJob = "";
    /**
     * Starts at -1 so the first real ratio (0 or more) always differs by more than the 0.001
     * change threshold and is stored.
     */
    private float lastHealthRatio = -1.0F;
    private long lastInjuryGameTime = Long.MIN_VALUE;
    private SkinSource skinSource = SkinSource.DEFAULT;
    private CustomCitizenSkin customSkin;
    private EmotionalState emotion = EmotionalState.calm();
    /**
     * Keyed by type, so a citizen holds at most one goal of each GoalType.
     */
    private final EnumMap<GoalType, CitizenGoal> goals = new EnumMap<>(GoalType.class);
    private final EnumMap<PersonalityTrait, Integer> traits;
    private final List<CitizenMemory> memories;
    /**
     * Insertion-ordered, so forceValues() lists entries in the order they were first stored.
     */
    private final Map<String, ForceValue> forceValues;
    private final java.util.Map<String, CitizenRelationship> relationships;
    private final Map<String, Long> lastPlayerInteractionTimes;
    private final ConversationHistory conversationHistory = new ConversationHistory();
    private final Runnable onChange;

    /**
     * Token overlap above which two facts about the same subject are regarded as the same fact
     * restated rather than a new one.
     */
    private static final double DEDUP_OVERLAP = 0.5;

    /** Function words and fact-frame words excluded before comparing two memories for overlap. */
    private static final java.util.Set<String> DEDUP_FRAME_WORDS = java.util.Set.of(
        "player", "citizen", "npc", "self", "own", "have", "has", "had", "nam", "name",
        "want", "wish", "hope", "goal", "plan", "think", "thought", "feel", "felt", "seem",
        "dislik", "enjoy", "hate", "love", "adore", "prefer", "fear", "afraid",
        "say", "said", "tell", "told", "mention", "chat", "talk"
    );

    public CitizenProfile(CitizenIdentity identity, String lastKnownName, Runnable onChange) {
        this.identity = identity;
        this.lastKnownName = lastKnownName;
        this.traits = new EnumMap<>(PersonalityTrait.class);
        this.memories = new ArrayList<>();
        this.forceValues = new LinkedHashMap<>();
        this.relationships = new HashMap<>();
        // In access order, getOrDefault and put both count as use, so reading a player's time
        // through lastPlayerInteractionTime also protects that entry from eviction.
        this.lastPlayerInteractionTimes = new LinkedHashMap<>(16, 0.75F, true) { // LRU: eviction needs access order
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                return size() > MAX_TRACKED_PLAYER_INTERACTIONS;
            }
        };
        this.onChange = onChange;
        for (PersonalityTrait trait : PersonalityTrait.values()) {
            // Deterministic seed from the identity string: floorMod(…, 101) gives 0..100, minus 50
            // gives -50..50. For example, a sum of 205 gives 205 mod 101 = 3, so the trait starts
            // at -47. floorMod keeps the result in range even when the int sum overflows or is
            // negative.
            int seed = Math.floorMod(identity.serialized().hashCode() + trait.ordinal() * 37, 101);
            traits.put(trait, seed - 50);
        }
    }

    public String lastKnownName() {
        return lastKnownName;
    }

    public CitizenIdentity identity() {
        return identity;
    }

    public String colonyName() {
        return colonyName;
    }

    public void updateColonyName(String colonyName) {
        // A null name is ignored. This setter never runs onChange, so a colony rename alone does
        // not mark the profile dirty.
        if (colonyName != null && !this.colonyName.equals(colonyName)) {
            this.colonyName = colonyName;
        }
    }

    /** Appends a speaker-less turn to the unified conversation log. */
    public void recordConversationTurn(String text) {
        conversationHistory.add(text);
    }

    /** Appends a turn to the given correspondent's log. */
    public void recordConversationTurn(String subject, String text) {
        conversationHistory.add(subject, text);
    }

    /** Entries of the unified conversation log. */
    public java.util.List<String> conversationHistory() {
        return conversationHistory.entries();
    }

    /** Entries of one correspondent's log. */
    public java.util.List<String> conversationHistory(String subject) {
        return conversationHistory.entries(subject);
    }

    /**
     * Returns whether the name changed. It does not run onChange, so the caller decides whether a
     * rename is persisted.
     */
    public boolean updateName(String newName) {
        if (lastKnownName.equals(newName)) {
            return false;
        }

        lastKnownName = newName;
        return true;
    }

    public Map<PersonalityTrait, Integer> traits() {
        return java.util.Map.copyOf(traits);
    }

    public void setTrait(PersonalityTrait trait, int value) {
        // Values are clamped to -100..100. onChange runs even when the stored value is unchanged.
        traits.put(trait, Math.clamp(value, -100, 100));
        onChange.run();
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Force — personal values this citizen sets for themselves, keyed by id.
    // ──────────────────────────────────────────────────────────────────────────────

    public java.util.List<ForceValue> forceValues() {
        return java.util.List.copyOf(forceValues.values());
    }

    public int forceValueCount() {
        return forceValues.size();
    }

    /**
     * Load path: there is no validation and no dirty mark. A later entry with the same id replaces
     * the earlier one.
     */
    void loadForceValue(ForceValue fv) {
        forceValues.put(fv.id(), fv);
    }

    /** Replaces the stored set with the valid entries of the given list. */
    public void replaceForceValues(java.util.List<ForceValue> values) {
        // A null list leaves the set empty. Null or invalid entries are dropped, and duplicate ids
        // keep the last value in the first position. onChange always runs.
        forceValues.clear();
        if (values != null) {
            for (ForceValue fv : values) {
                if (fv != null && fv.isValid()) {
                    forceValues.put(fv.id(), fv);
                }
            }
        }
        onChange.run();
    }

    public SkinSource skinSource() {
        return skinSource;
    }

    public Optional<CustomCitizenSkin> customSkin() {
        return Optional.ofNullable(customSkin);
    }

    public void setCustomSkin(CustomCitizenSkin customSkin) {
        if (customSkin == null) {
            throw new IllegalArgumentException("custom skin metadata must not be null");
        }
        this.skinSource = SkinSource.CUSTOM_PNG;
        this.customSkin = customSkin;
        onChange.run();
    }

    public void clearCustomSkin() {
        // Only dirties when there was something to clear, so repeated calls are free.
        if (skinSource == SkinSource.CUSTOM_PNG || customSkin != null) {
            skinSource = SkinSource.DEFAULT;
            customSkin = null;
            onChange.run();
        }
    }

    /** Raw stored emotion. Live readers use {@link #emotionalStateAt}, which applies decay. */
    EmotionalState emotion() {
        return emotion;
    }

    /**
     * The emotional state decayed to {@code gameTime}.
     */
    public EmotionalState emotionalStateAt(long gameTime, EmotionDecay decay) {
        // Read-only: the decayed state is returned but not stored.
        return emotion.decayed(gameTime, decay,
            EmotionResponseModifiers.forPersonality(traits()));
    }

    /**
     * Folds one emotion event into the citizen's mood, bounded by the event-delta cap.
     */
    public void applyEmotionEvent(EmotionEvent event,
                                  long gameTime, EmotionDecay decay, int maxEventDelta) {
        if (event == null) {
            return;
        }
        var modifiers = EmotionResponseModifiers.forPersonality(traits());
        // Decays to the current time before adding the event, so the event lands on the present
        // mood rather than on the last stored one.
        var updated = emotion.decayed(gameTime, decay, modifiers)
            .withEvent(event, modifiers, maxEventDelta, gameTime);
        if (!updated.equals(emotion)) {
            emotion = updated;
            onChange.run();
        }
    }

    /**
     * Stores the decayed mood when its prompt rendering changed. No-op (and no dirty mark) when
     * nothing would render differently.
     */
    public void settleEmotion(long gameTime, EmotionDecay decay) {
        var decayed = emotion.decayed(gameTime, decay,
            EmotionResponseModifiers.forPersonality(traits()));
        // Decay that does not change the prompt text is not stored, so slow drift does not mark
        // the profile dirty on every call.
        if (!decayed.equals(emotion) && !decayed.renderForPrompt().equals(emotion.renderForPrompt())) {
            emotion = decayed;
            onChange.run();
        }
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Goals — structured desires, at most one per type.
    // ──────────────────────────────────────────────────────────────────────────────

    public java.util.Collection<CitizenGoal> goals() {
        return java.util.List.copyOf(goals.values());
    }

    public java.util.Optional<CitizenGoal> goal(GoalType type) {
        return java.util.Optional.ofNullable(type == null ? null : goals.get(type));
    }

    /** Stores the goal for its type, replacing any previous goal of that type. */
    public void applyGoalUpdate(CitizenGoal newGoal) {
        if (newGoal == null) {
            return;
        }
        CitizenGoal old = goals.get(newGoal.type());
        if (newGoal.equals(old)) {
            return;
        }
        // The new goal is always kept in memory. Only the dirty mark depends on the persistence
        // signature.
        goals.put(newGoal.type(), newGoal);
        // Only dirty the profile when a persisted field changed.
        if (old == null || old.persistenceSignatureDiffers(newGoal)) {
            onChange.run();
        }
    }

    /** Removes the goal of the given type; returns whether one existed. */
    public boolean removeGoal(GoalType type) {
        if (type != null && goals.remove(type) != null) {
            onChange.run();
            return true;
        }
        return false;
    }

    public boolean isJoinAnnounced() {
        return joinAnnounced;
    }

    public void markJoinAnnounced() {
        if (!joinAnnounced) {
            joinAnnounced = true;
            onChange.run();
        }
    }

    /** Last observed child state. */
    public boolean wasChild() {
        return wasChild;
    }

    public void setWasChild(boolean wasChild) {
        if (this.wasChild != wasChild) {
            this.wasChild = wasChild;
            onChange.run();
        }
    }

    /** Last observed job. */
    public String lastKnownJob() {
        return lastKnownJob;
    }

    public void setLastKnownJob(String lastKnownJob) {
        String normalized = lastKnownJob == null ? "" : lastKnownJob;
        if (!this.lastKnownJob.equals(normalized)) {
            this.lastKnownJob = normalized;
            onChange.run();
        }
    }

    /** Last observed health ratio, or negative when unobserved. */
    public float lastHealthRatio() {
        return lastHealthRatio;
    }

    public void setLastHealthRatio(float lastHealthRatio) {
        // Changes of 0.001 or less are ignored. For example, 0.5 to 0.5005 keeps 0.5 and does not
        // dirty.
        if (Math.abs(this.lastHealthRatio - lastHealthRatio) > 0.001F) {
            this.lastHealthRatio = lastHealthRatio;
            onChange.run();
        }
    }

    /** Game time of the last injury observation (MIN_VALUE = never recorded). */
    public long lastInjuryGameTime() {
        return lastInjuryGameTime;
    }

    public void setLastInjuryGameTime(long lastInjuryGameTime) {
        if (this.lastInjuryGameTime != lastInjuryGameTime) {
            this.lastInjuryGameTime = lastInjuryGameTime;
            onChange.run();
        }
    }

    /**
     * Game time the given player last interacted with this citizen.
     *
     * @param playerId the interacting player's identity serialization
     * @return the game time of the player's last interaction with this citizen, or
     *         {@link Long#MIN_VALUE} if they have never interacted with this citizen
     */
    public long lastPlayerInteractionTime(String playerId) {
        return lastPlayerInteractionTimes.getOrDefault(playerId, Long.MIN_VALUE);
    }

    public boolean hasRecentPlayerInteraction(long gameTime) {
        for (long interactionTime : lastPlayerInteractionTimes.values()) {
            // Any single player within 12,000 ticks counts. For example, gameTime 20,000 and an
            // interaction at 9,000 give 11,000, so the result is true. An empty map gives false.
            if (gameTime - interactionTime < 12_000L) {
                return true;
            }
        }
        return false;
    }

    /** Records the game time of a chat/interaction with this citizen. */
    public void markPlayerInteraction(String playerId, long gameTime) {
        // May evict the least recently accessed player once more than 64 are tracked.
        lastPlayerInteractionTimes.put(playerId, gameTime);
        onChange.run();
    }

    java.util.Map<String, Long> playerInteractionsForSave() {
        // Returns the live map, not a copy. Writes through it skip onChange.
        return lastPlayerInteractionTimes;
    }

    public int relationshipWith(CitizenIdentity otherIdentity) {
        return relationshipWithKey(otherIdentity.serialized());
    }

    public int relationshipCount() {
        return relationships.size();
    }

    public void adjustRelationship(CitizenIdentity otherIdentity, int delta) {
        adjustRelationshipKey(otherIdentity.serialized(), delta);
    }

    public int relationshipWithPlayer(java.util.UUID playerId) {
        return relationshipWithKey(playerKey(playerId));
    }

    public void adjustRelationshipWithPlayer(java.util.UUID playerId, int delta) {
        adjustRelationshipKey(playerKey(playerId), delta);
    }

    private int relationshipWithKey(String key) {
        CitizenRelationship relationship = relationships.get(key);
        return relationship == null ? 0 : relationship.affinity();
    }

    private void adjustRelationshipKey(String key, int delta) {
        // Missing entries start from neutral. onChange runs even when delta is 0.
        CitizenRelationship current = relationships.getOrDefault(key, CitizenRelationship.neutral());
        relationships.put(key, current.withAffinity(current.affinity() + delta));
        onChange.run();
    }

    private static String playerKey(java.util.UUID playerId) {
        // Player entries share the relationship map with citizen identities, told apart by the
        // "player:" prefix.
        return "player:" + playerId;
    }

    /** Read-only copy of stored relationship keys → affinity. */
    public java.util.Map<String, Integer> relationshipsView() {
        java.util.Map<String, Integer> view = new HashMap<>();
        relationships.forEach((key, relationship) -> view.put(key, relationship.affinity()));
        return java.util.Map.copyOf(view);
    }

    /** The full relationship field for one other being, if any is stored. */
    public java.util.Optional<CitizenRelationship> relationship(String key) {
        // A null key gives empty rather than a map lookup.
        return java.util.Optional.ofNullable(
            key == null ? null : relationships.get(key));
    }

    /**
     * The stored relationship (or neutral) decayed to {@code gameTime}.
     */
    public CitizenRelationship relationshipAt(String key, long gameTime, RelationshipDecay decay) {
        return relationship(key).orElseGet(CitizenRelationship::neutral).decayed(gameTime, decay);
    }

    /**
     * Applies one reaction: first decays the stored field to {@code gameTime}, then adds the
     * per-field-clamped deltas.
     */
    public void applyRelationshipEvent(String key,
                                       CitizenRelationship.RelationshipDeltas deltas,
                                       long gameTime, RelationshipDecay decay, int maxEventDelta) {
        if (key == null || deltas == null) {
            return;
        }
        CitizenRelationship current = relationships.getOrDefault(key, CitizenRelationship.neutral());
        // Decay is applied before the deltas, so the event adds to the present value rather than
        // to a stale one.
        CitizenRelationship settled = current.decayed(gameTime, decay);
        CitizenRelationship updated = settled.withEvent(deltas, maxEventDelta, gameTime);
        relationships.put(key, updated);
        onChange.run();
    }

    /**
     * Stores the decayed value of every entry whose label or band changed through decay.
     */
    public void settleRelationships(long gameTime, RelationshipDecay decay) {
        boolean changed = false;
        for (java.util.Map.Entry<String, CitizenRelationship> entry : relationships.entrySet()) {
            CitizenRelationship stored = entry.getValue();
            CitizenRelationship settled = stored.decayed(gameTime, decay);
            if (settled.equals(stored)) {
                continue;
            }
            // a label change or a band move in either field is stored
            if (settled.label() != stored.label() || bandMoved(stored, settled)) {
                // setValue on an entry is not a structural change, so this is allowed while
                // iterating.
                entry.setValue(settled);
                changed = true;
            }
        }
        if (changed) {
            onChange.run();
        }
    }

    private static boolean bandMoved(CitizenRelationship before, CitizenRelationship after) {
        // Bands are 20 wide with truncating division: 39 to 40 moves band 1 to 2, but -19 through
        // 19 all sit in band 0.
        return (before.affinity() / 20) != (after.affinity() / 20)
            || (before.trust() / 20) != (after.trust() / 20);
    }

    public void setRelationship(String key, int affinity) {
        CitizenRelationship current = relationships.getOrDefault(key, CitizenRelationship.neutral());
        relationships.put(key, current.withAffinity(affinity));
        onChange.run();
    }

    /** Variant for callers that know the game time. */
    public void setRelationship(String key, int affinity, long gameTime) {
        CitizenRelationship current = relationships.getOrDefault(key, CitizenRelationship.neutral());
        relationships.put(key, current.withAffinityAt(affinity, gameTime));
        onChange.run();
    }

    public boolean removeRelationship(String key) {
        boolean removed = relationships.remove(key) != null;
        if (removed) {
            onChange.run();
        }
        return removed;
    }

    public void clearRelationships() {
        if (!relationships.isEmpty()) {
            relationships.clear();
            onChange.run();
        }
    }

    java.util.Map<String, CitizenRelationship> relationshipsForSave() {
        return relationships;
    }

    void loadTrait(PersonalityTrait trait, int value) {
        traits.put(trait, Math.clamp(value, -100, 100));
    }

    void loadMemory(CitizenMemory memory) {
        memories.add(memory);
    }

    void loadJoinAnnounced(boolean joinAnnounced) {
        this.joinAnnounced = joinAnnounced;
    }

    void loadWasChild(boolean wasChild) {
        this.wasChild = wasChild;
    }

    void loadLastKnownJob(String lastKnownJob) {
        this.lastKnownJob = lastKnownJob == null ? "" : lastKnownJob;
    }

    void loadLastHealthRatio(float lastHealthRatio) {
        this.lastHealthRatio = lastHealthRatio;
    }

    void loadLastInjuryGameTime(long lastInjuryGameTime) {
        this.lastInjuryGameTime = lastInjuryGameTime;
    }

    void loadPlayerInteraction(String playerId, long gameTime) {
        this.lastPlayerInteractionTimes.put(playerId, gameTime);
    }

    void loadRelationship(String key, int affinity) {
        // Legacy saves store plain affinity numbers — migrate them into full fields.
        relationships.put(key, CitizenRelationship.fromLegacyAffinity(affinity));
    }

    void loadRelationship(String key, CitizenRelationship relationship) {
        if (relationship != null) {
            relationships.put(key, relationship);
        }
    }

    void loadSkin(SkinSource skinSource, CustomCitizenSkin customSkin) {
        // A custom source without metadata falls back to the default skin, so the two fields never
        // disagree.
        if (skinSource == SkinSource.CUSTOM_PNG && customSkin != null) {
            this.skinSource = SkinSource.CUSTOM_PNG;
            this.customSkin = customSkin;
        } else {
            this.skinSource = SkinSource.DEFAULT;
            this.customSkin = null;
        }
    }

    void loadEmotion(EmotionalState emotion) {
        // A null emotion keeps the calm default.
        if (emotion != null) {
            this.emotion = emotion;
        }
    }

    void loadGoal(CitizenGoal goal) {
        if (goal != null) {
            goals.put(goal.type(), goal);
        }
    }

    java.util.Collection<CitizenGoal> goalsForSave() {
        // Live view of the goal map, not a copy.
        return goals.values();
    }

    public void remember(long gameTime, String kind, String memoryText) {
        // Blank kind or text throws. Unlike learn(), nothing is deduplicated here.
        if (kind.isBlank() || memoryText.isBlank()) {
            throw new IllegalArgumentException("Citizen memories need a category and text.");
        }

        memories.add(CitizenMemory.create(gameTime, kind, memoryText));
        onChange.run();
    }

    public void remember(long gameTime, String kind, String subject, String memoryText) {
        if (kind.isBlank() || memoryText.isBlank()) {
            throw new IllegalArgumentException("Citizen memories need a category and text.");
        }

        memories.add(CitizenMemory.create(gameTime, kind, subject, memoryText));
        onChange.run();
    }

    /**
     * Intake for learned facts without provenance: merges a re-statement of an existing fact
     * (reinforce instead of duplicating), skips blanks, and marks new memories with their typed
     * category plus the given importance and confidence.
     */
    public void learn(long gameTime, MemoryCategory category, String subject, String memoryText,
                      int importance, MemoryConfidence confidence) {
        learn(gameTime, category, subject, memoryText, importance, confidence, "", 0);
    }

    /**
     * Provenance-carrying intake for learned facts. Near-duplicates are detected by token
     * overlap: two facts about the same subject and category are "the same fact" when their
     * meaningful-token overlap (frame words excluded) crosses the threshold, and then one memory
     * is reinforced instead of adding another. The stored text upgrades to the longer phrasing.
     * New memories carry provenance when {@code heardFrom} is given or {@code hops} is positive.
     */
    public void learn(long gameTime, MemoryCategory category, String subject, String memoryText,
                      int importance, MemoryConfidence confidence,
                      String heardFrom, int hops) {
        String cleaned = memoryText == null ? "" : memoryText.trim();
        // Null or blank text and a null category are dropped silently, with no dirty mark.
        if (category == null || cleaned.isBlank()) {
            return;
        }
        String subj = subject == null ? "" : subject;
        java.util.Set<String> incomingTokens = meaningfulTokens(cleaned);
        for (int i = 0; i < memories.size(); i++) {
            CitizenMemory existing = memories.get(i);
            // Only the first matching memory is reinforced. Later near-duplicates already stored
            // stay as they are.
            if (existing.semanticCategory() == category
                && subj.equals(existing.subject())
                && isSameFact(incomingTokens, meaningfulTokens(existing.text()))) {
                // The same fact — any wording. Reinforce, and keep the longer phrasing.
                CitizenMemory reinforced = existing.reinforced(gameTime);
                // Keeps the longer wording. A shorter restatement reinforces the memory without
                // changing its text.
                if (cleaned.length() > existing.text().length()) {
                    reinforced = reinforced.withText(cleaned);
                }
                memories.set(i, reinforced);
                onChange.run();
                return;
            }
        }
        CitizenMemory fresh = CitizenMemory.create(gameTime, category, subj, cleaned,
            importance <= 0 ? category.defaultImportance() : importance,
            confidence == null ? MemoryConfidence.STATED : confidence);
        if ((heardFrom != null && !heardFrom.isBlank()) || hops > 0) {
            // A negative hop count is clamped to 0 when heardFrom is present.
            fresh = fresh.withProvenance(heardFrom == null ? "" : heardFrom, Math.max(0, hops));
        }
        memories.add(fresh);
        onChange.run();
    }

    /** The tokens of a fact that actually identify it — frame words removed. */
    private static java.util.Set<String> meaningfulTokens(String text) {
        java.util.Set<String> tokens = new java.util.HashSet<>(MemoryRetrieval.tokenize(text));
        tokens.removeAll(DEDUP_FRAME_WORDS);
        return tokens;
    }

    /**
     * Whether two meaningful token sets describe the same fact: at least one shared token, and
     * overlap relative to the SMALLER set at or above the threshold.
     */
    private static boolean isSameFact(java.util.Set<String> a, java.util.Set<String> b) {
        // Text made only of frame words yields an empty set and never matches, so such facts are
        // always added as new.
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        int shared = 0;
        for (String token : a) {
            if (b.contains(token)) {
                shared++;
            }
        }
        // Measured against the smaller set. For example, incoming with 4 tokens, existing with 2,
        // and 1 shared gives 1/2 = 0.5, which counts as the same fact. A short fact therefore
        // merges into a longer one that contains half its tokens.
        return shared >= 1 && (double) shared / Math.min(a.size(), b.size()) >= DEDUP_OVERLAP;
    }

    /**
     * Ranked retrieval of the memories most relevant to one turn — see {@link MemoryRetrieval}
     * for the scoring model.
     */
    public java.util.List<CitizenMemory> relevantMemories(String queryText, String subjectKey,
                                                          long gameTime, int maxMemories, int maxChars) {
        return MemoryRetrieval.rank(memories, queryText, subjectKey, gameTime, maxMemories, maxChars);
    }

    public boolean forgetMemory(java.util.UUID memoryId) {
        // Removes every memory with that id, not just the first.
        boolean removed = memories.removeIf(memory -> memory.id().equals(memoryId));
        if (removed) {
            onChange.run();
        }
        return removed;
    }

    public void clearMemories() {
        if (!memories.isEmpty()) {
            memories.clear();
            onChange.run();
        }
    }

    public Optional<CitizenMemory> memoryById(java.util.UUID memoryId) {
        return memories.stream()
            .filter(memory -> memory.id().equals(memoryId))
            .findFirst();
    }

    public List<CitizenMemory> memories() {
        return List.copyOf(memories);
    }

    public int memoryCount() {
        return memories.size();
    }

    public List<CitizenMemory> recentMemories(int limit) {
        if (limit <= 0 || memories.isEmpty()) {
            return List.of();
        }

        // Newest first. For example, 10 memories with limit 3 take indices 7..9 and return 9, 8,
        // 7.
        int fromIndex = Math.max(0, memories.size() - limit);
        List<CitizenMemory> recent = new ArrayList<>(memories.subList(fromIndex, memories.size()));
        Collections.reverse(recent);
        return List.copyOf(recent);
    }

    public List<CitizenMemory> contextWindow() {
        return contextWindow(DEFAULT_CONTEXT_MEMORY_LIMIT, DEFAULT_CONTEXT_CHAR_BUDGET);
    }

    public List<CitizenMemory> contextWindow(int limit, int maxChars) {
        if (limit <= 0 || maxChars <= 0 || memories.isEmpty()) {
            return List.of();
        }

        List<CitizenMemory> recent = new ArrayList<>();
        int usedChars = 0;
        // Walks from the newest memory. Skipped transcript turns do not count toward the limit.
        for (int index = memories.size() - 1; index >= 0 && recent.size() < limit; index--) {
            CitizenMemory memory = memories.get(index);
            // Raw transcript turns are kept out of the prompt context.
            if (MemoryText.isConversationTranscript(memory.text())) {
                continue;
            }
            // Estimated cost is text plus category plus 4. For example, 100 characters of text
            // with a 6-character category costs 110.
            int nextCost = memory.text().length() + memory.category().length() + 4;
            if (usedChars + nextCost > maxChars) {
                // Stops at the first memory that does not fit. Older, shorter memories are not
                // tried, so the window stays a contiguous recent run.
                break;
            }

            recent.add(memory);
            usedChars += nextCost;
        }
        return List.copyOf(recent);
    }
}
