package com.daltaren.minecoloniesai.citizen;

import java.util.Locale;

/**
 * Observation logic that turns citizen state into memories on a {@link CitizenProfile}. The methods
 * here work only on the profile and primitives.
 */
public final class CitizenObserver {

    /** MineColonies' placeholder job path, meaning "no job assigned". */
    private static final String PLACEHOLDER_JOB = "placeholder";

    /** Minimum game ticks between two remembered chats with the same player. */
    public static final long PLAYER_INTERACTION_COOLDOWN_TICKS = 12_000L;
    /** Minimum game ticks between two remembered injury events. */
    public static final long INJURY_COOLDOWN_TICKS = 24_000L;
    /** Health fraction at or above which a citizen is considered "healthy" for drop detection. */
    public static final float INJURY_HIGH_RATIO = 0.75F;
    /** Health fraction at or below which a citizen is considered "badly hurt" after a drop. */
    public static final float INJURY_LOW_RATIO = 0.40F;

    /**
     * Static helpers only. This class is not instantiable.
     */
    private CitizenObserver() {
    }

    /**
     * Records a one-time join event when the citizen first becomes known, and a come-of-age
     * event on the child→adult transition.
     */
    public static void observeLifecycle(CitizenProfile profile, boolean isChild, String colonyName, long gameTime, long day) {
        // The flag is set right after recording, so the join memory is written at most once per
        // profile.
        if (!profile.isJoinAnnounced()) {
            profile.remember(gameTime, "LIFE_EVENT", "I joined the colony '" + colonyName + "' on day " + day + ".");
            profile.markJoinAnnounced();
        }
        // This relies on the previous call's stored state. The transition is recorded once because
        // setWasChild runs after the comparison.
        if (profile.wasChild() && !isChild) {
            profile.remember(gameTime, "LIFE_EVENT", "I came of age and became an adult citizen on day " + day + ".");
        }
        profile.setWasChild(isChild);
    }

    /**
     * Records a job assignment/swap/end when the display job changes: a first job is recorded as an
     * assignment, a change records a swap, and a drop to unemployed records that too.
     */
    public static void observeJob(CitizenProfile profile, String rawJobPath, long gameTime, long day) {
        // Both sides are compared in display form. Blank, placeholder and differently cased paths
        // of the same job do not count as a change.
        String newJob = displayJob(rawJobPath);
        String oldJob = profile.lastKnownJob();
        if (newJob.equals(oldJob)) {
            return;
        }
        if (newJob.isEmpty()) {
            if (!oldJob.isEmpty()) {
                profile.remember(gameTime, "JOB", "I am no longer working as a " + oldJob + ".");
            }
        } else if (oldJob.isEmpty()) {
            profile.remember(gameTime, "JOB", "I became a " + newJob + " on day " + day + ".");
        } else {
            profile.remember(gameTime, "JOB", "I changed jobs from " + oldJob + " to " + newJob + " on day " + day + ".");
        }
        // The new value is stored even when it is "", so a later job counts as a first assignment
        // again.
        profile.setLastKnownJob(newJob);
    }

    /**
     * Detects a significant health swing (≥{@link #INJURY_HIGH_RATIO} → ≤{@link #INJURY_LOW_RATIO})
     * that passes the injury cooldown, records it once, and always advances the baseline. A
     * negative {@code healthRatio} (unknown) never triggers or disturbs the baseline.
     *
     * @return {@code true} when an injury event was newly recorded
     */
    public static boolean observeHealth(CitizenProfile profile, float healthRatio, long gameTime) {
        // A negative ratio means unknown. It returns before the baseline is touched.
        if (healthRatio < 0F) {
            return false;
        }
        float previous = profile.lastHealthRatio();
        if (previous < 0F) {
            // First observation: just set the baseline, even if the citizen is low right now.
            profile.setLastHealthRatio(healthRatio);
            return false;
        }
        // Only a jump between consecutive observations counts. 0.80 → 0.30 triggers, 0.70 → 0.30
        // does not, and 0.80 → 0.60 → 0.30 does not, because the baseline moves each call.
        boolean significantDrop = previous >= INJURY_HIGH_RATIO
                && healthRatio <= INJURY_LOW_RATIO
                && cooldownPassed(profile.lastInjuryGameTime(), gameTime);
        if (significantDrop) {
            // 24000 ticks per in-game day.
            long day = gameTime / 24_000L;
            profile.remember(gameTime, "HEALTH", "I was badly hurt on day " + day + " and need time to recover.");
            profile.setLastInjuryGameTime(gameTime);
        }
        // The baseline advances even when the drop was blocked by the cooldown, so that drop is
        // never recorded later.
        profile.setLastHealthRatio(healthRatio);
        return significantDrop;
    }

