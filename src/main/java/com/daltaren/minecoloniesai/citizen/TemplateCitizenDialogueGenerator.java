/*
 * Builds a two-line exchange from fixed phrases. The question's opener comes from the first
 * citizen's traits. The reply's tone depends on the relationship change and the second citizen's
 * traits, and its closing line depends on the second citizen, the topic and the game time.
 */
package com.daltaren.minecoloniesai.citizen;

public final class TemplateCitizenDialogueGenerator implements CitizenDialogueGenerator {
    @Override
    public CitizenDialogue generate(
            CitizenProfile first,
            CitizenProfile second,
            String firstName,
            String secondName,
            String topic,
            int relationshipChange,
            long gameTime
    ) {
        // The first profile shapes only the question; the second profile shapes both the reply
        // tone and the closing.
        String opening = openingTone(first);
        String reply = responseTone(second, relationshipChange);
        return new CitizenDialogue(
                opening + " " + secondName + ", what do you think about " + topic + "?",
                reply + " " + firstName + ". " + closing(topic, second, gameTime)
        );
    }

    private static String openingTone(CitizenProfile profile) {
        // The checks run in order, so a citizen with CURIOSITY 40 and BRAVERY 80 still opens with
        // the curiosity phrase.
        if (profile.traits().get(PersonalityTrait.CURIOSITY) >= 30) {
            return "I've been wondering,";
        }
        if (profile.traits().get(PersonalityTrait.BRAVERY) >= 30) {
            return "I'll say it plainly,";
        }
        if (profile.traits().get(PersonalityTrait.SOCIABILITY) >= 30) {
            return "It's good to see you,";
        }
        return "I was thinking,";
    }

    private static String responseTone(CitizenProfile profile, int relationshipChange) {
        // A negative change wins over any trait; a change of zero counts as non-negative.
        if (relationshipChange < 0) {
            return "I'm not entirely convinced,";
        }
        if (profile.traits().get(PersonalityTrait.EMPATHY) >= 30) {
            return "I appreciate you asking,";
        }
        return "That seems reasonable,";
    }

    private static String closing(String topic, CitizenProfile profile, long gameTime) {
        // DILIGENCE of 30 or more skips the rotating options entirely.
        if (profile.traits().get(PersonalityTrait.DILIGENCE) >= 30) {
            return "We should put that thought to work.";
        }
        String[] options = {
                "I'll keep it in mind.",
                "Perhaps we can talk again soon.",
                "That gives me something to consider."
        };
        // floorMod keeps the index in 0..2 even when hashCode is negative. Dividing by 1200
        // changes the pick at most once per 1200 ticks, so one topic gets the same line at ticks 0
        // and 1199.
        int index = Math.floorMod(topic.hashCode() + (int) (gameTime / 1_200L), options.length);
        return options[index];
    }
}
