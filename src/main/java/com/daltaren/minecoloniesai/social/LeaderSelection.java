/*
 * Picks which of two citizens leads, with no randomness: the higher clamped sociability wins, then
 * the lower citizen id, then the serialized identity that sorts first.
 */
package com.daltaren.minecoloniesai.social;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;

import java.util.Map;

/** Social leadership is intentionally position-free; it is derived only from inspectable traits and identity. */
public final class LeaderSelection {

    private LeaderSelection() {
    }

    /**
     * Each tiebreak applies only when the earlier ones are equal. For example, sociability 40
     * against 40 with ids 7 and 3 makes citizen 3 lead. Only with equal ids too does the
     * serialized form decide, and `first` wins if those strings are also equal.
     */
    public static CitizenIdentity chooseLeader(CitizenIdentity first, Map<PersonalityTrait, Integer> firstTraits,
                                               CitizenIdentity second, Map<PersonalityTrait, Integer> secondTraits) {
        int firstSociability = sociability(firstTraits);
        int secondSociability = sociability(secondTraits);
        if (firstSociability != secondSociability) {
            return firstSociability > secondSociability ? first : second;
        }
        if (first.citizenId() != second.citizenId()) {
            return first.citizenId() < second.citizenId() ? first : second;
        }
        return first.serialized().compareTo(second.serialized()) <= 0 ? first : second;
    }

    private static int sociability(Map<PersonalityTrait, Integer> traits) {
        // A missing map or trait counts as 0. Clamping means an out-of-range 500 ranks the same as
        // 100.
        return traits == null ? 0 : Math.clamp(traits.getOrDefault(PersonalityTrait.SOCIABILITY, 0), -100, 100);
    }
}
