package com.daltaren.minecoloniesai.social;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.Optional;

/**
 * Pure pair-eligibility algorithm for the social-conversation subsystem: given two citizen
 * views plus a few world facts, decides whether the two may hold a conversation
 * <em>right now</em> — and, when not, the reason.
 *
 * <p>Pure, so the whole algorithm is unit-testable without a client or server.
 */
public final class SocialEligibility {

    private SocialEligibility() {
    }

    /**
     * The facts about one citizen that eligibility depends on.
     *
     * @param loadedAndAlive        the entity is loaded and alive
     * @param asleep                the citizen is asleep
     * @param sick                  the citizen is sick
     * @param mourning              the citizen is mourning
     * @param child                 the citizen is a child
     * @param inCriticalAiState     the citizen is busy with a higher-priority activity
     * @param recentlyPlayerEngaged the citizen was recently talking to a player
     * @param busy                  the citizen is already in a conversation
     * @param allowChildren         whether children may take part
     */
    public record View(
            CitizenIdentity identity,
            int colonyId,
            boolean loadedAndAlive,
            boolean asleep,
            boolean sick,
            boolean mourning,
            boolean child,
            boolean inCriticalAiState,
            boolean recentlyPlayerEngaged,
            boolean busy,
            boolean allowChildren) {
    }

    /**
     * Why a single citizen is ineligible, or empty when fine on its own.
     */
    public static Optional<String> ineligibleReason(View v) {
        // Null is handled first, so no other field is read on a missing view or identity.
        if (v == null || v.identity() == null) {
            return Optional.of("no citizen");
        }
        // Check order decides which reason is reported when several apply; e.g. a citizen both
        // asleep and sick reports "asleep".
        if (!v.loadedAndAlive()) {
            return Optional.of("citizen is not loaded or not alive");
        }
        if (v.busy()) {
            return Optional.of("citizen is already in a conversation");
        }
        if (v.asleep()) {
            return Optional.of("citizen is asleep");
        }
        if (v.sick()) {
            return Optional.of("citizen is sick");
        }
        if (v.mourning()) {
            return Optional.of("citizen is mourning");
        }
        if (v.inCriticalAiState()) {
            return Optional.of("citizen is busy with a higher-priority activity");
        }
        if (v.recentlyPlayerEngaged()) {
            return Optional.of("citizen was recently talking to a player");
        }
        // Each view carries its own allowChildren flag, so the child rule is judged per citizen.
        if (v.child() && !v.allowChildren()) {
            return Optional.of("citizen is a child");
        }
        return Optional.empty();
    }

    public static boolean isEligible(View v) {
        return ineligibleReason(v).isEmpty();
    }

    /**
     * Checks a candidate pair and returns why they may NOT converse, or empty when they may. The
     * initiator's reason is reported first.
     *
     * @param distanceSq           squared distance between the two citizens
     * @param initiationRadius     the maximum distance between the two, in blocks
     * @param colonyRaided         whether the colony is under raid
     * @param pairOnCooldown       whether the pair is still on cooldown
     */
    public static Optional<String> pairIneligibleReason(View initiator,
                                                        View candidate,
                                                        double distanceSq,
                                                        double initiationRadius,
                                                        boolean colonyRaided,
                                                        boolean pairOnCooldown) {
        // The initiator is checked fully first, so when both citizens fail only the initiator's
        // reason appears.
        Optional<String> initiatorReason = ineligibleReason(initiator);
        if (initiatorReason.isPresent()) {
            return initiatorReason;
        }
        Optional<String> candidateReason = ineligibleReason(candidate);
        if (candidateReason.isPresent()) {
            return candidateReason;
        }
        // The individual checks above guarantee both identities are non-null here.
        if (initiator.identity().equals(candidate.identity())) {
            return Optional.of("same citizen");
        }
        if (initiator.colonyId() != candidate.colonyId()) {
            return Optional.of("citizens are in different colonies");
        }
        if (colonyRaided) {
            return Optional.of("the colony is under raid");
        }
        // Squaring the radius avoids a square root. Radius 6 gives 36, and a distance of exactly 6
        // passes. A negative radius squares to the same value as its positive.
        double maxSq = initiationRadius * initiationRadius;
        if (distanceSq > maxSq) {
            return Optional.of("citizens are more than " + initiationRadius + " blocks apart");
        }
        // Cooldown is checked last, so a pair that is also too far apart reports the distance
        // instead.
        if (pairOnCooldown) {
            return Optional.of("this pair spoke too recently");
        }
        return Optional.empty();
    }

    public static boolean canPair(View initiator,
                                  View candidate,
                                  double distanceSq,
                                  double initiationRadius,
                                  boolean colonyRaided,
                                  boolean pairOnCooldown) {
        return pairIneligibleReason(initiator, candidate, distanceSq, initiationRadius,
                colonyRaided, pairOnCooldown).isEmpty();
    }
}
