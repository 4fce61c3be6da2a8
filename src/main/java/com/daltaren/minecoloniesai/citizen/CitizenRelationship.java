package com.daltaren.minecoloniesai.citizen;

/**
 * Multi-dimensional, decaying social relationship a citizen holds toward another entity.
 *
 * <p>The {@code affinity} field keeps the familiar semantics of a single friendship counter - positive =
 * liking, negative = dislike. It is the first of three dimensions. A legacy single-value save maps to
 * {@link #fromLegacyAffinity(int)}, which seeds affinity and familiarity and leaves trust/interactions at
 * zero.
 *
 * <p>Pure value logic (clamping, labels, decay) so it compiles and tests without Minecraft. All growth is
 * deltas folded in by {@link #withEvent(RelationshipDeltas, int, long)}/{@link #withAffinity(int)}; all
 * decay is lazy and deterministic via {@link #decayed(long, RelationshipDecay)}.
 */
public record CitizenRelationship(
        int affinity,
        int familiarity,
        int trust,
        int interactionCount,
        long lastInteractionGameTime,
        long updatedGameTime
) {
    /** A per-dimension delta (unclamped at the call site; clamped on apply). */
    public record RelationshipDeltas(int affinity, int familiarity, int trust) {
    }

    /**
     * Every instance passes through here, so callers may pass unclamped values. interactionCount
     * is floored at 0; the timestamps are not adjusted.
     */
    public CitizenRelationship {
        affinity = RelationshipDimension.AFFINITY.clamp(affinity);
        familiarity = RelationshipDimension.FAMILIARITY.clamp(familiarity);
        trust = RelationshipDimension.TRUST.clamp(trust);
        interactionCount = Math.max(0, interactionCount);
    }

    public static CitizenRelationship neutral() {
        return new CitizenRelationship(0, 0, 0, 0, 0L, 0L);
    }

    /**
     * Converts a single bare friendship value to the new model. Affinity is the old value; familiarity is
     * seeded from its magnitude (capped at 100) so a strong old bond is not reset to a stranger; trust and
     * interaction count start at zero.
     */
    public static CitizenRelationship fromLegacyAffinity(int legacy) {
        int a = RelationshipDimension.AFFINITY.clamp(legacy);
        // Example: a legacy -30 that lies inside the affinity range gives affinity -30 and
        // familiarity 30. Larger magnitudes are capped at 100.
        int f = Math.min(100, Math.abs(a));
        return new CitizenRelationship(a, f, 0, 0, 0L, 0L);
    }

    public int value(RelationshipDimension dimension) {
        return switch (dimension) {
            case AFFINITY -> affinity;
            case FAMILIARITY -> familiarity;
            case TRUST -> trust;
        };
    }

    public boolean isNeutral() {
        return affinity == 0 && familiarity == 0 && trust == 0 && interactionCount == 0;
    }

    /** Dominant label from the dimensions. Checked in priority order (most specific composite first). */
    public RelationshipLabel label() {
        int a = affinity;
        int f = familiarity;
        int t = trust;

        // Checked first, so a barely known target is STRANGER even at extreme affinity.
        if (f < 10) {
            return RelationshipLabel.STRANGER; // barely known, regardless of stray affinity
        }
        // Strong, familiar hostility.
        if (a <= -60 && f >= 40) {
            return RelationshipLabel.HOSTILE;
        }
        // Familiar AND negative affinity -> rival.
        if (a <= -25 && f >= 40) {
            return RelationshipLabel.RIVAL;
        }
        // Reached only when familiarity is below 40, so this is dislike without familiarity.
        if (a <= -25) {
            return RelationshipLabel.DISLIKED;
        }
        if (a <= -8) {
            return RelationshipLabel.WARY;
        }
        // Positive labels are tested only after every negative one. Example: a=70, f=70, t=10
        // fails the trust test and becomes FRIEND.
        if (a >= 60 && f >= 60 && t >= 20) {
            return RelationshipLabel.CLOSE_FRIEND;
        }
        if (a >= 35 && f >= 40) {
            return RelationshipLabel.FRIEND;
        }
        if (a >= 15) {
            return RelationshipLabel.FRIENDLY;
        }
        return RelationshipLabel.ACQUAINTANCE;
    }

    /**
     * Lazily decays {@code affinity} and {@code trust} for the {@code gameTime - updatedGameTime} elapsed
     * since last touch, returning a re-anchored snapshot. {@code familiarity} is not decayed. Returns
     * {@code this} when no time has passed or nothing changed.
     */
    public CitizenRelationship decayed(long gameTime, RelationshipDecay decay) {
        long elapsed = gameTime - updatedGameTime;
        // A zero or negative elapsed time (clock reset or going backward) leaves the snapshot and
        // its anchor untouched.
        if (elapsed <= 0L) {
            return this;
        }
        RelationshipDecay d = decay == null ? RelationshipDecay.defaults() : decay;
        int newAffinity = d.decay(RelationshipDimension.AFFINITY, affinity, elapsed);
        int newTrust = d.decay(RelationshipDimension.TRUST, trust, elapsed);
        // When decay changes nothing, updatedGameTime is not moved forward, so elapsed time keeps
        // accumulating until a later call produces a change.
        if (newAffinity == affinity && newTrust == trust) {
            return this;
        }
        return new CitizenRelationship(newAffinity, familiarity, newTrust,
                interactionCount, lastInteractionGameTime, gameTime);
    }

    /**
     * Folds one interaction in at {@code gameTime}: caps each per-event delta to {@code [-maxEventDelta,
     * +maxEventDelta]} so no single event can swing a dimension far, then applies it. The interaction
     * count grows by one and both timestamps are set to {@code gameTime}.
     */
    public CitizenRelationship withEvent(RelationshipDeltas deltas, int maxEventDelta, long gameTime) {
        RelationshipDeltas d = deltas == null ? new RelationshipDeltas(0, 0, 0) : deltas;
        // A negative cap becomes 0, and a cap of 0 turns every delta into 0. With cap 8, a delta
        // of +20 applies as +8.
        int cap = Math.max(0, maxEventDelta);
        int newAffinity = applyDelta(RelationshipDimension.AFFINITY, affinity, d.affinity(), cap);
        int newFamiliarity = applyDelta(RelationshipDimension.FAMILIARITY, familiarity, d.familiarity(), cap);
        int newTrust = applyDelta(RelationshipDimension.TRUST, trust, d.trust(), cap);
        // The count grows even when all deltas are zero. At Integer.MAX_VALUE the increment wraps,
        // and the constructor floors it to 0.
        return new CitizenRelationship(newAffinity, newFamiliarity, newTrust,
                interactionCount + 1, gameTime, gameTime);
    }

    /**
     * Sets only the affinity dimension (clamped), preserving the others.
     */
    public CitizenRelationship withAffinity(int newAffinity) {
        // Keeps the old updatedGameTime, so the next decay is measured from that earlier time.
        return new CitizenRelationship(RelationshipDimension.AFFINITY.clamp(newAffinity), familiarity, trust,
                interactionCount, lastInteractionGameTime, updatedGameTime);
    }

    /** As {@link #withAffinity(int)} but also stamps {@code updatedGameTime}. */
    public CitizenRelationship withAffinityAt(int newAffinity, long gameTime) {
        return new CitizenRelationship(RelationshipDimension.AFFINITY.clamp(newAffinity), familiarity, trust,
                interactionCount, lastInteractionGameTime, gameTime);
    }

    /** Compact prompt clause; delegates the wording to {@link RelationshipLabel#describe()}. */
    public String renderForPrompt(String targetLabel) {
        RelationshipLabel label = label();
        // A STRANGER with at least one interaction is still rendered.
        if (label == RelationshipLabel.STRANGER && interactionCount == 0) {
            // Nothing to report about a total unknown - keeps the prompt lean for fresh contacts.
            return "";
        }
        String who = targetLabel == null || targetLabel.isBlank() ? "them" : targetLabel.strip();
        // describe() is written around "them"; rebind once to the caller's label.
        String description = "them".equals(who) ? label.describe()
                : label.describe().replaceFirst("\\bthem\\b", java.util.regex.Matcher.quoteReplacement(who));
        return label.name() + " (affinity " + affinity + ", trust " + trust + ") - " + description;
    }

    private static int applyDelta(RelationshipDimension dimension, int current, int delta, int cap) {
        if (delta == 0) {
            return current;
        }
        int bounded = Math.max(-cap, Math.min(cap, delta));
        return dimension.clamp(current + bounded);
    }
}
