package com.daltaren.minecoloniesai.colony;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A strongly-typed record carrying the colony-intelligence domains: identity, population, employment, housing, construction, defense,
 * wellbeing, logistics, and a small social summary.
 *
 * <p>Every domain value is {@code -1} (numeric) / {@code false} (flag) / empty (collection / string) when it is unknown, so the snapshot always
 * renders and never over-claims.
 *
 * <p>The compact constructor replaces any missing domain with its all-unknown value; the employment job histogram is bounded to
 * {@link #MAX_JOB_HISTOGRAM} entries.
 */
public record ColonySnapshot(
        ColonyIdentity identity,
        Population population,
        Employment employment,
        Housing housing,
        Construction construction,
        Defense defense,
        Wellbeing wellbeing,
        Logistics logistics,
        SocialSummary social,
        long capturedGameTime) {

    /** Limit on the job histogram size. */
    public static final int MAX_JOB_HISTOGRAM = 32;

    /** Window (days) covered by the "recent" statistics. */
    public static final int STAT_WINDOW_DAYS = 7;

    /**
     * Food-saturation threshold used for the low-saturation count: a citizen below it needs food,
     * the same line the mind and social talk use.
     */
    public static final int LOW_SATURATION_THRESHOLD = 10;

    /**
     * A null identity becomes ColonyIdentity.unknown(), whose colonyId is -1. Numeric fields are
     * not validated here.
     */
    public ColonySnapshot {
        identity = identity == null ? ColonyIdentity.unknown() : identity;
        population = population == null ? Population.unknown() : population;
        employment = employment == null ? Employment.unknown() : employment;
        housing = housing == null ? Housing.unknown() : housing;
        construction = construction == null ? Construction.unknown() : construction;
        defense = defense == null ? Defense.unknown() : defense;
        wellbeing = wellbeing == null ? Wellbeing.unknown() : wellbeing;
        logistics = logistics == null ? Logistics.unknown() : logistics;
        social = social == null ? SocialSummary.unknown() : social;
    }

    /** A fully-unknown snapshot for {@code colonyId} — the safe fallback when the colony is unresolvable. */
    public static ColonySnapshot empty(int colonyId) {
        // The identity is built by hand so that the requested colonyId survives; unknown() would
        // replace it with -1.
        return new ColonySnapshot(
                new ColonyIdentity(colonyId, "", "", "", -1, "", false, -1),
                Population.unknown(),
                Employment.unknown(),
                Housing.unknown(),
                Construction.unknown(),
                Defense.unknown(),
                Wellbeing.unknown(),
                Logistics.unknown(),
                SocialSummary.unknown(),
                0L);
    }

    /** Identity + activity facts about the colony. */
    public record ColonyIdentity(int colonyId, String name, String dimensionId, String ownerUuid, int colonyDay,
                                 String state, boolean active, int loadedChunkCount) {
        public ColonyIdentity {
            // Null strings become "", so readers never need a null check.
            name = name == null ? "" : name;
            dimensionId = dimensionId == null ? "" : dimensionId;
            ownerUuid = ownerUuid == null ? "" : ownerUuid;
            state = state == null ? "" : state;
        }

        /** All-unknown identity. */
        public static ColonyIdentity unknown() {
            return new ColonyIdentity(-1, "", "", "", -1, "", false, -1);
        }
    }

    /** Headcount facts -- {@code -1} if unknown. */
    public record Population(int current, int max, int potentialMax, int children, int adults) {

        /** All-unknown population (the {@code -1} sentinel). */
        public static Population unknown() {
            return new Population(-1, -1, -1, -1, -1);
        }
    }

    /** Employment facts -- {@code -1} if unknown. */
    public record Employment(int employed, int unemployedAdults, Map<String, Integer> jobHistogram, int idleAtJobCount,
                             int workingCount, int emptyWorkBuildings) {
        public Employment {
            // The histogram is the only snapshot field bounded and cleaned on construction.
            jobHistogram = boundHistogram(jobHistogram);
        }

        /** All-unknown employment (the {@code -1} sentinel). */
        public static Employment unknown() {
            return new Employment(-1, -1, Map.of(), -1, -1, -1);
        }

        /** Keeps at most {@link #MAX_JOB_HISTOGRAM} entries with a non-blank key and a value, clamping negative counts to 0. */
        private static Map<String, Integer> boundHistogram(Map<String, Integer> raw) {
            // Null and empty inputs share one immutable empty map.
            if (raw == null || raw.isEmpty()) {
                return Map.of();
            }
            Map<String, Integer> bounded = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> entry : raw.entrySet()) {
                // The cap is checked before filtering, so it keeps the first 32 valid entries in
                // the source map's iteration order. Which entries survive therefore depends on how
                // the caller's map orders them.
                if (bounded.size() >= MAX_JOB_HISTOGRAM) {
                    break;
                }
                // Entries with a null or blank key, or a null count, are dropped and do not count
                // toward the cap.
                if (entry.getKey() != null && !entry.getKey().isBlank() && entry.getValue() != null) {
                    // Negative counts clamp to zero, so -3 is stored as 0.
                    bounded.put(entry.getKey(), Math.max(0, entry.getValue()));
                }
            }
            // Map.copyOf drops the insertion order built above; the result's iteration order is
            // unspecified.
            return Map.copyOf(bounded);
        }
    }

    /** Housing facts -- {@code -1} if unknown. {@code freeBedSignal} is a signal, not an exact free-bed count. */
    public record Housing(int houseCount, int builtHouseCount, int freeBedSignal, int citizensWithoutBed) {

        /** All-unknown housing. */
        public static Housing unknown() {
            // freeBedSignal is -1 when unknown, like the counts, but it is not a bed count even
            // when known.
            return new Housing(-1, -1, -1, -1);
        }
    }

    /** Construction facts -- {@code -1} if unknown. */
    public record Construction(int totalWorkOrders, int unclaimedWorkOrders, int builderHutsBuilt, int activeBuilders,
                               int maxWorkOrderPriority) {

        /** All-unknown construction. */
        public static Construction unknown() {
            return new Construction(-1, -1, -1, -1, -1);
        }
    }

    /** Defense facts -- {@code -1} / {@code false} if unknown. */
    public record Defense(boolean raided, boolean raidTonight, int raidLevel, int nightsSinceLastRaid,
                          int lostCitizensLastRaid, int guardBuildingsBuilt, int guardCitizens) {

        /** All-unknown defense (the {@code -1} / {@code false} sentinel). */
        public static Defense unknown() {
            // The flags use false for unknown, so an unknown raid state reads the same as "no
            // raid".
            return new Defense(false, false, -1, -1, -1, -1, -1);
        }
    }

    /** Wellbeing facts -- {@code -1} / {@code -1.0} if unknown. */
    public record Wellbeing(double overallHappiness, double averageCitizenHappiness, int sickCount, int hurtCount,
                            int mourningCount, int lowSaturationCount, int needsBetterFoodCount, int deathsRecent,
                            int birthsRecent, int diseasesTreatedRecent) {

        /** All-unknown wellbeing (the {@code -1} / {@code -1.0} sentinel). */
        public static Wellbeing unknown() {
            // The happiness fields use -1.0, not -1, for unknown.
            return new Wellbeing(-1.0d, -1.0d, -1, -1, -1, -1, -1, -1, -1, -1);
        }
    }

    /** Logistics facts -- {@code -1} / false if unknown. */
    public record Logistics(boolean hasWarehouse, int warehouseCount, int builtBuildings, int foodServedRecent,
                            int itemsDeliveredRecent, int openRequestSignal) {

        /** All-unknown logistics (the {@code -1} / {@code false} sentinel). */
        public static Logistics unknown() {
            return new Logistics(false, -1, -1, -1, -1, -1);
        }
    }

    /** A small social summary. */
    public record SocialSummary(int cliqueCount, int isolateCount, int averageSentiment, String moodPhrase) {

        /** Sentinel for "no sentiment known". */
        public static final int NO_SENTIMENT = -101;

        public SocialSummary {
            // Only moodPhrase is null-guarded; the counts are stored as given.
            moodPhrase = moodPhrase == null ? "" : moodPhrase;
        }

        /** All-unknown social summary (the {@link #NO_SENTIMENT} sentinel). */
        public static SocialSummary unknown() {
            // Unknown sentiment is NO_SENTIMENT, not the -1 used elsewhere, so check it against
            // the constant.
            return new SocialSummary(-1, -1, NO_SENTIMENT, "");
        }
    }
}
