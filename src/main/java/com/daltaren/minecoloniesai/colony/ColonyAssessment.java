/*
 * Turns one colony snapshot into two ranked lists of findings and a 0..100 pressure score, with no
 * randomness. assess calls each need detector and each opportunity detector once, in a fixed
 * order. Each detector reads one or two snapshot sections and returns a Finding or null.
 * addIfPresent keeps only non-null findings whose severity is not NONE. Needs are then sorted by
 * severity and kind, opportunities by kind alone, and the score is the sum of the need weights.
 * Many detectors treat a negative snapshot value as unknown and either skip it or leave it out of
 * the evidence.
 */
package com.daltaren.minecoloniesai.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Deterministic, in-mod evaluation of a {@link ColonySnapshot} that produces ranked
 * needs (problems) and opportunities (slack worth using). No MineColonies API calls,
 * no randomness — the same snapshot and thresholds always yield the same result.
 */
public record ColonyAssessment(List<Finding> needs, List<Finding> opportunities, int pressureScore) {

    /**
     * bound keeps only the first entries up to this cap. assess adds at most fifteen needs and
     * five opportunities, so the cap only matters for lists passed straight to the constructor.
     */
    public static final int MAX_FINDINGS = 24;

    /**
     * Runs on every construction, including empty() and the result of assess, so any instance
     * holds unmodifiable, size-capped lists.
     */
    public ColonyAssessment {
        needs = bound(needs);
        opportunities = bound(opportunities);
        // Clamps to 0..100 whatever the caller passes: -5 becomes 0 and 140 becomes 100.
        pressureScore = Math.max(0, Math.min(100, pressureScore));
    }

    public static ColonyAssessment empty() {
        return new ColonyAssessment(List.of(), List.of(), 0);
    }

    /**
     * One ranked observation about the colony.
     *
     * @param kind      stable {@link ColonyNeedKind} or {@link ColonyOpportunityKind} name
     * @param severity  how urgent the observation is
     * @param evidence  the concrete, bounded facts that produced it
     * @param source    whether it came from authoritative state or a derived heuristic
     * @param actionable strictly {@code true} when a colony command could plausibly help
     */
    public record Finding(String kind, Severity severity, List<String> evidence,
                          Source source, boolean actionable) {

        /**
         * The evidence cap counts only kept lines, so blank or null entries do not use up a slot.
         */
        public static final int MAX_EVIDENCE = 3;

        /**
         * The cap applies after stripping, so leading and trailing spaces never count against the
         * 120 characters.
         */
        public static final int MAX_EVIDENCE_CHARS = 120;

        public Finding {
            // A null kind becomes an empty string so that the kind tie-break in the sorts never
            // compares against null.
            kind = kind == null ? "" : kind;
            // A null severity becomes NONE, which addIfPresent then drops, and it keeps ordinal()
            // in the needs sort from being called on null.
            severity = severity == null ? Severity.NONE : severity;
            source = source == null ? Source.DERIVED : source;
            evidence = boundEvidence(evidence);
        }

        /**
         * Keeps the first three non-blank lines in input order, each stripped and cut to 120
         * characters. For example, ["", " a ", null, "b", "c", "d"] yields ["a", "b", "c"].
         */
        private static List<String> boundEvidence(List<String> raw) {
            if (raw == null || raw.isEmpty()) {
                return List.of();
            }
            List<String> out = new ArrayList<>();
            for (String line : raw) {
                // The size check comes before the blank check, so the loop stops as soon as three
                // lines are kept, and any remaining input is ignored.
                if (out.size() >= MAX_EVIDENCE) {
                    break;
                }
                if (line == null || line.isBlank()) {
                    continue;
                }
                String trimmed = line.strip();
                // A 150-character stripped line keeps only its first 120 characters. Shorter lines
                // are kept whole.
                out.add(trimmed.length() > MAX_EVIDENCE_CHARS
                        ? trimmed.substring(0, MAX_EVIDENCE_CHARS) : trimmed);
            }
            // Nulls were skipped above, so List.copyOf never sees a null element here, and the
            // returned list is unmodifiable.
            return List.copyOf(out);
        }
    }

