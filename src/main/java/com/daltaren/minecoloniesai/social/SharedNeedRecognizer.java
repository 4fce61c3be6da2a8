package com.daltaren.minecoloniesai.social;

import java.util.Optional;

/** Deterministic social realization of a complementary need; it does not drive mechanical behavior. */
public final class SharedNeedRecognizer {

    private SharedNeedRecognizer() {
    }

    public enum Need { FOOD }

    public record SharedNeed(Need need, String noteForA, String noteForB) {
    }

    /** Pure social realization only: returns a note for each side when both colonists are hungry. */
    public static Optional<SharedNeed> recognize(String nameA, boolean aNeedsFood,
                                                 String nameB, boolean bNeedsFood) {
        // Null or blank names become "another colonist". Each note names the other side, not its
        // owner.
        String safeA = nameA == null || nameA.isBlank() ? "another colonist" : nameA.strip();
        String safeB = nameB == null || nameB.isBlank() ? "another colonist" : nameB.strip();
        // A note is produced only when both colonists are hungry; one hungry side yields empty.
        if (aNeedsFood && bNeedsFood) {
            return Optional.of(new SharedNeed(Need.FOOD,
                    "Talked with " + safeB + "; we were both hungry and agreed to go get something to eat.",
                    "Talked with " + safeA + "; we were both hungry and agreed to go get something to eat."));
        }
        return Optional.empty();
    }

}
