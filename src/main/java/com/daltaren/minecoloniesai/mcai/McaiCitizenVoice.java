package com.daltaren.minecoloniesai.mcai;

import java.util.Locale;

/**
 * Pure validation for the per-citizen voice assignment modal. When "Use category default"
 * is checked the model id is ignored entirely and only the pitch is kept.
 */
public final class McaiCitizenVoice {

    /** Inclusive pitch range. */
    public static final int PITCH_MIN = -24;
    public static final int PITCH_MAX = 24;
    public static final int MAX_MODEL_ID_LENGTH = 64;
    public static final int MAX_REFERENCE_VOICE_ID_LENGTH = 64;

    private McaiCitizenVoice() {
    }

    /**
     * Outcome of validating one save request. {@code modelId} is empty when
     * {@code useCategoryDefault} is true, since no model id is chosen then.
     */
    public record Result(boolean valid, boolean useCategoryDefault, String modelId, int pitch, String error) {
        /**
         * The factories are package-private, so outside code gets a Result only through validate.
         */
        static Result ok(boolean useCategoryDefault, String modelId, int pitch) {
            return new Result(true, useCategoryDefault, modelId, pitch, "");
        }

        static Result rejected(String error) {
            // A rejection reports pitch 0 and an empty model id, whatever was requested.
            return new Result(false, false, "", 0, error);
        }
    }

    /**
     * Validate a voice-assignment request. When {@code useCategoryDefault} is true the model id
     * is ignored entirely (whatever was typed is discarded), so only the pitch is checked.
     */
    public static Result validate(boolean useCategoryDefault, String requestedModelId, int requestedPitch) {
        // Pitch is checked before the mode, so an out-of-range pitch is rejected even with the
        // category default. For example, 25 fails, while -24 and 24 pass.
        if (requestedPitch < PITCH_MIN || requestedPitch > PITCH_MAX) {
            return Result.rejected("Pitch must be between " + PITCH_MIN + " and " + PITCH_MAX + ".");
        }
        if (useCategoryDefault) {
            // The model id is not used in this mode; ignore whatever was typed.
            return Result.ok(true, "", requestedPitch);
        }
        // Stripping comes before the emptiness and length checks. A whitespace-only id counts as
        // empty, and surrounding spaces do not count toward the 64 limit.
        String modelId = requestedModelId == null ? "" : requestedModelId.strip();
        if (modelId.isEmpty()) {
            return Result.rejected("Choose a voice model, or use the category default.");
        }
        if (modelId.length() > MAX_MODEL_ID_LENGTH) {
            return Result.rejected("Voice model id must be at most " + MAX_MODEL_ID_LENGTH + " characters.");
        }
        // Either slash is refused, and so is a ".pth" ending in any letter case. For example,
        // "voice.PTH" is rejected.
        if (modelId.indexOf('/') >= 0 || modelId.indexOf('\\') >= 0
            || modelId.toLowerCase(Locale.ROOT).endsWith(".pth")) {
            return Result.rejected("Voice model id must be a plain id, not a file path.");
        }
        // Stripping removed only the ends, so a tab or newline inside the id is still caught here.
        for (int i = 0; i < modelId.length(); i++) {
            if (Character.isISOControl(modelId.charAt(i))) {
                return Result.rejected("Voice model id contains invalid characters.");
            }
        }
        return Result.ok(false, modelId, requestedPitch);
    }

    public record ReferenceVoiceResult(
        boolean valid, boolean useCategoryDefault, String referenceVoiceId, String error) {

        static ReferenceVoiceResult ok(boolean useCategoryDefault, String referenceVoiceId) {
            return new ReferenceVoiceResult(true, useCategoryDefault, referenceVoiceId, "");
        }

        static ReferenceVoiceResult rejected(String error) {
            return new ReferenceVoiceResult(false, false, "", error);
        }
    }

    /**
     * Reference-voice ids are simple identifiers, not file paths.
     */
    public static ReferenceVoiceResult validateReferenceVoice(
            boolean useCategoryDefault, String requestedReferenceVoiceId) {
        // No pitch is involved here; the default mode returns an empty id whatever was typed.
        if (useCategoryDefault) {
            return ReferenceVoiceResult.ok(true, "");
        }
        String id = requestedReferenceVoiceId == null ? "" : requestedReferenceVoiceId.strip();
        if (id.isEmpty()) {
            return ReferenceVoiceResult.rejected("Choose a CosyVoice reference voice, or use the category default.");
        }
        if (id.length() > MAX_REFERENCE_VOICE_ID_LENGTH) {
            return ReferenceVoiceResult.rejected(
                "Reference voice id must be at most " + MAX_REFERENCE_VOICE_ID_LENGTH + " characters.");
        }
        // Unlike model ids, reference ids do not check for a ".pth" ending; only path separators
        // are refused.
        if (id.indexOf('/') >= 0 || id.indexOf('\\') >= 0) {
            return ReferenceVoiceResult.rejected("Reference voice id must be a plain id, not a file path.");
        }
        for (int i = 0; i < id.length(); i++) {
            if (Character.isISOControl(id.charAt(i))) {
                return ReferenceVoiceResult.rejected("Reference voice id contains invalid characters.");
            }
        }
        return ReferenceVoiceResult.ok(false, id);
    }
}
