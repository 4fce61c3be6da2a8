/*
 * Maps citizen categories to default voice settings: model id, reference voice id and pitch range.
 * builtIn supplies the four standard categories; fromJson starts from those and overlays each
 * entry read from the file, while toJson writes the standard categories in fixed order followed by
 * any custom ones. Lookups go through normalizeKey, so category names match regardless of case or
 * surrounding spaces, while categoryFor and displayCategory give the camel-case names used outside
 * the map.
 */
package com.daltaren.minecoloniesai.citizen;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/** Default voice assets applied according to citizen category. */
public final class CitizenDefaults {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Current key in {@code defaults.json}. */
    private static final String CURRENT_KEY = "voiceDefaults";
    /** The pre-release key name, still accepted when reading. */
    private static final String LEGACY_KEY = "genderDefaults";

    /** Normalized keys of the standard categories. */
    private static final Set<String> STANDARD_CATEGORY_KEYS =
            Set.of("male", "female", "childmale", "childfemale");

    /**
     * Keyed by normalized (trimmed, lower-case) category names and immutable after construction.
     */
    private final Map<String, VoiceDefault> voiceDefaults;

    /** One category's default voice asset assignment. */
    public record VoiceDefault(String voiceModelId, String referenceVoiceId, int pitchMin, int pitchMax) {
        /**
         * Null ids become empty strings, and a reversed pitch range is swapped, e.g. (5, -3) is
         * stored as (-3, 5), so pitchMin <= pitchMax always holds.
         */
        public VoiceDefault {
            voiceModelId = voiceModelId == null ? "" : voiceModelId;
            referenceVoiceId = referenceVoiceId == null ? "" : referenceVoiceId;
            if (pitchMin > pitchMax) {
                int swap = pitchMin;
                pitchMin = pitchMax;
                pitchMax = swap;
            }
        }
    }

    private CitizenDefaults(Map<String, VoiceDefault> voiceDefaults) {
        // Map.copyOf produces an unmodifiable map and rejects null keys or values.
        this.voiceDefaults = Map.copyOf(voiceDefaults);
    }

    public Optional<VoiceDefault> voiceDefault(String category) {
        if (category == null || category.isBlank()) {
            return Optional.empty();
        }
        // Null or blank categories return empty before normalization, which would fail on null.
        return Optional.ofNullable(voiceDefaults.get(normalizeKey(category)));
    }

    /**
     * Returns camel-case names; voiceDefault normalizes them, so "childFemale" finds the
     * "childfemale" entry.
     */
    public static String categoryFor(boolean female, boolean child) {
        if (child) {
            return female ? "childFemale" : "childMale";
        }
        return female ? "female" : "male";
    }

    /**
     * Reverse lookup: the display category whose baseline voice model
     * matches {@code voiceModelId}, or empty when none does.
     */
    Optional<String> categoryMatchingVoiceModelId(String voiceModelId) {
        if (voiceModelId == null || voiceModelId.isBlank()) {
            return Optional.empty();
        }
        // Map.copyOf has no defined iteration order, so if two categories shared a model id, which
        // one is returned is not fixed; the built-in ids are all distinct.
        for (var entry : voiceDefaults.entrySet()) {
            if (voiceModelId.equals(entry.getValue().voiceModelId())) {
                return Optional.of(displayCategory(entry.getKey()));
            }
        }
        return Optional.empty();
    }

    /** Capitalized display form of a normalized key; unknown keys pass through. */
    private static String displayCategory(String normalizedKey) {
        // Only the two child keys lose capitals when normalized; "male", "female" and custom keys
        // are returned unchanged.
        return switch (normalizedKey) {
            case "childmale" -> "childMale";
            case "childfemale" -> "childFemale";
            default -> normalizedKey;
        };
    }

    public static CitizenDefaults builtIn() {
        return new CitizenDefaults(Map.of(
                "male", new VoiceDefault("male_default", "male_base", -10, 10),
                "female", new VoiceDefault("female_default", "female_base", 8, 18),
                "childmale", new VoiceDefault("child_male_default", "male_base", 12, 22),
                "childfemale", new VoiceDefault("child_female_default", "female_base", 16, 24)));
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        JsonObject categoriesJson = new JsonObject();
        // Standard categories are written first, under camel-case names, in this fixed order.
        for (String category : new String[] {"male", "female", "childMale", "childFemale"}) {
            voiceDefault(category).ifPresent(value -> categoriesJson.add(category, entryJson(value)));
        }
        // Preserve any categories an operator added beyond the standard set —
        // custom voice mappings must never be silently dropped on save.
        voiceDefaults.forEach((key, value) -> {
            if (!STANDARD_CATEGORY_KEYS.contains(key)) {
                categoriesJson.add(key, entryJson(value));
            }
        });
        root.add(CURRENT_KEY, categoriesJson);
        return root;
    }

