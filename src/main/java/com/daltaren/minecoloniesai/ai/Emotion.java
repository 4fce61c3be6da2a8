package com.daltaren.minecoloniesai.ai;

/**
 * A citizen's composed, statable emotion.
 */
public enum Emotion {
    /**
     * NEUTRAL is also what a null emotion reads as in EmotionClassification.
     */
    NEUTRAL, HAPPY, SAD, ANGRY, FEARFUL, SURPRISED, EMBARRASSED, EXCITED, CALM
}
