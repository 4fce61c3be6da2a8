package com.daltaren.minecoloniesai.mcai;

import com.daltaren.minecoloniesai.citizen.PersonalityTrait;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure validation of an authored personality. Stateless.
 */
public final class McaiCitizenPersonality {

    public static final int MIN_VALUE = -100;
    public static final int MAX_VALUE = 100;
    public static final int WIRE_ABS_LIMIT = 100000;

    /** Wire order: the trait enum's declaration order. */
    public static final List<PersonalityTrait> TRAITS = List.of(PersonalityTrait.values());

    /**
     * The count and order follow the enum. Adding or reordering constants changes the expected
     * wire vector.
     */
    public static final int TRAIT_COUNT = TRAITS.size();

    private McaiCitizenPersonality() {
    }

    /** Sentence-case display name of a trait, also used in validation errors. */
    public static String displayName(PersonalityTrait trait) {
        // Locale.ROOT keeps case mapping independent of the server locale. A constant FOO_BAR
        // displays as "Foo_bar".
        String lower = trait.name().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /** Either the checked values or a client-facing rejection reason. */
    public record Result(boolean valid, List<Integer> values, String error) {

        static Result ok(List<Integer> values) {
            return new Result(true, List.copyOf(values), "");
        }

        static Result rejected(String reason) {
            return new Result(false, List.of(), reason);
        }
    }

    /**
     * Checks the wire vector: exactly one entry per trait, no nulls, every value within
     * {@value #MIN_VALUE}..{@value #MAX_VALUE}. On success the values come back as an immutable copy.
     */
    public static Result validate(List<Integer> values) {
        // A null list or one of the wrong length is rejected before any element is read.
        if (values == null || values.size() != TRAIT_COUNT) {
            return Result.rejected("Expected " + TRAIT_COUNT + " personality values.");
        }
        List<Integer> checked = new ArrayList<>(TRAIT_COUNT);
        for (int index = 0; index < TRAIT_COUNT; index++) {
            // Values pair with traits by position in TRAITS.
            Integer value = values.get(index);
            if (value == null) {
                return Result.rejected(displayName(TRAITS.get(index)) + " has no value.");
            }
            // The bounds are inclusive: -100 and 100 pass, 101 is rejected.
            if (value < MIN_VALUE || value > MAX_VALUE) {
                return Result.rejected(
                        displayName(TRAITS.get(index)) + " must be between " + MIN_VALUE + " and " + MAX_VALUE + ".");
            }
            checked.add(value);
        }
        return Result.ok(checked);
    }
}