    /**
     * Evaluates a snapshot with explicit thresholds. A null snapshot yields
     * {@link #empty()}; null thresholds fall back to defaults.
     */
    public static ColonyAssessment assess(ColonySnapshot snapshot, ColonyThresholds thresholds) {
        // A null snapshot gives an empty assessment, with no findings and a score of 0.
        if (snapshot == null) {
            return empty();
        }
        ColonyThresholds t = thresholds == null ? ColonyThresholds.defaults() : thresholds;

        // The order of these calls has no effect on the final ranking, because the list is sorted
        // afterwards.
        List<Finding> needs = new ArrayList<>();
        addIfPresent(needs, activeThreat(snapshot.defense()));
        addIfPresent(needs, raidIncoming(snapshot.defense()));
        addIfPresent(needs, guardShortage(snapshot.defense(), t));
        addIfPresent(needs, recentLosses(snapshot.wellbeing(), t));
        addIfPresent(needs, foodPressure(snapshot.population(), snapshot.wellbeing(), t));
        addIfPresent(needs, housingShortage(snapshot.housing(), t));
        addIfPresent(needs, unemployment(snapshot.population(), snapshot.employment(), t));
        // workerShortage needs zero unemployed adults and underusedInfrastructure needs at least
        // one, so at most one of these two fires.
        addIfPresent(needs, workerShortage(snapshot.employment()));
        addIfPresent(needs, underusedInfrastructure(snapshot.employment()));
        addIfPresent(needs, builderBottleneck(snapshot.construction(), t));
        addIfPresent(needs, constructionBacklog(snapshot.construction(), t));
        addIfPresent(needs, requestBacklog(snapshot.logistics(), t));
        addIfPresent(needs, sicknessWave(snapshot.population(), snapshot.wellbeing(), t));
        addIfPresent(needs, lowHappiness(snapshot.wellbeing(), t));
        addIfPresent(needs, socialInstability(snapshot.population(), snapshot.social(), t));

        List<Finding> opportunities = new ArrayList<>();
        // idleWorkers repeats the unemployment count as an opportunity. Likewise,
        // productionHeadroom fires under exactly the same condition as underusedInfrastructure.
        addIfPresent(opportunities, idleWorkers(snapshot.employment()));
        addIfPresent(opportunities, housingHeadroom(snapshot.housing(), snapshot.population()));
        addIfPresent(opportunities, expansionCapacity(snapshot.population()));
        addIfPresent(opportunities, productionHeadroom(snapshot.employment()));
        addIfPresent(opportunities, socialCohesion(snapshot.population(), snapshot.social(), t));

        // Rank: highest severity first; alphabetical kind as a stable deterministic tie-break.
        needs.sort(Comparator.<Finding>comparingInt(f -> -f.severity().ordinal())
                .thenComparing(Finding::kind));
        // Every opportunity detector uses LOW severity, so sorting by kind alone gives a stable
        // order.
        opportunities.sort(Comparator.comparing(Finding::kind));

        // Each kept need adds its severity's pressure weight. The total is capped at 100 here and
        // clamped again by the constructor.
        int raw = 0;
        for (Finding f : needs) {
            raw += f.severity().pressureWeight();
        }
        return new ColonyAssessment(needs, opportunities, Math.min(100, raw));
    }

    // ===== detectors =====

    private static Finding activeThreat(ColonySnapshot.Defense d) {
        // Fires only while a raid is in progress. It is marked not actionable, since there is
        // nothing to command while a raid is underway.
        if (!d.raided()) {
            return null;
        }
        // Losses in the last raid raise the finding from HIGH to CRITICAL.
        Severity severity = d.lostCitizensLastRaid() > 0 ? Severity.CRITICAL : Severity.HIGH;
        List<String> evidence = new ArrayList<>();
        evidence.add("a raid is in progress");
        // A negative raid level is left out of the evidence rather than shown.
        if (d.raidLevel() >= 0) {
            evidence.add("raid level " + d.raidLevel());
        }
        if (d.lostCitizensLastRaid() > 0) {
            evidence.add(d.lostCitizensLastRaid() + " citizen(s) lost in the last raid");
        }
        return new Finding(ColonyNeedKind.ACTIVE_THREAT.name(), severity, evidence,
                Source.AUTHORITATIVE, false);
    }

