/*
 * Holds the tunable limits for colony pressure checks. The compact constructor clamps each value
 * into a fixed range and forces every higher-severity limit to be no less severe than its medium
 * one. defaults() supplies the built-in set.
 */
package com.daltaren.minecoloniesai.colony;

/**
 * Threshold configuration. The compact constructor clamps every value into range and keeps each
 * higher-severity threshold at or beyond its lower-severity one. {@link #defaults()} gives the
 * built-in values.
 */
public record ColonyThresholds(
        int raidLevelPerExpectedGuard,
        int unclaimedForBacklogMedium,
        int unclaimedForBacklogHigh,
        int unclaimedPerBuilderBottleneck,
        int recentDeathsLow,
        int recentDeathsMedium,
        int recentDeathsHigh,
        int housingShortageMedium,
        int housingShortageHigh,
        double unemploymentFractionMedium,
        double unemploymentFractionHigh,
        double sicknessFractionMedium,
        double sicknessFractionHigh,
        double foodPressureFractionMedium,
        double foodPressureFractionHigh,
        double lowHappinessMedium,
        double lowHappinessHigh,
        double socialInstabilitySentiment,
        double socialInstabilityIsolateFraction,
        double openRequestFractionMedium,
        double openRequestFractionHigh) {

    public ColonyThresholds {
        // At least 1, so using this value as a divisor per expected guard can never hit zero.
        raidLevelPerExpectedGuard = clampInt(raidLevelPerExpectedGuard, 1, 100);
        unclaimedForBacklogMedium = clampInt(unclaimedForBacklogMedium, 1, 1000);
        // The medium value is the lower bound. Example: medium 10 and high 5 make high 10, so high
        // is never below medium.
        unclaimedForBacklogHigh = clampInt(unclaimedForBacklogHigh, unclaimedForBacklogMedium, 2000);
        unclaimedPerBuilderBottleneck = clampInt(unclaimedPerBuilderBottleneck, 1, 1000);
        recentDeathsLow = clampInt(recentDeathsLow, 1, 1000);
        recentDeathsMedium = clampInt(recentDeathsMedium, recentDeathsLow, 2000);
        recentDeathsHigh = clampInt(recentDeathsHigh, recentDeathsMedium, 4000);
        housingShortageMedium = clampInt(housingShortageMedium, 1, 1000);
        housingShortageHigh = clampInt(housingShortageHigh, housingShortageMedium, 2000);
        unemploymentFractionMedium = clampFraction(unemploymentFractionMedium);
        // max runs before the clamp. Example: medium 1.5 clamps to 1.0, high max(0.3, 1.5) = 1.5
        // also clamps to 1.0, so the order holds.
        unemploymentFractionHigh = clampFraction(Math.max(unemploymentFractionHigh, unemploymentFractionMedium));
        sicknessFractionMedium = clampFraction(sicknessFractionMedium);
        sicknessFractionHigh = clampFraction(Math.max(sicknessFractionHigh, sicknessFractionMedium));
        foodPressureFractionMedium = clampFraction(foodPressureFractionMedium);
        foodPressureFractionHigh = clampFraction(Math.max(foodPressureFractionHigh, foodPressureFractionMedium));
        lowHappinessMedium = clampDouble(lowHappinessMedium, 0.0D, 10.0D);
        // Lower happiness is worse, so the high limit is capped at the medium one with min instead
        // of max. Example: medium 5.0 and high 6.0 make high 5.0.
        lowHappinessHigh = clampDouble(Math.min(lowHappinessHigh, lowHappinessMedium), 0.0D, 10.0D);
        // Kept in -100 to 0, so the instability sentiment limit is never positive.
        socialInstabilitySentiment = clampDouble(socialInstabilitySentiment, -100.0D, 0.0D);
        socialInstabilityIsolateFraction = clampFraction(socialInstabilityIsolateFraction);
        openRequestFractionMedium = clampFraction(openRequestFractionMedium);
        openRequestFractionHigh = clampFraction(Math.max(openRequestFractionHigh, openRequestFractionMedium));
    }

    public static ColonyThresholds defaults() {
        // Every argument still passes through the compact constructor's clamps.
        return new ColonyThresholds(8,        // raid level per expected guard
                3, 8,                        // unclaimed backlog medium/high
                4,                           // unclaimed per builder bottleneck
                1, 3, 5,                     // recent deaths l/m/h
                3, 6,                        // housing shortage m/h
                0.15D, 0.30D,                // unemployment fraction m/h
                0.10D, 0.25D,                // sickness fraction m/h
                0.20D, 0.40D,                // food pressure fraction m/h
                5.0D, 3.5D,                  // low happiness m/h
                -15.0D, 0.40D,               // social instability: sentiment, isolate fraction
                0.30D, 0.60D);               // open request fraction m/h
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clampFraction(double value) {
        return clampDouble(value, 0.0D, 1.0D);
    }
}
