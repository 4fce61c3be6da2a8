/*
 * Drives the /mcai menus through a host started in a temporary run directory, feeding it command,
 * click, key and type lines and reading the rendered screen text. Each toggle is then
 * cross-checked against the server-side colony or name store. One test walks the Colony screen's
 * toggles and its three-state social override, then opens both read-only sub-screens. The other
 * covers the first-login name setup, changing and resetting the name, and a restart on the same
 * run directory. Every host is stopped in a finally block, so a failed assertion still shuts it
 * down before the next start.
 */
package com.daltaren.minecoloniesai.mcai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.player.PlayerNamePreferenceStore;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** The Colony screen with its two read-only screens, and the name screens with the first-login setup. */
class McaiColonyAndNameScreensTest {
    /**
     * Config override map handed to TestHost.start in both tests, setting mind.enabled to false;
     * Map.of yields an immutable map, so sharing it as a static constant lets neither test alter
     * it for the other.
     */
    private static final Map<String, Object> QUIET = Map.of("mind.enabled", false);

    @Test
    void colonySwitchesModesAndReadOnlyScreens(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            // Fetched once before any clicks; the later assertions read colony 1's flags from this
            // same repository, so each click must already be stored on the server side when its
            // screen text is checked.
            CitizenProfileRepository colony = CitizenProfileRepository.get(host.player().serverLevel());
            host.line("/mcai");
            assertTrue(TestHost.shows(host, "button: [Colony]"));
            host.line("click Colony");
            assertTrue(TestHost.shows(host, "Name: Riverbend"));
            // Button labels carry the current state, so clicking the OFF label flips the flag and
            // the screen must re-render with the ON label; the repository check confirms the
            // change is stored, not just drawn.
            host.line("click Animalese: OFF");
            assertTrue(TestHost.shows(host, "button: [Animalese: ON]"));
            assertTrue(colony.isAnimaleseEnabled(1));
            host.line("click Critter Colonies: OFF");
            assertTrue(TestHost.shows(host, "button: [Critter Colonies: ON]"));
            assertTrue(colony.isCritterColoniesEnabled(1));
            // The social override has three states, Optional.of(false), Optional.of(true) and
            // empty for following the server default; this sequence visits all three and ends at
            // empty, where the label shows the effective default, ON here.
            host.line("click Force OFF");
            assertTrue(TestHost.shows(host, "Current: OFF (colony override)"));
            assertEquals(Optional.of(false), colony.socialOverride(1));
            host.line("click Force ON");
            assertTrue(TestHost.shows(host, "Current: ON (colony override)"));
            assertEquals(Optional.of(true), colony.socialOverride(1));
            host.line("click Follow server default");
            assertTrue(TestHost.shows(host, "Current: FOLLOW SERVER DEFAULT (ON)"));
            assertEquals(Optional.empty(), colony.socialOverride(1));

            host.line("click Colony Intelligence (read-only) >");
            assertTrue(TestHost.shows(host, "Pressure score:"));
            assertTrue(TestHost.screen(host).contains("2 work order(s), 1 unclaimed"));
            assertTrue(TestHost.screen(host).contains("mourning, 2 hungry"), "Oswin and Greta are below 10; fed adults are not counted");
            // Back must return to the Colony screen, recognised by its Name line, before the
            // second read-only screen is opened from it.
            host.line("click < Back");
            assertTrue(TestHost.shows(host, "Name: Riverbend"));
            host.line("click Colony Social (read-only) >");
            assertTrue(TestHost.shows(host, "Colony mood:"));
        } finally {
            host.stop();
        }
    }

    @Test
    void setupThenChangeAndResetName(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            // No /mcai is sent first: the setup screen must already be open from the host start
            // alone, with its textbox prefilled with the username.
            assertTrue(TestHost.shows(host, "What would you like me to call you?"), "first login opens the setup screen");
            assertTrue(TestHost.screen(host).contains("textbox: Preferred name = \"Alex\""));
            // Eight backspaces are more than the four characters of "Alex", so the box is empty
            // when Confirm is pressed and the empty-name error must appear.
            for (int i = 0; i < 8; i++) host.line("key BACKSPACE");
            host.line("click Confirm");
            assertTrue(TestHost.shows(host, "Name cannot be empty."));
            host.line("type Captain Alex");
            host.line("click Confirm");
            // A valid name closes the setup screen; the wait polls until no client screen is open,
            // up to the 10000 limit passed to tickUntil.
            assertTrue(TestHost.tickUntil(host, 10000, () -> Minecraft.getInstance().screen == null));

            host.line("/mcai");
            assertTrue(TestHost.shows(host, "button: [Name]"));
            host.line("click Name");
            assertTrue(TestHost.shows(host, "Current name: Captain Alex"));
            host.line("click Change Name");
            host.line("click Preferred name");
            // Two spaces follow "type", yet the saved name is "Captain Alexthe Bold": the typed
            // text is added after the existing field content, and no space survives between the
            // two parts.
            host.line("type  the Bold");
            host.line("click Save");
            assertTrue(TestHost.shows(host, "Current name: Captain Alexthe Bold"));
            assertEquals("Captain Alexthe Bold", PlayerNamePreferenceStore.get(host.player().serverLevel()).resolveDisplayName(host.player()));
            host.line("click Reset to Username");
            // The trailing newline anchors the match, so it cannot pass on a longer name that
            // merely starts with "Alex".
            assertTrue(TestHost.shows(host, "Current name: Alex\n"));
            assertEquals("Alex", PlayerNamePreferenceStore.get(host.player().serverLevel()).resolveDisplayName(host.player()));
        } finally {
            host.stop();
        }
        // Starting a second host on the same run directory means the player has logged in before;
        // after 20 ticks no screen may be open.
        StandInHost again = TestHost.start(run, QUIET);
        try {
            again.tick(20);
            assertNull(Minecraft.getInstance().screen, "the setup screen opens only on the first login");
        } finally {
            again.stop();
        }
    }
}
