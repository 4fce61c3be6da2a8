/*
 * Immutable voice settings for one citizen: backend, model, speaker, RVC model, reference voice
 * and free-form string settings. The constructor turns null strings into "" and copies the
 * settings into an unmodifiable map. The effective RVC accessors read a setting key first, then
 * the server config, then a fixed fallback when the config accessor throws IllegalStateException.
 * It also recognises synthetic default model IDs of the form "default-voice-" followed by digits,
 * and reads the default-assignment markers stored in settings.
 */
package com.daltaren.minecoloniesai.voice;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.util.Map;

public record VoiceProfile(
        CitizenIdentity citizen,
        String backendId,
        String voiceModelId,
        String speakerId,
        String rvcModelId,
        String referenceVoiceId,
        Map<String, String> settings) {

    public static final String ASSIGNMENT_TYPE_SETTING = "assignmentType";
    public static final String DEFAULT_CATEGORY_SETTING = "defaultCategory";
    public static final String ASSIGNMENT_TYPE_DEFAULT = "default";
    public static final String ASSIGNMENT_TYPE_CUSTOM = "custom";
    public static final String SYNTHETIC_DEFAULT_VOICE_MODEL_PREFIX = "default-voice-";

    public VoiceProfile {
        // The citizen is the only required component. Every string component is non-null after
        // construction.
        if (citizen == null) {
            throw new IllegalArgumentException("citizen identity is required");
        }
        backendId = valueOrEmpty(backendId);
        voiceModelId = valueOrEmpty(voiceModelId);
        speakerId = valueOrEmpty(speakerId);
        rvcModelId = valueOrEmpty(rvcModelId);
        referenceVoiceId = valueOrEmpty(referenceVoiceId);
        // Map.copyOf rejects null keys or values by throwing NullPointerException, so settings can
        // never hold nulls.
        settings = settings == null ? Map.of() : Map.copyOf(settings);
    }

    /**
     * Examples: "default-voice-12" is true, while "default-voice-" (no digits) and
     * "default-voice-1a" are false. Only ASCII digits 0–9 are accepted, with no sign and no length
     * limit.
     */
    public static boolean isSyntheticDefaultVoiceModelId(String voiceModelId) {
        if (voiceModelId == null || !voiceModelId.startsWith(SYNTHETIC_DEFAULT_VOICE_MODEL_PREFIX)) {
            return false;
        }
        String numericId = voiceModelId.substring(SYNTHETIC_DEFAULT_VOICE_MODEL_PREFIX.length());
        if (numericId.isEmpty()) {
            return false;
        }
        for (int index = 0; index < numericId.length(); index++) {
            char value = numericId.charAt(index);
            if (value < '0' || value > '9') {
                return false;
            }
        }
        return true;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /** The RVC model assigned to this citizen, or the configured server default when absent. */
    public String effectiveRvcModelId() {
        // A whitespace-only rvcModelId counts as blank and falls back to the server default, which
        // may itself be "".
        return rvcModelId.isBlank() ? configuredDefaultVoice() : rvcModelId;
    }

    public int effectiveRvcPitch() {
        // The setting is parsed on every call. A non-integer string such as "2.5" makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(settings.getOrDefault("pitch", Integer.toString(configuredDefaultPitch())));
    }

    public double effectiveRvcIndexRate() {
        // Same pattern as pitch. The setting string or the config default is parsed as a double on
        // each call.
        return Double.parseDouble(settings.getOrDefault("indexRate",
                Double.toString(configuredDefaultIndexRate())));
    }

    public double effectiveRvcProtect() {
        return Double.parseDouble(settings.getOrDefault("protect",
                Double.toString(configuredDefaultProtect())));
    }

    public String effectiveRvcF0Method() {
        return settings.getOrDefault("f0Method", configuredDefaultF0Method());
    }

    public boolean isDefaultAssignment() {
        // The match ignores case, so "DEFAULT" counts. A missing key reads as "" and gives false.
        return ASSIGNMENT_TYPE_DEFAULT.equalsIgnoreCase(settings.getOrDefault(ASSIGNMENT_TYPE_SETTING, ""));
    }

    public String defaultAssignmentCategory() {
        return settings.getOrDefault(DEFAULT_CATEGORY_SETTING, "");
    }

    /**
     * These config readers are used when the server config cannot be read and throws
     * IllegalStateException. They return fixed values: "" for the voice, 0 for pitch, 0.75 for
     * index rate, 0.33 for protect and "rmvpe" for the f0 method.
     */
    private static String configuredDefaultVoice() {
        try {
            return MineColoniesAIServerConfig.rvcDefaultVoice();
        } catch (IllegalStateException ignored) {
            return "";
        }
    }

    private static int configuredDefaultPitch() {
        try {
            return MineColoniesAIServerConfig.rvcPitch();
        } catch (IllegalStateException ignored) {
            return 0;
        }
    }

    private static double configuredDefaultIndexRate() {
        try {
            return MineColoniesAIServerConfig.rvcIndexRate();
        } catch (IllegalStateException ignored) {
            return 0.75D;
        }
    }

    private static double configuredDefaultProtect() {
        try {
            return MineColoniesAIServerConfig.rvcProtect();
        } catch (IllegalStateException ignored) {
            return 0.33D;
        }
    }

    private static String configuredDefaultF0Method() {
        try {
            return MineColoniesAIServerConfig.rvcF0Method();
        } catch (IllegalStateException ignored) {
            return "rmvpe";
        }
    }
}