    private static Finding raidIncoming(ColonySnapshot.Defense d) {
        // Skipped while a raid is already in progress, so this finding and ACTIVE_THREAT never
        // appear together.
        if (d.raided() || !d.raidTonight()) {
            return null;
        }
        // Escalate only when no guard building is built.
        boolean noGuardTower = d.guardBuildingsBuilt() == 0;
        // Without a guard building an expected raid is HIGH; otherwise it is MEDIUM.
        Severity severity = noGuardTower ? Severity.HIGH : Severity.MEDIUM;
        List<String> evidence = new ArrayList<>();
        evidence.add("a raid is expected tonight");
        if (d.raidLevel() >= 0) {
            evidence.add("raid level " + d.raidLevel());
        }
        if (noGuardTower) {
            evidence.add("no guard building is built");
        }
        return new Finding(ColonyNeedKind.RAID_INCOMING.name(), severity, evidence,
                Source.AUTHORITATIVE, true);
    }

    private static Finding guardShortage(ColonySnapshot.Defense d, ColonyThresholds t) {
        // Needs a positive raid level and a known guard count to reason about strength.
        if (d.raidLevel() <= 0 || d.guardCitizens() < 0) {
            return null;
        }
        // The expected guard count is at least 1. For example, raid level 5 with 2 levels per
        // guard gives ceilDiv(5, 2) = 3 guards.
        int expected = Math.max(1, ceilDiv(d.raidLevel(), t.raidLevelPerExpectedGuard()));
        boolean noTower = d.guardBuildingsBuilt() == 0;
        int deficit = Math.max(0, expected - d.guardCitizens());
        // No finding is produced only when the guard count is enough and at least one guard
        // building exists.
        if (deficit == 0 && !noTower) {
            return null;
        }
        Severity severity;
        // A missing guard building is HIGH regardless of deficit. For example, with 3 guards
        // expected: 0 guards (deficit 3) is HIGH, and 1 or 2 guards is MEDIUM, because expected/2
        // = 1. LOW needs at least 4 expected, such as 4 expected with a deficit of 1.
        if (noTower) {
            severity = Severity.HIGH;
        } else if (deficit >= expected) {
            severity = Severity.HIGH;
        } else if (deficit >= Math.max(1, expected / 2)) {
            severity = Severity.MEDIUM;
        } else {
            severity = Severity.LOW;
        }
        List<String> evidence = new ArrayList<>();
        evidence.add("raid level " + d.raidLevel() + ", ~" + expected
                + " guard(s) expected, have " + d.guardCitizens());
        if (noTower) {
            evidence.add("no guard building is built");
        }
        return new Finding(ColonyNeedKind.GUARD_SHORTAGE.name(), severity, evidence,
                Source.DERIVED, true);
    }

    private static Finding recentLosses(ColonySnapshot.Wellbeing w, ColonyThresholds t) {
        // Fewer deaths than the low threshold gives no finding. At or above it, the count is
        // banded by the medium and high thresholds.
        if (w.deathsRecent() < t.recentDeathsLow()) {
            return null;
        }
        Severity severity;
        if (w.deathsRecent() >= t.recentDeathsHigh()) {
            severity = Severity.HIGH;
        } else if (w.deathsRecent() >= t.recentDeathsMedium()) {
            severity = Severity.MEDIUM;
        } else {
            severity = Severity.LOW;
        }
        return new Finding(ColonyNeedKind.RECENT_LOSSES.name(), severity,
                List.of(w.deathsRecent() + " citizen death(s) in the last 7 days"),
                Source.DERIVED, false);
    }

    private static Finding foodPressure(ColonySnapshot.Population p, ColonySnapshot.Wellbeing w,
                                        ColonyThresholds t) {
        int adults = p.adults();
        // Unknown negative counts are treated as zero for the arithmetic below.
        int hungry = Math.max(0, w.lowSaturationCount());
        int wantsBetter = Math.max(0, w.needsBetterFoodCount());
        // Skipped when there are no adults or both counts are unknown. If only one count is
        // unknown, it counts as zero.
        if (adults <= 0 || (w.lowSaturationCount() < 0 && w.needsBetterFoodCount() < 0)) {
            return null;
        }
        // The fraction is hungry adults over all adults. For example, 4 of 10 adults gives 0.4,
        // which is compared against the high and then the medium thresholds.
        double frac = (double) hungry / adults;
        Severity severity;
        if (frac >= t.foodPressureFractionHigh()) {
            severity = Severity.HIGH;
        } else if (frac >= t.foodPressureFractionMedium()) {
            severity = Severity.MEDIUM;
        } else if (wantsBetter > 0 || hungry > 0) {
            severity = Severity.LOW;
        } else {
            return null;
        }
        List<String> evidence = new ArrayList<>();
        evidence.add(hungry + " of " + adults + " adults are hungry");
        if (wantsBetter > 0) {
            evidence.add(wantsBetter + " want better food");
        }
        return new Finding(ColonyNeedKind.FOOD_PRESSURE.name(), severity, evidence,
                Source.DERIVED, true);
    }

