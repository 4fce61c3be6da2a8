/*
 * Walks an operator through the AI, Voice, Settings and Debug sections of /mcai, with the TTS
 * provider set to cosyvoice and the mind and social systems off. It presses each test button and
 * checks the reply text. It then drops the player's permission level to 0 mid-session. After that,
 * the open Debug screen must refuse a refresh, and a fresh /mcai menu must omit the operator
 * buttons.
 */
package com.daltaren.minecoloniesai.mcai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** The operator screens (AI, Voice, Settings, Debug); a player below level 2 neither sees nor uses them. */
class McaiOperatorScreensTest {
    @Test
    void operatorScreens(@TempDir Path run) throws Exception {
        // The tts.provider value set here is the one the Voice status line and the Settings screen
        // later report.
        StandInHost host = TestHost.start(run, Map.of("mind.enabled", false, "social.enabled", false, "tts.provider", "cosyvoice"));
        try {
            host.line("/mcai");
            assertTrue(TestHost.shows(host, "button: [Debug]"));
            host.line("click AI");
            assertTrue(TestHost.shows(host, "Provider available: Yes"));
            host.line("click < Back");
            assertTrue(TestHost.shows(host, "button: [Voice]"));
            host.line("click Voice");
            assertTrue(TestHost.shows(host, "TTS: CosyVoice - Ready"));
            host.line("click Test Citizen Voice");
            assertTrue(TestHost.shows(host, "Citizen voice test started"));
            host.line("click Test Voice Transport");
            assertTrue(TestHost.shows(host, "Voice transport test succeeded."));
            host.line("click < Back");
            assertTrue(TestHost.shows(host, "button: [Settings]"));
            host.line("click Settings");
            assertTrue(TestHost.shows(host, "Provider: cosyvoice"));
            host.line("click < Back");
            assertTrue(TestHost.shows(host, "button: [Debug]"));
            host.line("click Debug");
            assertTrue(TestHost.shows(host, "Simple Voice Chat: active"));
            host.line("click Voice transport test");
            assertTrue(TestHost.shows(host, "Sent the voice transport test."));
            host.line("click Run citizen TTS test");
            assertTrue(TestHost.shows(host, "Queued a test voice line for citizen #1."));
            // The first attempt is refused because two different citizens have not been chosen;
            // picking Elin for slot B lets the second attempt start.
            host.line("click Start test conversation");
            assertTrue(TestHost.shows(host, "Choose two different citizens."));
            host.line("click B: Elin Harrow");
            host.line("click Start test conversation");
            assertTrue(TestHost.shows(host, "Started a voiced conversation"));
            assertTrue(TestHost.shows(host, "Elin Harrow <-> Tomas Harrow"));

            // Permission is lowered on the server player while the Debug screen stays open, so
            // Refresh has to check the level again instead of relying on the earlier opening.
            host.player().setPermissionLevel(0);
            host.line("click Refresh");
            assertTrue(TestHost.shows(host, "You do not have permission to view the debug dashboard."));
            host.line("/mcai");
            assertTrue(TestHost.shows(host, "button: [Name]"));
            assertFalse(TestHost.screen(host).contains("button: [AI]"), "operator sections are hidden");
        } finally {
            host.stop();
        }
    }
}
