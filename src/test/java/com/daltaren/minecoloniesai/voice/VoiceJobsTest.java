/*
 * Runs the voice pipeline end to end on hosts in temporary directories. It judges the results by
 * the WAV files written under voice-out and by chat and screen text. The tests cover streaming
 * CosyVoice and RVC pitch, microphone input answered by a citizen, the engagement key, right-click
 * greetings, Animalese and the voice test commands. Several of them stop voice chat to check the
 * refusal messages. Helpers build config overrides, list the written WAVs in sorted order and
 * produce microphone input with espeak-ng, which must be installed for those tests.
 */
package com.daltaren.minecoloniesai.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.StandInVoiceChat;
import standin.TestHost;

/** Citizens speak (buffered, streaming, RVC), hear the microphone, engage, greet, Animalese, voice tests. */
class VoiceJobsTest {
    /**
     * Mind and social systems are off, so the WAV counts the tests wait for come from their own
     * commands and clicks.
     */
    private static final Map<String, Object> QUIET = Map.of("mind.enabled", false, "social.enabled", false);

    @Test
    void streamingCosyVoiceAndRvcSpeak(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run.resolve("stream"), with("tts.provider", "cosyvoice", "tts.cosyvoice.streaming", true));
        try {
            host.line("/mcai talk 2 hello there");
            // Exactly one WAV is expected, named after the citizen who spoke.
            assertTrue(TestHost.tickUntil(host, 20000, () -> voiceFiles(run.resolve("stream")).size() == 1));
            assertTrue(voiceFiles(run.resolve("stream")).get(0).toString().endsWith("Tomas_Harrow.wav"));
        } finally {
            host.stop();
        }
        // A second host in its own directory with RVC on, so its voice-out starts empty and the
        // counts passed to previewWith begin at 1.
        host = TestHost.start(run.resolve("rvc"), with("rvc.enabled", true));
        try {
            // low is the first file, made at pitch 0, and high the second, made at pitch 12.
            byte[] low = previewWith(host, run.resolve("rvc"), 0, 1);
            assertTrue(TestHost.out(host, "/minecoloniesai voice info 3").contains("| pitch 0 |"), "her default voice kept the pitch set");
            byte[] high = previewWith(host, run.resolve("rvc"), 12, 2);
            // Equal length but different bytes means the pitch setting changed the audio without
            // changing its length.
            assertEquals(low.length, high.length, "the stand-in RVC only shifts pitch");
            assertFalse(Arrays.equals(low, high), "the profile's RVC pitch reaches the converted audio");
        } finally {
            host.stop();
        }
    }

    @Test
    void microphoneLineAddressedByNameIsAnswered(@TempDir Path run) throws Exception {
        // The 700 ms SSML break separates the spoken name from the command; the heard "Thomas"
        // must reach Tomas Harrow, whose WAV is then expected.
        Path wav = espeak(run, "Thomas <break time=\"700ms\"/> follow me");
        StandInHost host = TestHost.start(run, QUIET);
        try {
            host.tick(40);
            host.line("mic " + wav);
            assertTrue(TestHost.tickUntil(host, 20000, () -> !voiceFiles(run).isEmpty()));
            assertTrue(voiceFiles(run).get(0).toString().endsWith("Tomas_Harrow.wav"));
            // With voice chat stopped, the same mic line is refused with a message instead of
            // being processed.
            StandInVoiceChat.stop();
            assertTrue(TestHost.out(host, "mic " + wav).contains("voice chat is not running"));
        } finally {
            host.stop();
        }
    }

    @Test
    void engagementKeyRoutesUnnamedSpeechAndTagsTheCitizen(@TempDir Path run) throws Exception {
        Path wav = espeak(run, "what is your job");
        StandInHost host = TestHost.start(run, QUIET);
        try {
            host.tick(40);
            // Clicks through the first-login name screen and waits for it to close before the HUD
            // text is checked.
            host.line("click Use My Username");
            assertTrue(TestHost.tickUntil(host, 5000, () -> net.minecraft.client.Minecraft.getInstance().screen == null));
            assertTrue(TestHost.screen(host).contains("[VOICE] Tomas Harrow"));
            // Before the player looks at anyone, the R key is refused.
            assertTrue(TestHost.out(host, "key R").contains("You must be looking at a citizen"));
            host.line("look 2");
            // Looking at citizen 2 while standing at 80, 64, 80 is too far away, so the key asks
            // for a nearby citizen.
            host.player().setPos(80, 64, 80);
            host.line("key R");
            assertTrue(TestHost.tickUntil(host, 5000, () -> TestHost.chatContains(host, "looking at a nearby citizen")));
            // Back near the citizen, the same key engages him and the HUD tag switches from VOICE
            // to ENGAGED.
            host.player().setPos(0.5, 64, -3.5);
            host.line("key R");
            assertTrue(TestHost.tickUntil(host, 5000, () -> TestHost.chatContains(host, "now engaged in conversation with Tomas Harrow")));
            assertTrue(TestHost.tickUntil(host, 5000, () -> TestHost.screen(host).contains("[ENGAGED] Tomas Harrow")));

            // This recording names no citizen, so Tomas's reply has to come through the
            // engagement.
            host.line("mic " + wav);
            assertTrue(TestHost.tickUntil(host, 20000, () -> !voiceFiles(run).isEmpty()));
            assertTrue(voiceFiles(run).get(0).toString().endsWith("Tomas_Harrow.wav"));

            // Reset must clear the engagement both in the HUD tag and in CitizenEngagementService.
            host.line("/mcai reset");
            assertTrue(TestHost.chatContains(host, "voice engagement reset"));
            assertTrue(TestHost.tickUntil(host, 5000, () -> TestHost.screen(host).contains("[VOICE] Tomas Harrow")));
            assertTrue(CitizenEngagementService.engagedCitizen(host.player().getUUID()).isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    void rightClickGreetsOnceAndOnlyWithVoiceChat(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            // The first right-click is consumed and reports SUCCESS; a second one straight after
            // is not consumed.
            assertTrue(TestHost.out(host, "rightclick 2").contains("rightclick 2: SUCCESS"));
            assertFalse(TestHost.out(host, "rightclick 2").contains("SUCCESS"), "a second click within the cooldown is not consumed");
            assertTrue(TestHost.tickUntil(host, 20000, () -> !voiceFiles(run).isEmpty()));
            assertTrue(voiceFiles(run).get(0).toString().endsWith("Tomas_Harrow.wav"));
            StandInVoiceChat.stop();
            // With voice chat stopped, right-clicking another citizen no longer reports SUCCESS.
            assertFalse(TestHost.out(host, "rightclick 3").contains("SUCCESS"), "without voice chat the normal interaction runs");
        } finally {
            host.stop();
        }
    }

    @Test
    void animaleseChangesWhatTheColonySpeaks(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            // The first file is normal speech; after Animalese is turned on, the same command
            // writes a second file whose size must differ.
            host.line("/mcai voice_test_tts 3");
            assertTrue(TestHost.tickUntil(host, 20000, () -> voiceFiles(run).size() == 1));
            host.line("/minecoloniesai animalese on");
            assertTrue(TestHost.chatContains(host, "Animalese is now ON"));
            host.line("/mcai voice_test_tts 3");
            assertTrue(TestHost.tickUntil(host, 20000, () -> voiceFiles(run).size() == 2));
            List<Path> files = voiceFiles(run);
            assertNotEquals(Files.size(files.get(0)), Files.size(files.get(1)), "Animalese speech is other text at another rate");
            // Far from the colony the command is refused, since it needs a colony linked to the
            // player's position.
            host.player().setPos(500, 64, 500);
            host.line("/minecoloniesai animalese off");
            assertTrue(TestHost.chatContains(host, "must be associated with a colony"));
        } finally {
            host.stop();
        }
    }

    @Test
    void voiceTestCommands(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            host.line("/mcai voice_test");
            assertTrue(TestHost.chatContains(host, "Sent direct client WAV transport test."));
            host.line("/mcai voice_test_tts 3");
            assertTrue(TestHost.chatContains(host, "Queued local SVC TTS voice preview for Citizen #3."));
            assertTrue(TestHost.tickUntil(host, 20000, () -> voiceFiles(run).size() == 1));
            host.line("/mcai voice_test_tts 99");
            assertTrue(TestHost.chatContains(host, "No citizen with ID #99 was found"));
            // Discarding citizen 4's entity gives the not-ready message instead of not-found, so
            // the two failures are told apart.
            TestHost.citizen(host, 4).discard();
            host.line("/mcai voice_test_tts 4");
            assertTrue(TestHost.chatContains(host, "Simple Voice Chat is not ready or the citizen is unloaded."));
            StandInVoiceChat.stop();
            host.line("/mcai voice_test_tts 3");
            // Two "not ready" lines in total: one for the discarded citizen and one after voice
            // chat stopped.
            assertEquals(2, host.player().chatLog().stream().filter(l -> l.contains("not ready")).count());
        } finally {
            host.stop();
        }
    }

    /**
     * Starts from QUIET and adds key-value pairs in order, so later entries override or extend it;
     * an odd-length array fails when reading pairs[i + 1].
     */
    private static Map<String, Object> with(Object... pairs) {
        Map<String, Object> overrides = new HashMap<>(QUIET);
        for (int i = 0; i < pairs.length; i += 2) overrides.put((String) pairs[i], pairs[i + 1]);
        return overrides;
    }

    /** Sets citizen 3's RVC pitch, runs the voice test and returns the count-th WAV written. */
    private static byte[] previewWith(StandInHost host, Path run, int pitch, int count) throws Exception {
        host.line("/minecoloniesai voice pitch 3 " + pitch);
        host.line("/mcai voice_test_tts 3");
        // count is cumulative within one run directory, so callers pass 1 and then 2; the method
        // waits until that many files exist and reads the last one in sorted order.
        assertTrue(TestHost.tickUntil(host, 20000, () -> voiceFiles(run).size() == count));
        return Files.readAllBytes(voiceFiles(run).get(count - 1));
    }

    /**
     * Lists run/voice-out in sorted path order, closing the stream through try-with-resources; an
     * IOException, as when the directory does not exist before the first WAV, yields an empty list
     * that the polling callers read as nothing written yet.
     */
    static List<Path> voiceFiles(Path run) {
        try (Stream<Path> files = Files.list(run.resolve("voice-out"))) {
            return files.sorted().toList();
        } catch (java.io.IOException none) {
            return List.of();
        }
    }

    /** A spoken line (SSML) as a WAV, in a voice Debian's pocketsphinx understands. */
    static Path espeak(Path dir, String ssml) throws Exception {
        // nanoTime in the file name keeps two lines made in one directory from sharing a file.
        Path wav = dir.resolve("line" + System.nanoTime() + ".wav");
        // -m makes espeak-ng read the text as SSML markup, -s 120 sets the speed to 120 words per
        // minute and -w writes a WAV instead of playing it; inheritIO sends its output to the test
        // console.
        Process p = new ProcessBuilder("espeak-ng", "-v", "en-us+klatt", "-s", "120", "-m", "-w", wav.toString(), ssml).inheritIO().start();
        // A non-zero exit from espeak-ng fails the test before the file is used.
        assertEquals(0, p.waitFor());
        return wav;
    }

    /** What the host prints for one input line. */
}
