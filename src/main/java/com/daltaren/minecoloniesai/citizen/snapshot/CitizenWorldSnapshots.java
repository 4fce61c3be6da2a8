package com.daltaren.minecoloniesai.citizen.snapshot;

/**
 * Small deterministic projections of the model-facing snapshot. Automation advisors should consume these
 * stable vocabularies instead of re-deriving state from Java enums such as {@code AgeStage.CHILD} or
 * from raw ticks / sentinel coordinates / MineColonies saturation points.
 */
public final class CitizenWorldSnapshots {

    /**
     * Length of one Minecraft day in ticks.
     */
    private static final long TICKS_PER_DAY = 24_000L;

    /** The saturation value is absent / NaN, or the maximum is not positive. */
    public static final String NOURISHMENT_UNKNOWN = "unknown";
    /** No nourishment remains. */
    public static final String NOURISHMENT_STARVING = "starving";
    /** Below 25% of full. */
    public static final String NOURISHMENT_VERY_HUNGRY = "very hungry";
    /** Below 50% of full. */
    public static final String NOURISHMENT_HUNGRY = "hungry";
    /** Below 75% of full. */
    public static final String NOURISHMENT_ADEQUATE = "adequately fed";
    /** At least 75% of full, but not full. */
    public static final String NOURISHMENT_WELL_FED = "well fed";
    public static final String NOURISHMENT_FULL = "full";

    private CitizenWorldSnapshots() {
    }

    /**
     * Converts Minecraft day time into a phase:
     * dawn 23000–999, morning 1000–5999, afternoon 6000–11999,
     * evening 12000–13499, night 13500–22999.
     */
    public static DayPhase dayPhase(long dayTime) {
        // floorMod maps negative times into the day; for example -1000 becomes 23000, which is
        // DAWN.
        long t = Math.floorMod(dayTime, TICKS_PER_DAY);
        // Dawn wraps across midnight (23000..23999 and 0..999), so it is the fall-through case.
        if (t >= 1_000L && t < 23_000L) {
            if (t < 6_000L) {
                return DayPhase.MORNING;
            }
            if (t < 12_000L) {
                return DayPhase.AFTERNOON;
            }
            if (t < 13_500L) {
                return DayPhase.EVENING;
            }
            return DayPhase.NIGHT;
        }
        return DayPhase.DAWN;
    }

    public static AgeStage ageStage(boolean child) {
        return child ? AgeStage.CHILD : AgeStage.ADULT;
    }

    /** A position is stale when the citizen's entity is not loaded. */
    public static boolean isPositionStale(boolean entityLoaded) {
        return !entityLoaded;
    }

    /**
     * The canonical invisible-citizen sentinel is the origin. Positions matching it are treated as
     * false anchors and must not be surfaced as facts the model could reason from.
     */
    public static boolean isOriginPlaceholder(int x, int y, int z) {
        // A real block at 0,0,0 is dropped the same way as the sentinel.
        return x == 0 && y == 0 && z == 0;
    }

    /**
     * Converts a MineColonies saturation amount to the semantic food-state label, by its ratio to
     * {@code maxSaturation}. A citizen whose saturation reaches or exceeds {@code maxSaturation} is
     * "full", not "well fed".
     */
    public static String nourishmentLabel(double saturation, double maxSaturation) {
        // Checked first so that the division below never runs on a zero or negative maximum.
        if (Double.isNaN(saturation) || Double.isNaN(maxSaturation) || maxSaturation <= 0D) {
            return NOURISHMENT_UNKNOWN;
        }
        double ratio = saturation / maxSaturation;
        // Negative saturation is also reported as starving.
        if (ratio <= 0D) {
            return NOURISHMENT_STARVING;
        }
        if (ratio < 0.25D) {
            return NOURISHMENT_VERY_HUNGRY;
        }
        if (ratio < 0.5D) {
            return NOURISHMENT_HUNGRY;
        }
        if (ratio < 0.75D) {
            return NOURISHMENT_ADEQUATE;
        }
        // With a maximum of 60, 59 gives about 0.98, which is "well fed". 60 or more is "full".
        if (ratio < 1D) {
            return NOURISHMENT_WELL_FED;
        }
        return NOURISHMENT_FULL;
    }
}
