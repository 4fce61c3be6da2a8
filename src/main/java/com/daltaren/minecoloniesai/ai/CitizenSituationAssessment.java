/*
 * Turns a citizen AI context into three short, capped lists of plain-English sentences: immediate
 * concerns (a nearby threat, a raid, being hurt or sick), current pressures (request state, work
 * posture, mourning, sleep) and social context (nearby family members). Each check reads the
 * context's world snapshot or operational context and passes its sentence to add, which enforces
 * the per-list cap and skips blank text. The lists are frozen into an Assessment, and a null
 * context or one without a unified context yields the empty Assessment.
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.citizen.CitizenOperationalContext;
import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorldSnapshot;
import com.daltaren.minecoloniesai.citizen.snapshot.NearbyCitizen;
import com.daltaren.minecoloniesai.citizen.snapshot.Surroundings;
import com.daltaren.minecoloniesai.citizen.snapshot.Threat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CitizenSituationAssessment {

    /**
     * Caps on each list. Concerns and pressures each have at most four possible sentences, so
     * these two caps never drop anything; social can have one candidate per nearby citizen, so its
     * cap of three does limit it.
     */
    private static final int MAX_CONCERNS = 4;
    private static final int MAX_PRESSURES = 4;
    private static final int MAX_SOCIAL = 3;

    private CitizenSituationAssessment() {
    }

    static Assessment assess(CitizenAIContext context) {
        // Without a unified context there is no world snapshot to read, so nothing is assessed.
        if (context == null || !context.hasUnifiedContext()) {
            return Assessment.empty();
        }
        CitizenWorldSnapshot world = context.unifiedContext().world();
        Surroundings surroundings = world.surroundings();
        CitizenOperationalContext operational = context.operationalContext();
        List<String> concerns = new ArrayList<>();
        List<String> pressures = new ArrayList<>();
        List<String> social = new ArrayList<>();

        // get(0) is safe because the list was just checked to be non-empty; only the first threat
        // is reported, and the sentence calls it the nearest.
        if (surroundings != null && surroundings.scanned() && !surroundings.threats().isEmpty()) {
            Threat nearest = surroundings.threats().get(0);
            // The distance is rounded to one decimal, e.g. 12.34 becomes "12.3 blocks".
            add(concerns, MAX_CONCERNS, "Hostile threats are nearby; the nearest observed threat is "
                    + nearest.type() + " at " + oneDecimal(nearest.distance()) + " blocks.");
        }
        // A raid is reported only when raid information is available, so a missing reading is
        // never taken as a raid.
        if (world.colony().raidInfoAvailable() && world.colony().raided()) {
            add(concerns, MAX_CONCERNS, "The colony is currently under a raid.");
        }
        if (world.vitals().hurt()) {
            add(concerns, MAX_CONCERNS, "The citizen is currently hurt.");
        }
        if (world.vitals().sick()) {
            add(concerns, MAX_CONCERNS, "The citizen is currently sick.");
        }

        if (operational != null) {
            // Only these four request postures add a sentence; any other value adds nothing. The
            // request sentence always comes before the work-posture sentence.
            switch (operational.requestPosture()) {
                case FAILED -> add(pressures, MAX_PRESSURES,
                        "A MineColonies worker request is currently failed.");
                case WAITING -> add(pressures, MAX_PRESSURES,
                        "Work is waiting on an outstanding MineColonies request.");
                case IN_PROGRESS -> add(pressures, MAX_PRESSURES,
                        "A MineColonies worker request is currently being processed.");
                case NEEDS_ITEM_NO_VISIBLE_REQUEST -> add(pressures, MAX_PRESSURES,
                        "MineColonies reports that work needs an item, although no visible async request was found.");
                default -> {
                }
            }
            switch (operational.posture()) {
                case WORKING -> add(pressures, MAX_PRESSURES, "The citizen is currently working.");
                case IDLE_AT_JOB -> add(pressures, MAX_PRESSURES,
                        "The citizen is assigned to a job but is currently idle at work.");
                case NOT_WORKING -> add(pressures, MAX_PRESSURES,
                        "The citizen has a job but is not currently working.");
                default -> {
                }
            }
        }
        if (world.vitals().mourning()) {
            add(pressures, MAX_PRESSURES, "The citizen is currently mourning.");
        }
        if (world.vitals().asleep()) {
            add(pressures, MAX_PRESSURES, "The citizen is currently asleep.");
        }

        if (surroundings != null && surroundings.scanned()) {
            for (NearbyCitizen citizen : surroundings.citizens()) {
                // Stops scanning once three family sentences are collected, so the rest of a long
                // citizen list is not read.
                if (social.size() >= MAX_SOCIAL) {
                    break;
                }
                // Only citizens with a present, non-blank family relation produce a sentence, e.g.
                // "<name> is nearby and is this citizen's <relation>.".
                if (citizen.familyRelation().isPresent() && !citizen.familyRelation().get().isBlank()) {
                    add(social, MAX_SOCIAL, citizen.name() + " is nearby and is this citizen's "
                            + citizen.familyRelation().get() + ".");
                }
            }
        }
        return new Assessment(List.copyOf(concerns), List.copyOf(pressures), List.copyOf(social));
    }

    /**
     * Drops the value silently when the list is full or the text is null or blank, so callers
     * never check the cap themselves.
     */
    private static void add(List<String> target, int max, String value) {
        if (target.size() < max && value != null && !value.isBlank()) {
            target.add(value);
        }
    }

    private static String oneDecimal(double value) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    record Assessment(
            List<String> immediateConcerns,
            List<String> currentPressures,
            List<String> socialContext) {

        /**
         * A null list becomes an empty one and every list is copied to an immutable list, so an
         * Assessment can never hold null or change later.
         */
        Assessment {
            immediateConcerns = immediateConcerns == null ? List.of() : List.copyOf(immediateConcerns);
            currentPressures = currentPressures == null ? List.of() : List.copyOf(currentPressures);
            socialContext = socialContext == null ? List.of() : List.copyOf(socialContext);
        }

        static Assessment empty() {
            return new Assessment(List.of(), List.of(), List.of());
        }

        boolean isEmpty() {
            return immediateConcerns.isEmpty() && currentPressures.isEmpty() && socialContext.isEmpty();
        }
    }
}