    private static Finding housingShortage(ColonySnapshot.Housing h, ColonyThresholds t) {
        // Only a positive count of citizens without a bed triggers this finding. The count is then
        // banded by the medium and high thresholds.
        if (h.citizensWithoutBed() <= 0) {
            return null;
        }
        Severity severity;
        if (h.citizensWithoutBed() >= t.housingShortageHigh()) {
            severity = Severity.HIGH;
        } else if (h.citizensWithoutBed() >= t.housingShortageMedium()) {
            severity = Severity.MEDIUM;
        } else {
            severity = Severity.LOW;
        }
        List<String> evidence = new ArrayList<>();
        evidence.add(h.citizensWithoutBed() + " citizen(s) without a bed");
        // The free-bed signal is read as 0 here and as 1 in housingHeadroom. Any other value adds
        // nothing in either place.
        if (h.freeBedSignal() == 0) {
            evidence.add("no house has a spare bed");
        }
        if (h.builtHouseCount() >= 0) {
            evidence.add(h.builtHouseCount() + " house(s) built");
        }
        return new Finding(ColonyNeedKind.HOUSING_SHORTAGE.name(), severity, evidence,
                Source.DERIVED, true);
    }

    private static Finding unemployment(ColonySnapshot.Population p,
                                        ColonySnapshot.Employment e, ColonyThresholds t) {
        int adults = p.adults();
        // Needs known adults and a known unemployed count. A value of zero unemployed is rejected
        // separately, just below.
        if (adults <= 0 || e.unemployedAdults() < 0) {
            return null;
        }
        if (e.unemployedAdults() == 0) {
            return null;
        }
        // For example, 3 jobless of 12 adults gives 0.25, which is compared against the
        // unemployment thresholds.
        double frac = (double) e.unemployedAdults() / adults;
        Severity severity;
        if (frac >= t.unemploymentFractionHigh()) {
            severity = Severity.HIGH;
        } else if (frac >= t.unemploymentFractionMedium()) {
            severity = Severity.MEDIUM;
        } else {
            severity = Severity.LOW;
        }
        return new Finding(ColonyNeedKind.UNEMPLOYMENT.name(), severity,
                List.of(e.unemployedAdults() + " of " + adults + " adults have no job"),
                Source.DERIVED, true);
    }

    private static Finding workerShortage(ColonySnapshot.Employment e) {
        // Requires empty work buildings and a known unemployed count. Three or more empty
        // buildings raises the severity to MEDIUM.
        if (e.emptyWorkBuildings() <= 0 || e.unemployedAdults() < 0) {
            return null;
        }
        if (e.unemployedAdults() > 0) {
            return null; // underusedInfrastructure covers this; avoid double-flagging.
        }
        Severity severity = e.emptyWorkBuildings() >= 3 ? Severity.MEDIUM : Severity.LOW;
        return new Finding(ColonyNeedKind.WORKER_SHORTAGE.name(), severity,
                List.of(e.emptyWorkBuildings() + " built work building(s) have nobody assigned,"
                        + " and no citizen is free"),
                Source.DERIVED, true);
    }

    private static Finding underusedInfrastructure(ColonySnapshot.Employment e) {
        if (e.emptyWorkBuildings() <= 0 || e.unemployedAdults() <= 0) {
            return null;
        }
        // Only as many buildings as there are free citizens can be filled. For example, 5 empty
        // buildings and 2 free citizens give 2, so the severity is LOW.
        int fixable = Math.min(e.emptyWorkBuildings(), e.unemployedAdults());
        Severity severity = fixable >= 3 ? Severity.MEDIUM : Severity.LOW;
        return new Finding(ColonyNeedKind.UNDERUSED_INFRASTRUCTURE.name(), severity,
                List.of(e.emptyWorkBuildings() + " empty work building(s), "
                        + e.unemployedAdults() + " free citizen(s)"),
                Source.DERIVED, true);
    }

