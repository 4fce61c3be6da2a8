/*
 * Feeds start and end payloads into the client-side bubble state for one citizen and checks which
 * bubble survives. A newer session's start replaces the older bubble, so a late end for the older
 * session must leave the new one in place. An end with a null session clears whatever bubble the
 * citizen has.
 */
package com.daltaren.minecoloniesai.social.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daltaren.minecoloniesai.social.SocialSpeechBubblePayload;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The rule the bubble rests on: an end clears only the bubble of its own session (or any, with no session). */
class SpeechBubbleSessionTest {
    @Test
    void endClearsOnlyItsOwnSession() {
        UUID citizen = UUID.randomUUID();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        SocialSpeechBubbleClientState.apply(SocialSpeechBubblePayload.start(first, citizen, "Morning."), 0);
        SocialSpeechBubbleClientState.apply(SocialSpeechBubblePayload.start(second, citizen, "Busy day."), 10);
        SocialSpeechBubbleClientState.apply(SocialSpeechBubblePayload.end(first, citizen), 20);
        assertEquals("Busy day.", SocialSpeechBubbleClientState.bubbleFor(citizen).text());
        // The text is revealed over time: 75 after its start at 10, only the first two characters
        // of "Busy day." show.
        assertEquals("Bu", SocialSpeechBubbleClientState.bubbleFor(citizen).visibleText(10 + 75));
        SocialSpeechBubbleClientState.apply(SocialSpeechBubblePayload.end(second, citizen), 30);
        assertNull(SocialSpeechBubbleClientState.bubbleFor(citizen));

        SocialSpeechBubbleClientState.apply(SocialSpeechBubblePayload.start(first, citizen, "Again."), 40);
        SocialSpeechBubbleClientState.apply(SocialSpeechBubblePayload.end(null, citizen), 50);
        assertNull(SocialSpeechBubbleClientState.bubbleFor(citizen));
    }
}
