package com.daltaren.minecoloniesai.social;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The complete, mutable state of one running citizen-to-citizen conversation.
 *
 * <p>Everything here is transient: sessions are never serialized.
 *
 * <p>Not synchronized; meant to be mutated from a single thread.
 */
public final class SocialConversationSession {

    /**
     * How the pair walks during the conversation.
     */
    public enum Mode { STATIONARY, WALKING }

    /**
     * Where the conversation is in its lifecycle.
     */
    public enum Phase {
        /** Pair registered, but the conversation has not started running yet. */
        STARTING,
        /** Turns are being generated and spoken. */
        ACTIVE,
        /** Ending: speech already scheduled keeps playing, no new turns are requested. */
        WINDING_DOWN,
        /** Ended. */
        ENDED
    }

    /** What the current conversation turn is doing right now. */
    public enum TurnStage {
        /** Waiting for the next turn (inter-turn gap). */
        IDLE,
        /** LLM request in flight. */
        GENERATING,
        /** Audio playing. */
        SPEAKING
    }

    /** Why a conversation was torn down. */
    public enum EndReason {
        /** Ran its natural course. */
        COMPLETED,
        /** The conversation deadline passed. */
        DEADLINE,
        /** A player engaged a participant. */
        PLAYER_ENGAGED,
        /** The situation escalated. */
        ESCALATED,
        /** The pair separated past the range and the grace lapsed. */
        SEPARATED,
        /** A participant died. */
        DIED,
        /** A participant unloaded / the entity vanished. */
        DESPAWNED,
        /** Walking-mode pathfinding gave up. */
        NAV_FAILED,
        /** The LLM could not be used. */
        LLM_UNAVAILABLE,
        /** Audio synthesis kept failing. */
        AUDIO_FAILED,
        /** The feature was switched off mid-conversation. */
        DISABLED,
        /** The world is stopping. */
        SHUTDOWN,
        /** An external cancel. */
        CANCELLED,
        /** Anything else (a logic error, a failed initiation). */
        ERROR
    }

    /** One spoken turn: who spoke and what they said. */
    public record Turn(CitizenIdentity speaker, String speakerName, String text) {
        /**
         * The speaker is required; a null name or text becomes "", and text is stripped of
         * surrounding whitespace.
         */
        public Turn {
            Objects.requireNonNull(speaker, "speaker");
            speakerName = speakerName == null ? "" : speakerName;
            text = text == null ? "" : text.strip();
        }
    }

    private final UUID id;
    private final CitizenIdentity a;
    private final CitizenIdentity b;
    private final int colonyId;
    private Mode mode;
    /** Walking mode: the participant who leads and wanders (null in stationary mode). */
    private CitizenIdentity leader;
    private final long startTick;
    private final long deadlineTick;

    private Phase phase = Phase.STARTING;
    private final List<Turn> transcript = new ArrayList<>();
    /** Turn counter; even = {@link #a()} speaks next, odd = {@link #b()}. */
    private int turnIndex;
    /** True while an LLM turn request is outstanding (gates re-requests). */
    private boolean llmInFlight;
    /** Lifecycle detail of the CURRENT turn. */
    private TurnStage turnStage = TurnStage.IDLE;
    /** Tick the in-flight LLM request was issued at ({@link Long#MIN_VALUE} before any request). */
    private long turnRequestedTick = Long.MIN_VALUE;
    /** Tick the current line started speaking ({@link Long#MIN_VALUE} when not speaking). */
    private long speakingSinceTick = Long.MIN_VALUE;
    /** Tick the last turn's audio FINISHED playing; {@link Long#MIN_VALUE} until one has spoken. */
    private long lastAudioTick = Long.MIN_VALUE;
    /** Consecutive turns whose audio synthesis failed. */
    private int consecutiveAudioFailures;
    /** Tick the pair first drifted past the separation range ({@link Long#MIN_VALUE} while close together). */
    private long separatedSinceTick = Long.MIN_VALUE;
    /** True when a player started this conversation. */
    private boolean playerInitiated;
    /** Why the session ended (null while live). */
    private EndReason endReason;