    private static Finding builderBottleneck(ColonySnapshot.Construction c, ColonyThresholds t) {
        // An unknown backlog or builder count gives no finding. The unclaimed count must also
        // reach the backlog medium threshold.
        if (c.unclaimedWorkOrders() < 0 || c.activeBuilders() < 0) {
            return null;
        }
        if (c.unclaimedWorkOrders() < t.unclaimedForBacklogMedium()) {
            return null;
        }
        // Integer division gives the unclaimed orders per builder. For example, 7 orders for 2
        // builders gives 3. With no builders, the whole backlog counts against nobody.
        int perBuilder = c.activeBuilders() == 0
                ? c.unclaimedWorkOrders()
                : c.unclaimedWorkOrders() / Math.max(1, c.activeBuilders());
        // With builders present, a load under the per-builder threshold is not a bottleneck,
        // whatever the backlog size.
        if (c.activeBuilders() > 0 && perBuilder < t.unclaimedPerBuilderBottleneck()) {
            return null;
        }
        // HIGH when there are no builders, or when each builder's load is at least twice the
        // threshold. For example, with a threshold of 3, 12 orders for 2 builders gives 6, which
        // is HIGH.
        Severity severity = (c.activeBuilders() == 0
                || perBuilder >= t.unclaimedPerBuilderBottleneck() * 2)
                ? Severity.HIGH : Severity.MEDIUM;
        return new Finding(ColonyNeedKind.BUILDER_BOTTLENECK.name(), severity,
                List.of(c.activeBuilders() + " active builder(s) for "
                        + c.unclaimedWorkOrders() + " unclaimed work order(s)"),
                Source.DERIVED, true);
    }

    private static Finding constructionBacklog(ColonySnapshot.Construction c, ColonyThresholds t) {
        // Compares total orders, claimed ones included, against the same medium threshold that
        // gates unclaimed orders. This finding never goes above MEDIUM.
        if (c.totalWorkOrders() < t.unclaimedForBacklogMedium()) {
            return null;
        }
        Severity severity = c.totalWorkOrders() >= t.unclaimedForBacklogHigh()
                ? Severity.MEDIUM : Severity.LOW;
        List<String> evidence = new ArrayList<>();
        // An unknown unclaimed count is shown as 0 rather than -1.
        evidence.add(c.totalWorkOrders() + " work order(s) queued, "
                + Math.max(0, c.unclaimedWorkOrders()) + " unclaimed");
        if (c.maxWorkOrderPriority() >= 0) {
            evidence.add("highest priority " + c.maxWorkOrderPriority());
        }
        return new Finding(ColonyNeedKind.CONSTRUCTION_BACKLOG.name(), severity, evidence,
                Source.DERIVED, true);
    }

    private static Finding requestBacklog(ColonySnapshot.Logistics l, ColonyThresholds t) {
        if (l.openRequestSignal() <= 0) {
            return null; // -1 (unknown) or 0 (none) yield nothing.
        }
        // The denominator is never smaller than the open count, so the fraction is at most 1. For
        // example, 4 open with 20 buildings gives 0.2. When the building count is zero or unknown,
        // the fraction is 1.
        int denom = Math.max(l.openRequestSignal(),
                l.builtBuildings() > 0 ? l.builtBuildings() : l.openRequestSignal());
        double frac = (double) l.openRequestSignal() / denom;
        Severity severity;
        if (frac >= t.openRequestFractionHigh()) {
            severity = Severity.MEDIUM;
        } else if (frac >= t.openRequestFractionMedium() || l.openRequestSignal() >= 3) {
            severity = Severity.LOW;
        } else {
            return null;
        }
        List<String> evidence = new ArrayList<>();
        evidence.add(l.openRequestSignal() + " building(s) waiting on open requests");
        if (l.itemsDeliveredRecent() >= 0) {
            evidence.add(l.itemsDeliveredRecent() + " items delivered in the last 7 days");
        }
        return new Finding(ColonyNeedKind.REQUEST_BACKLOG.name(), severity, evidence,
                Source.DERIVED, true);
    }

