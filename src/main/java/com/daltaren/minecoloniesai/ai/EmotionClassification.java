package com.daltaren.minecoloniesai.ai;

/**
 * A model's {@linkplain Emotion emotion} reading: the classified emotion plus how strongly it is
 * felt. {@code NONE} is a neutral reading with no intensity.
 *
 * @param emotion   the classified emotion; a null value reads as {@code NEUTRAL}
 * @param intensity the intensity, clamped to {@code [0.0, 1.0]}; non-finite values read as {@code 0.0}
 */
public record EmotionClassification(Emotion emotion, double intensity) {

    /**
     * Shared neutral reading with zero intensity.
     */
    public static final EmotionClassification NONE = new EmotionClassification(Emotion.NEUTRAL, 0.0);

    public EmotionClassification {
        emotion = emotion == null ? Emotion.NEUTRAL : emotion;
        // NaN and infinities become 0.0 before clamping; otherwise, e.g., 1.7 reads as 1.0 and
        // -0.2 as 0.0.
        intensity = Double.isFinite(intensity) ? Math.clamp(intensity, 0.0, 1.0) : 0.0;
    }
}