    public SocialConversationSession(UUID id,
                                     CitizenIdentity a,
                                     CitizenIdentity b,
                                     int colonyId,
                                     Mode mode,
                                     CitizenIdentity leader,
                                     long startTick,
                                     long deadlineTick) {
        this.id = Objects.requireNonNull(id, "id");
        this.a = Objects.requireNonNull(a, "a");
        this.b = Objects.requireNonNull(b, "b");
        // Rejects a self-conversation.
        if (a.equals(b)) {
            throw new IllegalArgumentException("a citizen cannot converse with itself");
        }
        this.colonyId = colonyId;
        this.mode = Objects.requireNonNull(mode, "mode");
        this.leader = leader;
        // The leader is validated only in WALKING mode, and a null leader is accepted. In
        // STATIONARY mode any leader value is stored unchecked.
        if (mode == Mode.WALKING && leader != null && !leader.equals(a) && !leader.equals(b)) {
            throw new IllegalArgumentException("leader must be one of the two participants");
        }
        this.startTick = startTick;
        this.deadlineTick = deadlineTick;
    }

    public UUID id() {
        return id;
    }

    public CitizenIdentity a() {
        return a;
    }

    public CitizenIdentity b() {
        return b;
    }

    public int colonyId() {
        return colonyId;
    }

    public Mode mode() {
        return mode;
    }

    public CitizenIdentity leader() {
        return leader;
    }

    /** Walking mode: the participant who follows the leader (null when there is no leader). */
    public CitizenIdentity follower() {
        // Any leader other than a yields a, not only b.
        return leader == null ? null : leader.equals(a) ? b : a;
    }

    public Phase phase() {
        return phase;
    }

    public long startTick() {
        return startTick;
    }

    public long deadlineTick() {
        return deadlineTick;
    }

    public boolean isLlmInFlight() {
        return llmInFlight;
    }

    /** Lifecycle detail of the current turn. */
    public TurnStage turnStage() {
        return turnStage;
    }

    /** The participant whose turn it currently is. */
    public CitizenIdentity currentSpeaker() {
        return speakerForTurn();
    }

    /** Tick the last turn's audio finished playing ({@link Long#MIN_VALUE} before the first turn speaks). */
    public long lastAudioTick() {
        return lastAudioTick;
    }

    public EndReason endReason() {
        return endReason;
    }

    /** Marks the session as player-initiated. */
    public void markPlayerInitiated() {
        this.playerInitiated = true;
    }

    public boolean isPlayerInitiated() {
        return playerInitiated;
    }

    /** Whether the separation check applies: every session except player-initiated ones. */
    public boolean separationChecked() {
        return !playerInitiated;
    }

    /** True when {@code identity} is one of the two participants. */
    public boolean involves(CitizenIdentity identity) {
        return a.equals(identity) || b.equals(identity);
    }

    /** The other participant ({@code identity} must be one of them). */
    public CitizenIdentity other(CitizenIdentity identity) {
        // Any identity other than a yields a, including one that is not a participant.
        return a.equals(identity) ? b : a;
    }

    /** Participant {@link #a()} speaks even turns; {@link #b()} speaks odd ones. */
    public CitizenIdentity speakerForTurn() {
        // turnIndex advances only when a line finishes (completeSpeaking or recordTurn), not when
        // it is added. So while SPEAKING, the speaker is still the one whose line is playing.
        return turnIndex % 2 == 0 ? a : b;
    }

    public CitizenIdentity addresseeForTurn() {
        return turnIndex % 2 == 0 ? b : a;
    }

    public int turnsSpoken() {
        return transcript.size();
    }

    public List<Turn> transcript() {
        return List.copyOf(transcript);
    }

    /** Formatted transcript lines ("Name: text"), the newest {@code maxEntries}, newest last. */
    public List<String> transcriptLines(int maxEntries) {
        // A negative maxEntries counts as 0 and gives an empty list. Example: 5 turns with
        // maxEntries 3 start at index 2 and return turns 2 to 4.
        int from = Math.max(0, transcript.size() - Math.max(0, maxEntries));
        List<String> lines = new ArrayList<>();
        for (int i = from; i < transcript.size(); i++) {
            Turn turn = transcript.get(i);
            String who = turn.speakerName().isBlank() ? "Someone" : turn.speakerName();
            lines.add(who + ": " + turn.text());
        }
        return List.copyOf(lines);
    }