    private static Finding sicknessWave(ColonySnapshot.Population p, ColonySnapshot.Wellbeing w,
                                        ColonyThresholds t) {
        // Unlike the food and job checks, sickness is measured against the whole current
        // population, not just adults.
        int pop = p.current();
        if (pop <= 0 || w.sickCount() < 0) {
            return null;
        }
        if (w.sickCount() == 0) {
            return null;
        }
        // For example, 2 sick of 20 citizens gives 0.1, which is banded by the sickness
        // thresholds.
        double frac = (double) w.sickCount() / pop;
        Severity severity;
        if (frac >= t.sicknessFractionHigh()) {
            severity = Severity.HIGH;
        } else if (frac >= t.sicknessFractionMedium()) {
            severity = Severity.MEDIUM;
        } else {
            severity = Severity.LOW;
        }
        List<String> evidence = new ArrayList<>();
        evidence.add(w.sickCount() + " of " + pop + " citizens are sick");
        if (w.diseasesTreatedRecent() >= 0) {
            evidence.add(w.diseasesTreatedRecent() + " disease(s) treated in the last 7 days");
        }
        return new Finding(ColonyNeedKind.SICKNESS_WAVE.name(), severity, evidence,
                Source.DERIVED, true);
    }

    private static Finding lowHappiness(ColonySnapshot.Wellbeing w, ColonyThresholds t) {
        // A negative value is unknown. Happiness only drops below the medium line at MEDIUM, or at
        // HIGH when it is also under the high line.
        if (w.overallHappiness() < 0 || w.overallHappiness() >= t.lowHappinessMedium()) {
            return null; // unknown or comfortably above the medium line
        }
        Severity severity = w.overallHappiness() < t.lowHappinessHigh()
                ? Severity.HIGH : Severity.MEDIUM;
        // The happiness value is rounded to one decimal for the text on a 10-point scale. For
        // example, 3.46 is shown as "3.5 / 10".
        return new Finding(ColonyNeedKind.LOW_HAPPINESS.name(), severity,
                List.of("overall colony happiness is " + oneDecimal(w.overallHappiness()) + " / 10"),
                Source.AUTHORITATIVE, true);
    }

    /**
     * Heuristic for social instability: low average citizen sentiment and/or a meaningful
     * share of citizens who have no close ties. Advisory only. A sentiment of -101 means unknown.
     */
    private static Finding socialInstability(ColonySnapshot.Population p,
                                             ColonySnapshot.SocialSummary s,
                                             ColonyThresholds t) {
        // The unknown-sentiment sentinel gives no finding at all, even when isolate counts are
        // available.
        if (s.averageSentiment() == ColonySnapshot.SocialSummary.NO_SENTIMENT) {
            return null;
        }
        int pop = p.current();
        // The sentiment test is inclusive, so a value exactly at the threshold counts as low.
        boolean lowSentiment = s.averageSentiment() <= t.socialInstabilitySentiment();
        // The isolate share is skipped when the population is zero or the isolate count is
        // unknown. For example, 6 isolates among 20 colonists gives 0.3.
        boolean manyIsolates = pop > 0 && s.isolateCount() >= 0
                && (double) s.isolateCount() / pop >= t.socialInstabilityIsolateFraction();
        if (!lowSentiment && !manyIsolates) {
            return null;
        }
        // Both signals together give MEDIUM; either one alone gives LOW. The finding is not
        // actionable.
        Severity severity = lowSentiment && manyIsolates ? Severity.MEDIUM : Severity.LOW;
        List<String> evidence = new ArrayList<>();
        if (lowSentiment) {
            evidence.add("average citizen sentiment is " + s.averageSentiment() + " (-100..100)");
        }
        if (manyIsolates) {
            evidence.add(s.isolateCount() + " of " + pop + " colonists have no close ties");
        }
        return new Finding(ColonyNeedKind.SOCIAL_INSTABILITY.name(), severity, evidence,
                Source.DERIVED, false);
    }

    // ===== opportunities =====

    private static Finding idleWorkers(ColonySnapshot.Employment e) {
        // Unknown counts become zero, so the finding appears only if at least one known count is
        // positive.
        int unemployed = Math.max(0, e.unemployedAdults());
        int idle = Math.max(0, e.idleAtJobCount());
        if (unemployed == 0 && idle == 0) {
            return null;
        }
        List<String> evidence = new ArrayList<>();
        if (unemployed > 0) {
            evidence.add(unemployed + " adult(s) with no job");
        }
        if (idle > 0) {
            evidence.add(idle + " worker(s) idle at their job");
        }
        return new Finding(ColonyOpportunityKind.IDLE_WORKERS.name(), Severity.LOW, evidence,
                Source.DERIVED, true);
    }

