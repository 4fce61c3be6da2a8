package com.daltaren.minecoloniesai.reality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * The colony ground truth scoped to ONE speaker: their own {@link #self()}
 * card, the colony's built {@link #buildings()}, and a small bounded
 * {@link #others()} set of other citizens' cards chosen by the caller. Built by
 * {@link ColonyRealitySnapshot#speakerProfile} from the objective
 * {@link ColonyReality} model.
 */
public record SpeakerRealityProfile(
        String colonyName,
        CitizenReality self,
        List<ColonyBuilding> buildings,
        List<CitizenReality> others) {

    /** How many other citizens' identity cards are kept at most. */
    public static final int MAX_OTHERS = 6;

    /** An empty profile (an unready / unreachable colony). */
    public static final SpeakerRealityProfile EMPTY =
            new SpeakerRealityProfile("", null, List.of(), List.of());

    /**
     * The compact constructor runs for every instance, EMPTY included, so each profile is
     * normalised and capped.
     */
    public SpeakerRealityProfile {
        colonyName = colonyName == null ? "" : colonyName.strip();
        buildings = buildings == null ? List.of() : List.copyOf(buildings);
        // DEFENSIVE: drop any accidental self-reference and bound the list, by name
        // for a stable layout, so the list stays small and deterministic.
        List<CitizenReality> boundedOthers = new ArrayList<>();
        if (others != null) {
            for (CitizenReality other : others) {
                if (other == null) {
                    continue;
                }
                // The speaker is removed by id, even when the caller passes them in the others
                // list.
                if (self != null && other.citizenId() == self.citizenId()) {
                    continue;
                }
                boundedOthers.add(other);
            }
        }
        // Sorting by name happens before the cap, so with nine others the six kept are the first
        // six alphabetically, not the caller's first six. List.sort is stable, so names that
        // differ only by case keep their input order.
        boundedOthers.sort(Comparator.comparing(CitizenReality::name, String.CASE_INSENSITIVE_ORDER));
        // The sublist is copied, so the stored list is immutable and detached from the working
        // list.
        others = List.copyOf(boundedOthers.size() > MAX_OTHERS
                ? boundedOthers.subList(0, MAX_OTHERS)
                : boundedOthers);
    }

    /** True when there is no usable colony ground truth to ground against. */
    public boolean isEmpty() {
        // The colony name is ignored here; a profile with only a name still counts as empty.
        return self == null && buildings.isEmpty() && others.isEmpty();
    }

    /** Whether a built colony building exists where citizens can eat. */
    public boolean colonyHasEatingBuilding() {
        return buildings.stream().anyMatch(b -> b.has(BuildingCapability.EAT));
    }

    /** The nearest built building where citizens can eat from a point, if any. */
    public Optional<ColonyBuilding> nearestEatingBuilding(int x, int y, int z) {
        return buildings.stream()
                .filter(b -> b.has(BuildingCapability.EAT))
                .min(Comparator.comparingLong(b -> b.distanceSqTo(x, y, z)));
    }

    /**
     * Build a per-speaker profile from the objective reality: the speaker's own
     * card plus cards for the given other citizens (the bounded, capped set is
     * applied by the compact constructor).
     */
    public static SpeakerRealityProfile of(ColonyReality reality,
                                           int selfCitizenId,
                                           Iterable<Integer> relevantOtherIds) {
        // An empty reality returns EMPTY, which drops the colony name as well.
        if (reality == null || reality.isEmpty()) {
            return EMPTY;
        }
        // An id not found in the snapshot leaves self null, and DialogueRealityCheck then reports
        // nothing for this speaker.
        CitizenReality self = reality.citizen(selfCitizenId).orElse(null);
        List<CitizenReality> others = new ArrayList<>();
        if (relevantOtherIds != null) {
            for (Integer id : relevantOtherIds) {
                // Repeated ids are not removed here or in the constructor, so the same citizen can
                // appear more than once in others.
                if (id == null || id == selfCitizenId) {
                    continue; // never the speaker, never null
                }
                reality.citizen(id).ifPresent(others::add);
            }
        }
        return new SpeakerRealityProfile(reality.colonyName(), self, reality.buildings(), others);
    }
}
