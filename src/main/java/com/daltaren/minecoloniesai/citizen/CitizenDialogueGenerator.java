/*
 * Contract for turning two profiles, names, topic and relationship change into two lines.
 */
package com.daltaren.minecoloniesai.citizen;

/** Produces two conversational lines. */
public interface CitizenDialogueGenerator {
    CitizenDialogue generate(
            CitizenProfile first,
            CitizenProfile second,
            String firstName,
            String secondName,
            String topic,
            int relationshipChange,
            long gameTime);
}