    private static Finding housingHeadroom(ColonySnapshot.Housing h, ColonySnapshot.Population p) {
        // Requires the free-bed signal to be exactly 1 and nobody without a bed. This rules out
        // any overlap with the housing-shortage need.
        if (h.freeBedSignal() != 1 || h.citizensWithoutBed() > 0) {
            return null;
        }
        List<String> evidence = new ArrayList<>();
        evidence.add("at least one house has a spare bed");
        // The citizen ratio is added only when both the current and maximum populations are known.
        if (p.current() >= 0 && p.max() >= 0) {
            evidence.add(p.current() + " / " + p.max() + " citizens");
        }
        return new Finding(ColonyOpportunityKind.HOUSING_HEADROOM.name(), Severity.LOW, evidence,
                Source.DERIVED, true);
    }

    private static Finding expansionCapacity(ColonySnapshot.Population p) {
        // Fires only when both values are known and the bed-based maximum exceeds the current
        // population.
        if (p.potentialMax() < 0 || p.current() < 0 || p.potentialMax() <= p.current()) {
            return null;
        }
        return new Finding(ColonyOpportunityKind.EXPANSION_CAPACITY.name(), Severity.LOW,
                List.of("beds allow up to " + p.potentialMax() + " citizens, "
                        + p.current() + " present"),
                Source.DERIVED, true);
    }

    private static Finding productionHeadroom(ColonySnapshot.Employment e) {
        // Uses the same gate as underusedInfrastructure. The evidence names only the fillable
        // count, the smaller of the two numbers.
        if (e.emptyWorkBuildings() <= 0 || e.unemployedAdults() <= 0) {
            return null;
        }
        return new Finding(ColonyOpportunityKind.PRODUCTION_HEADROOM.name(), Severity.LOW,
                List.of(Math.min(e.emptyWorkBuildings(), e.unemployedAdults())
                        + " empty work building(s) that a free citizen could staff"),
                Source.DERIVED, true);
    }

    private static Finding socialCohesion(ColonySnapshot.Population p,
                                          ColonySnapshot.SocialSummary s,
                                          ColonyThresholds t) {
        // A fixed floor of 20 average sentiment applies here, not a threshold from
        // ColonyThresholds.
        if (s.averageSentiment() == ColonySnapshot.SocialSummary.NO_SENTIMENT
                || s.averageSentiment() < 20) {
            return null;
        }
        int pop = p.current();
        // The isolate test passes when the population is zero or the isolate count is unknown.
        // Otherwise the share must be below half the instability fraction: with 0.2, fewer than
        // 10% isolates.
        boolean fewIsolates = pop <= 0 || s.isolateCount() < 0
                || (double) s.isolateCount() / pop < t.socialInstabilityIsolateFraction() / 2.0;
        if (!fewIsolates) {
            return null;
        }
        List<String> evidence = new ArrayList<>();
        evidence.add("average citizen sentiment is " + s.averageSentiment() + " (-100..100)");
        // The friend-group count appears only when it is positive.
        if (s.cliqueCount() > 0) {
            evidence.add(s.cliqueCount() + " friend group(s)");
        }
        return new Finding(ColonyOpportunityKind.SOCIAL_COHESION.name(), Severity.LOW, evidence,
                Source.DERIVED, false);
    }

    // ===== helpers =====

    private static void addIfPresent(List<Finding> list, Finding finding) {
        // Dropping NONE findings keeps zero-weight entries out of both lists and out of the
        // pressure score.
        if (finding != null && finding.severity() != Severity.NONE) {
            list.add(finding);
        }
    }

    private static List<Finding> bound(List<Finding> raw) {
        List<Finding> source = raw == null ? List.of() : raw;
        // Truncation keeps the head of the list. Since assess sorts first, any entries cut would
        // be the lowest-ranked ones.
        return List.copyOf(source.size() <= MAX_FINDINGS ? source : source.subList(0, MAX_FINDINGS));
    }

    private static int ceilDiv(int a, int b) {
        // The divisor is raised to at least 1, so a zero or negative threshold cannot cause a
        // division by zero. For example, ceilDiv(5, 2) = (5 + 1) / 2 = 3.
        int d = Math.max(1, b);
        return (a + d - 1) / d;
    }

    private static String oneDecimal(double value) {
        // Scales by ten, rounds half up, and scales back. For example, 6.25 becomes 63 / 10.0 =
        // 6.3, and a whole number prints with ".0".
        double rounded = Math.round(value * 10.0) / 10.0;
        return String.valueOf(rounded);
    }
}
