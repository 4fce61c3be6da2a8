/*
 * Talks to citizens through /minecoloniesai talk and /mcai talk, then waits for the results. A
 * reply bubble appears on the client, a relationship change is reported in chat, and a voice file
 * appears under voice-out. New memories are stored, and on stop the emotion and player affinity
 * are saved to the citizen's JSON file. A table of player lines checks how the line's intent and
 * the citizen's empathy set the relationship change, and that a greeting or a word that only
 * contains an insult changes nothing.
 */
package com.daltaren.minecoloniesai.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.social.client.SocialSpeechBubbleClientState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** Talking to citizens (bubble, voice, relationship, emotion, memories) and the rules a player line is read by. */
class TalkTest {
    private static final Map<String, Object> QUIET = Map.of("mind.enabled", false, "social.enabled", false);

    @Test
    void talkRepliesInBubbleAndVoiceAndChangesTheProfile(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            var tomas = TestHost.citizen(host, 2);
            // Each effect arrives after the command, so the checks below poll with tickUntil up to
            // a bound of 20000.
            host.line("/minecoloniesai talk 2 Thank you for the harvest, Tomas");
            assertTrue(TestHost.chatContains(host, "Conversation request sent to Tomas Harrow."));
            assertTrue(TestHost.tickUntil(host, 20000, () -> SocialSpeechBubbleClientState.bubbleFor(tomas.getUUID()) != null));
            assertFalse(SocialSpeechBubbleClientState.bubbleFor(tomas.getUUID()).text().isBlank());
            assertTrue(TestHost.tickUntil(host, 20000, () -> TestHost.chatContains(host, "Relationship change: +3")));
            // The voice file name contains the citizen's name with an underscore for the space.
            assertTrue(TestHost.tickUntil(host, 20000, () -> voiceFileOf(run, "Tomas_Harrow")));

            // The line is stored as a memory; the listing shows it under the PREFERENCE category.
            host.line("/mcai talk 1 I love fishing");
            var elin = TestHost.citizen(host, 1);
            assertTrue(TestHost.tickUntil(host, 20000, () -> CitizenIntegration.profile(host.player().serverLevel(), elin.getCitizenData())
                    .memories().stream().anyMatch(m -> m.text().contains("fishing"))));
            host.line("/minecoloniesai memories 1");
            assertTrue(TestHost.chatContains(host, "[PREFERENCE]"));
            // Asking whether she remembers is no request to remember; the rescue itself is kept.
            host.line("/mcai talk 1 Do you remember when you saved me from the wolves?");
            // Checked at once, without ticking.
            assertTrue(CitizenIntegration.profile(host.player().serverLevel(), elin.getCitizenData())
                    .memories().stream().anyMatch(m -> m.text().equals("I saved the player (from the wolves)")));
            host.line("/mcai talk 42 hello");
            assertTrue(TestHost.chatContains(host, "No citizen with ID #42 exists in 'Riverbend'."));
        } finally {
            host.stop();
        }
        // Read after stop, which saved the profile: happiness must be above 0, and the affinity
        // stored under "player:" plus the player's UUID must be positive.
        JsonObject saved = JsonParser.parseString(Files.readString(run.resolve("world/data/minecoloniesai/citizens/1/2.json"))).getAsJsonObject();
        assertTrue(saved.getAsJsonObject("emotion").get("happiness").getAsInt() > 0, saved.toString());
        assertTrue(saved.getAsJsonObject("relationships").getAsJsonObject("player:5f0c1a9e-3b7d-4c2a-9e41-7d2b8c6a1f03")
                .get("affinity").getAsInt() > 0, saved.toString());
    }

    @Test
    void playerLineIntentSetsTheRelationshipChange(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            // Thanks is +2, help +1, insult -3; empathy >= 30 (Tomas, Elin) moves it one further; insults win over thanks.
            String[][] cases = {
                    {"4", "thanks Oswin", "+2"}, {"2", "thank you", "+3"}, {"5", "could you carry this", "+1"},
                    {"3", "thanks, but you are useless", "-3"}, {"1", "shut up", "-4"}};
            // Each case waits for its own expected text. All five texts differ, so an earlier case
            // cannot satisfy a later one.
            for (String[] c : cases) {
                host.line("/mcai talk " + c[0] + " " + c[1]);
                assertTrue(TestHost.tickUntil(host, 20000, () -> TestHost.chatContains(host, "Relationship change: " + c[2])), c[1]);
            }
            host.line("/mcai talk 6 hello Greta");
            var greta = TestHost.citizen(host, 6);
            assertTrue(TestHost.tickUntil(host, 20000, () -> SocialSpeechBubbleClientState.bubbleFor(greta.getUUID()) != null));
            // Lets the greeting settle before its bubble is kept for comparison.
            host.tick(20);
            // "whatever" holds "hate" only inside a word, so it is no insult and changes nothing either.
            var greeting = SocialSpeechBubbleClientState.bubbleFor(greta.getUUID());
            host.line("/mcai talk 6 whatever you say");
            // Compares by reference, so a new bubble object counts as the reply even if the text
            // were equal.
            assertTrue(TestHost.tickUntil(host, 20000, () -> {
                var bubble = SocialSpeechBubbleClientState.bubbleFor(greta.getUUID());
                return bubble != null && bubble != greeting;
            }));
            host.tick(20);
            // Counts the lines while holding the chat log list's lock. Exactly one change per
            // table case means the greeting and "whatever" added none.
            List<String> log = host.player().chatLog();
            synchronized (log) {
                assertEquals(cases.length, log.stream().filter(l -> l.contains("Relationship change")).count(), "a greeting and \"whatever\" change nothing");
            }
        } finally {
            host.stop();
        }
    }

    /**
     * Returns false when voice-out is missing or cannot be listed, so the polling caller just
     * keeps ticking.
     */
    private static boolean voiceFileOf(Path run, String name) {
        try (Stream<Path> files = Files.list(run.resolve("voice-out"))) {
            return files.anyMatch(f -> f.getFileName().toString().contains(name));
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
