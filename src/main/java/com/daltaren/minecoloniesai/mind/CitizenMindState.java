package com.daltaren.minecoloniesai.mind;

import java.util.Objects;
import java.util.Optional;

/**
 * One citizen's mind state: the phase, the most recent autonomy exchange
 * ({@link DecisionObservation}), and the cooldown bookkeeping. A new instance
 * starts in {@link CitizenMindPhase#IDLE}.
 *
 * <p>The cooldown is measured in game ticks from the start of the last
 * decision.
 */
public final class CitizenMindState {

    private CitizenMindPhase phase = CitizenMindPhase.IDLE;

    /** Game tick the last GENERATING exchange began; {@link Long#MIN_VALUE} = never. */
    private long lastDecisionStartTick = Long.MIN_VALUE;

    /** Game tick of the last state/observation mutation — LRU key for eviction. */
    private long lastActivityTick = Long.MIN_VALUE;

    private DecisionObservation lastObservation;

    public CitizenMindPhase phase() {
        return phase;
    }

    /** The most recent recorded exchange outcome, if any. */
    public Optional<DecisionObservation> lastObservation() {
        return Optional.ofNullable(lastObservation);
    }

    /** Game tick of the last state change — the registry's LRU ordering key. */
    public long lastActivityTick() {
        return lastActivityTick;
    }

    /**
     * Whether this citizen may begin a new decision now: still IDLE (a queued or
     * executing exchange blocks) and past the per-citizen cooldown measured from
     * the start of the last decision.
     */
    public boolean canStartDecision(long now, long cooldownTicks) {
        if (phase != CitizenMindPhase.IDLE) {
            return false;
        }
        // Needed, not just a shortcut: with the Long.MIN_VALUE sentinel, now -
        // lastDecisionStartTick would overflow to a negative value and block the first decision.
        if (lastDecisionStartTick == Long.MIN_VALUE) {
            return true;
        }
        // Measured from the start of the last decision, not its end; a negative cooldown counts as
        // zero. Example: started at tick 100 with cooldown 40, allowed again from tick 140.
        return now - lastDecisionStartTick >= Math.max(0L, cooldownTicks);
    }

    /**
     * Marks a generation as in flight and records its start tick, which is the
     * basis of the cooldown.
     */
    public void beginGenerating(long now) {
        if (phase != CitizenMindPhase.IDLE) {
            throw new IllegalStateException("a decision is already " + phase);
        }
        phase = CitizenMindPhase.GENERATING;
        lastDecisionStartTick = now;
        lastActivityTick = now;
    }

    public void beginExecuting() {
        if (phase != CitizenMindPhase.GENERATING) {
            throw new IllegalStateException("cannot execute from phase " + phase);
        }
        phase = CitizenMindPhase.EXECUTING;
    }

    /** Records the exchange outcome and returns the citizen to IDLE. */
    public void finish(DecisionObservation observation, long now) {
        // Accepts any phase, including IDLE, so finishing twice just replaces the observation.
        this.lastObservation = Objects.requireNonNull(observation, "observation is required");
        this.phase = CitizenMindPhase.IDLE;
        this.lastActivityTick = now;
    }
}