    /** The last spoken line's text, or the empty string when nothing has been said. */
    public String lastLineText() {
        return transcript.isEmpty() ? "" : transcript.get(transcript.size() - 1).text();
    }

    // State transitions

    public void markStarted() {
        // Only STARTING moves to ACTIVE, so a winding-down or ended session is never revived.
        if (phase == Phase.STARTING) {
            phase = Phase.ACTIVE;
        }
    }

    /**
     * True when a NEW turn may be requested right now: the session is ACTIVE, nothing is in
     * flight, the caps hold, the deadline has not passed, and enough quiet time has elapsed
     * since the last spoken line.
     */
    public boolean canRequestTurn(long nowTick, int maxTurns, long minTurnGapTicks) {
        // The MIN_VALUE sentinel lets the first turn skip the gap, and it avoids the overflow of
        // nowTick minus MIN_VALUE. Example: last audio at 100 with a gap of 40 allows a request
        // from tick 140.
        return phase == Phase.ACTIVE
                && turnStage == TurnStage.IDLE
                && !llmInFlight
                && transcript.size() < maxTurns
                && nowTick < deadlineTick
                && (lastAudioTick == Long.MIN_VALUE || nowTick - lastAudioTick >= minTurnGapTicks);
    }

    public void markTurnRequested(long nowTick) {
        // The flag and the GENERATING stage are set together. clearLlmInFlight, beginSpeaking,
        // recordTurn and end each clear them.
        this.llmInFlight = true;
        this.turnRequestedTick = nowTick;
        this.turnStage = TurnStage.GENERATING;
    }

    /** Clears a failed/abandoned LLM request and returns to IDLE when it was generating. */
    public void clearLlmInFlight() {
        this.llmInFlight = false;
        // Only a GENERATING turn returns to IDLE; a SPEAKING turn keeps playing.
        if (turnStage == TurnStage.GENERATING) {
            turnStage = TurnStage.IDLE;
        }
    }

    /**
     * LLM line arrived → the line is added to the transcript and the turn moves to SPEAKING.
     *
     * @return {@code false} (nothing recorded) unless the session is ACTIVE, the turn is
     *         GENERATING and {@code speaker} is the one whose turn it is
     */
    public boolean beginSpeaking(CitizenIdentity speaker, String speakerName, String text, long nowTick) {
        // A line that arrives after wind-down or end is rejected because phase must be ACTIVE. The
        // rejection leaves llmInFlight as it was, so readyToEndWindDown keeps waiting until it is
        // cleared.
        if (phase != Phase.ACTIVE || turnStage != TurnStage.GENERATING || speaker == null
                || !speaker.equals(speakerForTurn())) {
            return false;
        }
        transcript.add(new Turn(speaker, speakerName, text));
        this.llmInFlight = false;
        this.turnStage = TurnStage.SPEAKING;
        this.speakingSinceTick = nowTick;
        return true;
    }

    /** The line finished playing → advance the turn and return to IDLE (the inter-turn gap clock starts NOW). */
    public void completeSpeaking(long nowTick) {
        // This also works during WINDING_DOWN, so a line that was already playing still advances
        // the turn and stamps lastAudioTick, which starts the tail clock.
        if (phase == Phase.ENDED || turnStage != TurnStage.SPEAKING) {
            return;
        }
        turnIndex++;
        this.lastAudioTick = nowTick;
        this.turnStage = TurnStage.IDLE;
        this.speakingSinceTick = Long.MIN_VALUE;
    }

    /** True when the current SPEAKING stage has lasted longer than {@code timeoutTicks}. */
    public boolean isSpeakingStuck(long nowTick, long timeoutTicks) {
        // The test is strictly greater: speaking since 0 with a timeout of 100 is stuck from tick
        // 101.
        return turnStage == TurnStage.SPEAKING
                && speakingSinceTick != Long.MIN_VALUE
                && nowTick - speakingSinceTick > timeoutTicks;
    }