    /**
     * Normalizes a raw MineColonies job path into a stable display name ("farmer" → "Farmer").
     *
     * @param rawJobPath the raw job path, possibly empty or the placeholder job
     * @return the display job name, or an empty string when unemployed
     */
    public static String displayJob(String rawJobPath) {
        if (rawJobPath == null || rawJobPath.isBlank() || rawJobPath.equals(PLACEHOLDER_JOB)) {
            return "";
        }
        // CamelCase is split before lowercasing, because it needs the original case. Example:
        // "stoneMason" → "stone Mason" → "Stone Mason"; "fletcher_apprentice" → "Fletcher
        // Apprentice".
        String spaced = rawJobPath.replace('_', ' ').replaceAll("([a-z])([A-Z])", "$1 $2");
        StringBuilder result = new StringBuilder();
        // Locale.ROOT keeps casing independent of the server locale. Empty tokens are skipped.
        for (String word : spaced.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
        }
        return result.toString().trim();
    }

    /**
     * Decides whether an interaction with this specific player is worth remembering: it passes the
     * per-player cooldown once enough game ticks have elapsed since the last remembered chat.
     *
     * @return {@code true} when a new conversation memory should be recorded
     */
    public static boolean shouldRecordPlayerInteraction(CitizenProfile profile, String playerKey, long gameTime) {
        long last = profile.lastPlayerInteractionTime(playerKey);
        // Long.MIN_VALUE means never. It must be tested first, because gameTime - Long.MIN_VALUE
        // overflows to a negative value.
        return last == Long.MIN_VALUE || gameTime - last >= PLAYER_INTERACTION_COOLDOWN_TICKS;
    }

    /** Marks that an interaction with this player was remembered at {@code gameTime}. */
    public static void markPlayerInteraction(CitizenProfile profile, String playerKey, long gameTime) {
        profile.markPlayerInteraction(playerKey, gameTime);
    }

    /** Builds the descriptive conversation memory text for an observed player interaction. */
    public static String playerInteractionText(String playerName, PlayerConversationIntent intent, long day) {
        // An exhaustive switch over the enum, so a new intent will not compile until it gets a
        // case. A null intent throws.
        return switch (intent) {
            case GREETING -> "I greeted player " + playerName + " on day " + day + ".";
            case WELLBEING -> "Player " + playerName + " asked how I was doing on day " + day + ".";
            case WORK -> "Player " + playerName + " asked about my work on day " + day + ".";
            case THANKS -> "Player " + playerName + " thanked me on day " + day + ".";
            case HELP -> "Player " + playerName + " asked for my help on day " + day + ".";
            case QUESTION -> "Player " + playerName + " asked me a question on day " + day + ".";
            case INSULT -> "Player " + playerName + " spoke harshly to me on day " + day + ".";
            case GENERAL -> "I had a conversation with player " + playerName + " on day " + day + ".";
        };
    }

    /** True when a cooldown-gated event is new, or enough game ticks have passed since the last one. */
    private static boolean cooldownPassed(long lastEvent, long gameTime) {
        // Same sentinel rule as the player cooldown, but with the 24000-tick injury window.
        return lastEvent == Long.MIN_VALUE || gameTime - lastEvent >= INJURY_COOLDOWN_TICKS;
    }
}