    private static JsonObject entryJson(VoiceDefault value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("voiceModelId", value.voiceModelId());
        // A blank reference id is omitted, so on reload fromJson falls back to the category's
        // built-in reference id, or to "" for a custom category.
        if (!value.referenceVoiceId().isBlank()) {
            entry.addProperty("referenceVoiceId", value.referenceVoiceId());
        }
        entry.addProperty("pitchMin", value.pitchMin());
        entry.addProperty("pitchMax", value.pitchMax());
        return entry;
    }

    /**
     * Reads structured assignments such as {@code {"male": {"voiceModelId": "...",
     * "referenceVoiceId": "...", "pitchMin": -3, "pitchMax": 3}}}. Entries that
     * are not objects are logged and skipped. Categories absent from the file
     * fall back to built-in defaults.
     */
    public static CitizenDefaults fromJson(JsonObject root) {
        // Null input, or a file with neither section key, yields the built-ins unchanged.
        CitizenDefaults fallback = builtIn();
        JsonObject categoriesJson = section(root);
        if (categoriesJson == null) {
            return fallback;
        }
        // Starts from a copy of the built-ins, so any standard category missing from the file
        // keeps its built-in value.
        Map<String, VoiceDefault> merged = new HashMap<>(fallback.voiceDefaults);
        for (String category : categoriesJson.keySet()) {
            try {
                JsonObject entry = categoriesJson.getAsJsonObject(category);
                // Unknown categories start from empty ids and the widest pitch range, -24..24.
                VoiceDefault base = fallback.voiceDefault(category)
                        .orElse(new VoiceDefault("", "", -24, 24));
                String voiceModelId = readVoiceModelId(entry, base.voiceModelId());
                String referenceVoiceId =
                        readReferenceVoiceId(entry, base.referenceVoiceId());
                // Each bound is clamped to -24..24 before the record swaps a reversed pair; e.g.
                // pitchMin 30 and pitchMax -30 become 24 and -24, then -24..24.
                int pitchMin = entry.has("pitchMin")
                        ? Math.clamp(entry.get("pitchMin").getAsInt(), -24, 24)
                        : base.pitchMin();
                int pitchMax = entry.has("pitchMax")
                        ? Math.clamp(entry.get("pitchMax").getAsInt(), -24, 24)
                        : base.pitchMax();
                // Keys are normalized, so "Male" and "male" land on the same entry and whichever
                // is iterated later in the file wins.
                merged.put(normalizeKey(category), new VoiceDefault(
                        voiceModelId, referenceVoiceId, pitchMin, pitchMax));
            } catch (RuntimeException malformed) {
                LOGGER.warn("Ignoring malformed defaults.json entry for category '{}': {}",
                        category, malformed.getMessage());
            }
        }
        return new CitizenDefaults(merged);
    }

    private static String readVoiceModelId(JsonObject entry, String fallback) {
        // When both keys are present, "voiceModelId" takes precedence over "voice".
        if (entry.has("voiceModelId")) {
            return entry.get("voiceModelId").getAsString();
        }
        // Older entries name the model under "voice".
        if (entry.has("voice")) {
            return entry.get("voice").getAsString();
        }
        return fallback;
    }

    private static String readReferenceVoiceId(JsonObject entry, String fallback) {
        if (entry.has("referenceVoiceId")) {
            return entry.get("referenceVoiceId").getAsString();
        }
        return fallback;
    }

    /** Locates the voice defaults object, accepting the legacy key as well. */
    private static JsonObject section(JsonObject root) {
        if (root == null) {
            return null;
        }
        // The current key wins when both are present; a current key whose value is not an object
        // falls through to the legacy key.
        if (root.has(CURRENT_KEY) && root.get(CURRENT_KEY).isJsonObject()) {
            return root.getAsJsonObject(CURRENT_KEY);
        }
        // Pre-release files nested the defaults under this key.
        if (root.has(LEGACY_KEY) && root.get(LEGACY_KEY).isJsonObject()) {
            LOGGER.info("defaults.json uses the pre-release '{}' key; reading it as '{}'. "
                    + "It will be rewritten under the new key next time defaults are saved.",
                    LEGACY_KEY, CURRENT_KEY);
            return root.getAsJsonObject(LEGACY_KEY);
        }
        return null;
    }

    private static String normalizeKey(String category) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale.
        return category.trim().toLowerCase(Locale.ROOT);
    }
}
