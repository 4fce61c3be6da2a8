package com.daltaren.minecoloniesai.citizen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * A citizen's moods at one instant: four 0-100 channels (see {@link EmotionKind}), each reporting how
 * far the emotion currently sits from its resting point. Because every resting point is 0, a channel's
 * value IS its current distance from calm &mdash; there is no separate baseline to subtract.
 *
 * <p>The state is a plain immutable record. Mutation-style helpers ({@link #withEvent}, {@link #decayed})
 * return a NEW state and never touch the receiver, so it is safe to hold one across an async LLM
 * round-trip and persist the result once it lands. {@link #updatedGameTime} is bookkeeping for the
 * decay clock.</p>
 *
 * <p>Values are always kept in {@code [0, 100]}; the baseline is the floor, not a midpoint.</p>
 *
 * @param happiness       0-100 cheerfulness above calm.
 * @param anger           0-100 irritability above calm.
 * @param fear            0-100 apprehension above calm.
 * @param stress          0-100 accumulated strain above calm.
 * @param updatedGameTime game-tick timestamp the emotion was last updated.
 */
public record EmotionalState(int happiness, int anger, int fear, int stress, long updatedGameTime) {

    /** Compact canonical constructor: clamps every channel into {@code [MIN, MAX]} so callers can't tear it. */
    public EmotionalState {
        // Every construction passes through here, including the copies made by decayed and
        // withEvent, so the [0, 100] invariant needs no checks elsewhere.
        happiness = EmotionKind.clamp(happiness);
        anger = EmotionKind.clamp(anger);
        fear = EmotionKind.clamp(fear);
        stress = EmotionKind.clamp(stress);
    }

    /** A calm state: every channel at its baseline (0), timestamped at tick 0. */
    public static EmotionalState calm() {
        return new EmotionalState(0, 0, 0, 0, 0L);
    }

    /** Reads a channel by kind. Since every baseline is 0, a channel value IS its deviation from calm. */
    public int value(final EmotionKind kind) {
        return switch (kind) {
            case HAPPINESS -> happiness;
            case ANGER -> anger;
            case FEAR -> fear;
            case STRESS -> stress;
        };
    }

    /**
     * True when every channel sits exactly at its baseline &mdash; i.e. no emotion is worth showing in a
     * prompt. Callers use this to suppress the whole emotion block.
     */
    public boolean isCalm() {
        for (final EmotionKind kind : EmotionKind.values()) {
            // Values never drop below 0 and every baseline is 0, so this is the same as every
            // channel being 0.
            if (value(kind) != kind.baseline()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The single most-over-the-baseline emotion (largest deviation above rest), or empty if nothing
     * rises above its baseline. Ties resolve to the earlier declared kind, so the read is deterministic.
     */
    public Optional<EmotionKind> dominant() {
        EmotionKind best = null;
        // Starting at 0 with a strict comparison means only positive deviations count, and a tie
        // keeps the kind declared first.
        int bestOver = 0;
        for (final EmotionKind kind : EmotionKind.values()) {
            final int over = value(kind) - kind.baseline();
            if (over > bestOver) {
                bestOver = over;
                best = kind;
            }
        }
        return Optional.ofNullable(best);
    }

    // ------------------------------------------------------------------ decay

    /**
     * Returns a copy decayed toward baseline for the elapsed game time since {@link #updatedGameTime}.
     * Each channel uses its BASE half-life scaled by the personality {@code modifiers} (patient/forgiving
     * traits let emotion fade faster; a grudge-holder lingers). A non-positive elapsed time, or a decay
     * that moves no channel, returns the receiver unchanged.
     *
     * @param now       current game tick.
     * @param decay     the decay tuning; {@code null} uses the defaults.
     * @param modifiers the citizen's personality modifiers (source of the half-life scaling).
     */
    public EmotionalState decayed(final long now, final EmotionDecay decay,
                                   final EmotionResponseModifiers modifiers) {
        final long elapsed = now - updatedGameTime;
        // A zero or negative elapsed time, e.g. a now earlier than the stamp, returns the same
        // instance without decaying.
        if (elapsed <= 0L) {
            return this;
        }
        final EmotionDecay d = decay == null ? EmotionDecay.defaults() : decay;
        final EmotionResponseModifiers m = modifiers == null ? EmotionResponseModifiers.NEUTRAL : modifiers;

        final int h = d.decay(EmotionKind.HAPPINESS, happiness, elapsed, m.halfLifeScale(EmotionKind.HAPPINESS));
        final int a = d.decay(EmotionKind.ANGER, anger, elapsed, m.halfLifeScale(EmotionKind.ANGER));
        final int f = d.decay(EmotionKind.FEAR, fear, elapsed, m.halfLifeScale(EmotionKind.FEAR));
        final int s = d.decay(EmotionKind.STRESS, stress, elapsed, m.halfLifeScale(EmotionKind.STRESS));
        // When no channel moves, the old timestamp is kept. The next call therefore sees the full
        // time since the last real change, not just the latest interval.
        if (h == happiness && a == anger && f == fear && s == stress) {
            return this;
        }
        // A state that moved is restamped at now, which restarts the decay clock.
        return new EmotionalState(h, a, f, s, now);
    }

    // --------------------------------------------------------------- event apply

    /**
     * Returns a copy with {@code event}'s nonzero deltas applied to each channel at {@code now}. Each
     * channel's delta is scaled by the citizen's personality {@code modifiers} (grudge-holders amplify
     * anger, timid ones fear, etc.) and hard-capped by {@code maxEventDelta} magnitude. Channels the
     * event does not touch are unchanged. Returns the receiver unchanged-instance if the event has no
     * effect at all (no channel actually moved).
     */
    public EmotionalState withEvent(final EmotionEvent event, final EmotionResponseModifiers modifiers,
                                     final int maxEventDelta, final long now) {
        if (event == null) {
            return this;
        }
        final EmotionResponseModifiers m = modifiers == null ? EmotionResponseModifiers.NEUTRAL : modifiers;
        // A negative cap is treated as 0, which caps every delta to 0, so the event moves nothing.
        final int cap = Math.max(0, maxEventDelta);

        final int h = applyDelta(EmotionKind.HAPPINESS, event, m, cap);
        final int a = applyDelta(EmotionKind.ANGER, event, m, cap);
        final int f = applyDelta(EmotionKind.FEAR, event, m, cap);
        final int s = applyDelta(EmotionKind.STRESS, event, m, cap);
        // As with decay, an event that moves no channel keeps the old timestamp.
        if (h == happiness && a == anger && f == fear && s == stress) {
            return this;
        }
        return new EmotionalState(h, a, f, s, now);
    }

    /** One channel's new value after applying {@code event}'s delta on {@code kind} (scaled + capped). */
    private int applyDelta(final EmotionKind kind, final EmotionEvent event, final EmotionResponseModifiers m,
                            final int cap) {
        final int base = event.baseDelta(kind);
        // A channel the event leaves at 0 is untouched and never consults the personality scale.
        if (base == 0) {
            return value(kind);
        }
        // The direction passed to the scale is the sign of the unscaled delta.
        final double scale = m.deltaScale(kind, event.isSocial(), base > 0);
        // Worked example: a base of 20 at scale 1.3 rounds to 26, a cap of 15 cuts it to 15, and a
        // channel at 90 then clamps to 100.
        int scaled = (int) Math.round(base * scale);
        // Cap by MAGNITUDE, preserving sign so a soothing drop stays a drop.
        scaled = Math.max(-cap, Math.min(cap, scaled));
        return EmotionKind.clamp(value(kind) + scaled);
    }

    // --------------------------------------------------------------- prompt render

    /**
     * A coarse, non-numeric band label for one channel's deviation &mdash; the qualitative register the
     * prompt is allowed to see, so the model never sees a precise number. The label describes how far
     * the emotion sits above calm, not its sign; {@link #renderForPrompt()} pairs it with a per-emotion
     * adjective.
     */
    public String bandLabel(final EmotionKind kind) {
        // Channels never sit below baseline, so the absolute value equals the plain deviation.
        final int over = Math.abs(value(kind) - kind.baseline());
        if (over == 0) {
            return "";
        }
        // Bands: 1-25 slightly, 26-50 somewhat, 51-75 quite, 76-100 very.
        if (over <= 25) {
            return "slightly";
        }
        if (over <= 50) {
            return "somewhat";
        }
        if (over <= 75) {
            return "quite";
        }
        return "very";
    }

    /**
     * Renders the top one or two non-calm emotions as a short qualitative phrase for the system prompt,
     * ordered by greatest deviation (ties by declaration order). Returns an empty string when
     * {@link #isCalm()} &mdash; callers suppress the whole block then. No raw numbers; only band words.
     */
    public String renderForPrompt() {
        if (isCalm()) {
            return "";
        }
        final List<EmotionKind> ranked = new ArrayList<>();
        for (final EmotionKind kind : EmotionKind.values()) {
            if (value(kind) != kind.baseline()) {
                ranked.add(kind);
            }
        }
        // Only the deviation order is reversed; the ordinal tie-break stays ascending, so equal
        // deviations keep declaration order.
        ranked.sort(Comparator
                .comparingInt((EmotionKind k) -> value(k) - k.baseline())
                .reversed()
                .thenComparingInt(EmotionKind::ordinal));

        final StringBuilder phrase = new StringBuilder("currently ");
        // At most two emotions are named. For example, happiness 60, stress 30 and anger 10 render
        // as "currently quite cheerful and somewhat stressed".
        final int mentioned = Math.min(2, ranked.size());
        for (int i = 0; i < mentioned; i++) {
            if (i > 0) {
                phrase.append(" and ");
            }
            final EmotionKind kind = ranked.get(i);
            phrase.append(bandLabel(kind)).append(' ').append(adjective(kind));
        }
        return phrase.toString();
    }

    /** The adjective paired with a band word to describe an emotion. */
    private static String adjective(final EmotionKind kind) {
        return switch (kind) {
            case HAPPINESS -> "cheerful";
            case ANGER -> "irritable";
            case FEAR -> "on edge";
            case STRESS -> "stressed";
        };
    }
}
