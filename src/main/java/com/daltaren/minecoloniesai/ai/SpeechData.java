/*
 * Holds a citizen's spoken text with an emotion and an intensity from 0 to 1. from() takes the
 * speech from the processed raw response and classifies only its leading action, using
 * EmotionClassification.NONE when there is none.
 */
package com.daltaren.minecoloniesai.ai;

public record SpeechData(String speechText, Emotion emotion, double intensity) {

    public SpeechData {
        speechText = speechText == null ? "" : speechText;
        emotion = emotion == null ? Emotion.NEUTRAL : emotion;
        // NaN or infinite values become 0; others are clamped, e.g. 1.4 becomes 1.0.
        intensity = Double.isFinite(intensity) ? Math.clamp(intensity, 0.0, 1.0) : 0.0;
    }

    public static SpeechData from(String rawResponse) {
        String speechText = CitizenResponseProcessor.process(rawResponse).speechText();
        EmotionClassification classification = CitizenResponseProcessor.extractLeadingAction(rawResponse)
                .map(CitizenActionEmotionClassifier::classify)
                .orElse(EmotionClassification.NONE);
        return new SpeechData(speechText, classification.emotion(), classification.intensity());
    }
}