    /**
     * Appends a spoken turn to the transcript, advances the turn counter, and closes the current
     * turn back to IDLE (stamping the turn time for the inter-turn gap).
     *
     * @return {@code false} (nothing recorded) when the session is not ACTIVE or the speaker is
     *         out of turn
     */
    public boolean recordTurn(CitizenIdentity speaker, String speakerName, String text, long nowTick) {
        // Unlike beginSpeaking, no GENERATING stage is required: the turn is recorded and closed
        // in one step from any stage.
        if (phase != Phase.ACTIVE || speaker == null || !speaker.equals(speakerForTurn())) {
            return false;
        }
        transcript.add(new Turn(speaker, speakerName, text));
        turnIndex++;
        this.llmInFlight = false;
        this.turnStage = TurnStage.IDLE;
        this.speakingSinceTick = Long.MIN_VALUE;
        this.lastAudioTick = nowTick;
        return true;
    }

    public void recordAudioFailure() {
        consecutiveAudioFailures++;
    }

    public void recordAudioSuccess() {
        consecutiveAudioFailures = 0;
    }

    public int consecutiveAudioFailures() {
        return consecutiveAudioFailures;
    }

    /** True once the deadline tick has been reached. */
    public boolean isExpired(long nowTick) {
        // Expiry is inclusive; canRequestTurn uses nowTick < deadlineTick, so the two agree at the
        // boundary tick.
        return nowTick >= deadlineTick;
    }

    /** True when an LLM turn request has been outstanding past {@code timeoutTicks} (defensive timeout). */
    public boolean isLlmStuck(long nowTick, long timeoutTicks) {
        // The sentinel check also prevents overflow in the subtraction.
        return llmInFlight && turnRequestedTick != Long.MIN_VALUE && nowTick - turnRequestedTick > timeoutTicks;
    }

    // Separation (the distance gate's grace window)

    /**
     * Updates the separation clock from the pair's current squared distance.
     *
     * @return true when the pair has been separated past {@code maxDistanceSq} for at least
     *         {@code graceTicks}
     */
    public boolean updateSeparation(double distanceSq, double maxDistanceSq, long nowTick, long graceTicks) {
        // Exactly maxDistanceSq counts as close. Any close reading resets the clock, so the grace
        // period must be continuous. Example: apart since 200 with 60 grace ticks returns true
        // from 260; a grace of 0 trips on the first far tick.
        if (distanceSq <= maxDistanceSq) {
            separatedSinceTick = Long.MIN_VALUE;
            return false;
        }
        if (separatedSinceTick == Long.MIN_VALUE) {
            separatedSinceTick = nowTick;
        }
        return nowTick - separatedSinceTick >= graceTicks;
    }

    // Ending

    /** Stops requesting new turns; speech already scheduled keeps playing until the tail elapses. */
    public void beginWindDown() {
        // An ENDED session stays ENDED.
        if (phase == Phase.ACTIVE || phase == Phase.STARTING) {
            phase = Phase.WINDING_DOWN;
        }
    }

    /**
     * True when a winding-down conversation may be torn down: nothing is in flight, nothing is
     * mid-line, and {@code tailTicks} have elapsed since the last audio finished (or none ever played).
     */
    public boolean readyToEndWindDown(long nowTick, long tailTicks) {
        // Teardown waits for any request in flight and any line mid-play. Example: audio finished
        // at 500 with a tail of 40 allows the end from 540.
        if (phase != Phase.WINDING_DOWN || llmInFlight || turnStage == TurnStage.SPEAKING) {
            return false;
        }
        return lastAudioTick == Long.MIN_VALUE || nowTick - lastAudioTick >= tailTicks;
    }

    /** Marks the session ENDED with a reason (first call wins). */
    public void end(EndReason reason) {
        // The first reason is kept and a null reason becomes ERROR. The transcript and turn
        // counter are left intact for callers that read them afterwards.
        if (phase != Phase.ENDED) {
            this.phase = Phase.ENDED;
            this.endReason = reason == null ? EndReason.ERROR : reason;
            this.llmInFlight = false;
            this.turnStage = TurnStage.IDLE;
            this.speakingSinceTick = Long.MIN_VALUE;
        }
    }

    public boolean isEnded() {
        return phase == Phase.ENDED;
    }

    /** Whether the conversation produced a meaningful exchange (at least two lines). */
    public boolean isMeaningful() {
        return transcript.size() >= 2;
    }
}
