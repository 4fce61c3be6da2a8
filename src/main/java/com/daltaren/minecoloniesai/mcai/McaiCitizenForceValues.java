package com.daltaren.minecoloniesai.mcai;

import com.daltaren.minecoloniesai.citizen.ForceValue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure, Minecraft-free validation for citizen force-value drafts.
 *
 * <p>{@link #validate} decides whether a request may be applied and, if so, emits a clean normalized
 * list. Blank rows are treated as absent template rows; any authored row must be valid.
 * {@link #strengthLabel} maps the numeric strength to the readable label of {@link ForceValue}.
 */
public final class McaiCitizenForceValues {

    public static final int MAX_ID_LENGTH = 64;
    public static final int MAX_VALUE_LENGTH = 512;
    public static final int MAX_ENTRIES = 32;

    public static final int STRENGTH_MIN = 0;
    public static final int STRENGTH_MAX = 100;
    public static final int STRENGTH_DEFAULT = 50;

    private McaiCitizenForceValues() {
    }

    public static String strengthLabel(int strength) {
        // Strength is clamped to 0-100 first, so 150 gets the label of 100 and -5 the label of 0.
        // Only the label of this throwaway ForceValue is used.
        ForceValue fv = new ForceValue("x", "x", Math.max(STRENGTH_MIN, Math.min(STRENGTH_MAX, strength)));
        return fv.strengthLabel();
    }

    /**
     * Strength is ignored here. A row with empty ID and value but strength 80 still counts as
     * blank and is dropped.
     */
    public static boolean isBlankTemplate(McaiForceValueEntry entry) {
        return entry == null
                || safeStrip(entry.id()).isEmpty() && safeStrip(entry.value()).isEmpty();
    }

    /** Outcome of validating a full force-values set. */
    public record Result(boolean valid, List<McaiForceValueEntry> entries, String error) {

        static Result ok(List<McaiForceValueEntry> entries) {
            return new Result(true, List.copyOf(entries), "");
        }

        static Result rejected(String error) {
            return new Result(false, List.of(), error);
        }
    }

    /**
     * Validate and normalize a full force-values set.
     *
     * <p>Blank template rows are ignored. Any row with any authored field is real and must carry a
     * non-blank, bounded, control-character-free ID (≤ {@value #MAX_ID_LENGTH}; duplicates rejected),
     * value (≤ {@value #MAX_VALUE_LENGTH}), and strength in [{@value #STRENGTH_MIN},
     * {@value #STRENGTH_MAX}]; at most {@value #MAX_ENTRIES} rows are accepted. The returned entries
     * are the normalized (trimmed) effective set.
     */
    public static Result validate(List<McaiForceValueEntry> raw) {
        List<McaiForceValueEntry> out = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        int originalIndex = 0;
        // A null list validates like an empty one and returns ok with no entries.
        for (McaiForceValueEntry entry : raw == null ? List.<McaiForceValueEntry>of() : raw) {
            if (isBlankTemplate(entry)) {
                continue;
            }
            // The counter advances only for non-blank rows, so "Force Value #2" means the second
            // authored row, not list index 2.
            originalIndex++;
            String id = safeStrip(entry.id());
            if (id.isEmpty()) {
                return Result.rejected("Force Value #" + originalIndex + ": an ID is required.");
            }
            if (id.length() > MAX_ID_LENGTH) {
                return Result.rejected("Force Value ID '" + preview(id) + "' must be at most "
                        + MAX_ID_LENGTH + " characters.");
            }
            if (hasControlChar(id, false)) {
                return Result.rejected("Force Value ID '" + preview(id) + "' contains invalid characters.");
            }
            // Duplicates are compared on the stripped ID and are case-sensitive: " a" collides
            // with "a", while "A" does not.
            if (!ids.add(id)) {
                return Result.rejected("Duplicate Force Value ID: '" + id + "'.");
            }

            String value = safeStrip(entry.value());
            if (value.isEmpty()) {
                return Result.rejected("Force Value '" + id + "': a value is required.");
            }
            if (value.length() > MAX_VALUE_LENGTH) {
                return Result.rejected("Force Value '" + id + "': the value must be at most "
                        + MAX_VALUE_LENGTH + " characters.");
            }
            if (hasControlChar(value, true)) {
                return Result.rejected("Force Value '" + id + "': the value contains invalid characters.");
            }
            // Strength is checked as sent, with inclusive bounds. 0 and 100 pass, and 101 is
            // rejected.
            if (entry.strength() < STRENGTH_MIN || entry.strength() > STRENGTH_MAX) {
                return Result.rejected("Force Value '" + id + "': strength must be between "
                        + STRENGTH_MIN + " and " + STRENGTH_MAX + ".");
            }
            out.add(new McaiForceValueEntry(id, value, entry.strength()));
        }
        // The count limit applies only after every row has passed. A 40-row list with a bad row
        // reports that row's error, not the count.
        if (out.size() > MAX_ENTRIES) {
            return Result.rejected("At most " + MAX_ENTRIES + " Force Values are supported.");
        }
        return Result.ok(out);
    }

    private static String safeStrip(String value) {
        return value == null ? "" : value.strip();
    }

    private static String preview(String id) {
        // IDs longer than 24 chars are shown as their first 24 chars plus "...".
        return id.length() <= 24 ? id : id.substring(0, 24) + "...";
    }

    /**
     * Reject the '§' colour marker and any ISO control character. When {@code allowNewline} is set,
     * {@code \n} and {@code \r} are still allowed. Non-ASCII printable text passes.
     */
    private static boolean hasControlChar(String text, boolean allowNewline) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                return true;
            }
            if (Character.isISOControl(c) && !(allowNewline && (c == '\n' || c == '\r'))) {
                return true;
            }
        }
        return false;
    }
}
