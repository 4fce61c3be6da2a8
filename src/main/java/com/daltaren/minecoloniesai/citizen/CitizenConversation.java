/*
 * Immutable result of one conversation: both identities, topic, relationship change, lines and
 * game time.
 */
package com.daltaren.minecoloniesai.citizen;

public record CitizenConversation(
        CitizenIdentity first,
        CitizenIdentity second,
        String topic,
        int relationshipChange,
        CitizenDialogue dialogue,
        long gameTime) {
}
