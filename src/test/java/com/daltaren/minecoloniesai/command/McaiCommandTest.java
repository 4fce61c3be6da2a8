/*
 * Checks the /mcai command. Without arguments it opens the citizens screen only for a player
 * source, and reset clears voice engagement. Reset citizen ends both following the player and
 * following another citizen, talk is forwarded, and nesting /mcai is refused. It also checks
 * permission gates: a level-0 player is refused the level-2 listings through either root, while
 * the colony owner may change colony switches. Commands issued at a position outside any colony
 * report why they fail.
 */
package com.daltaren.minecoloniesai.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.action.CitizenFollowAction;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** Jobs 3, 4 and 6 (/mcai, /mcai reset, forwarding) and the permission gates of the command trees. */
class McaiCommandTest {
    @Test
    void mcaiOpensResetsAndForwards(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, Map.of("mind.enabled", false));
        try {
            // A source with no entity at permission level 4. The command returns 0 and opens no
            // screen.
            CommandSourceStack console = new CommandSourceStack(host.server(), host.player().serverLevel(), null, 4);
            assertEquals(0, host.server().getCommands().run(console, "mcai"));
            host.tick(5);
            assertFalse(citizensScreenOpen(), "a console source opens nothing");

            host.line("/mcai");
            assertTrue(TestHost.tickUntil(host, 5000, McaiCommandTest::citizensScreenOpen));

            host.line("/mcai reset");
            assertTrue(TestHost.chatContains(host, "voice engagement reset"));

            // "follow me" sent to citizen 4 must make it follow; tickUntil polls until it does or
            // the bound of 10000 runs out.
            host.line("/mcai talk 4 follow me");
            var oswin = TestHost.citizen(host, 4);
            assertTrue(TestHost.tickUntil(host, 10000, () -> CitizenFollowAction.isFollowing(oswin)));
            // A level-0 source with no player is refused, returns 0, and leaves the follow in
            // place.
            CommandSourceStack levelZero = new CommandSourceStack(host.server(), host.player().serverLevel(), null, 0);
            assertEquals(0, host.server().getCommands().run(levelZero, "mcai reset citizen " + oswin.getUUID()), "/mcai needs a player or level 2");
            assertTrue(CitizenFollowAction.isFollowing(oswin));
            host.line("/mcai reset citizen " + oswin.getUUID());
            assertTrue(TestHost.chatContains(host, "Reset MineColoniesAI state for citizen Oswin Reed."));
            assertFalse(CitizenFollowAction.isFollowing(oswin));
            // Makes citizen 4 follow citizen 1, which the next reset must also end.
            assertTrue(CitizenFollowAction.startAutonomousCitizen(oswin, TestHost.citizen(host, 1)));
            host.line("/mcai reset citizen " + oswin.getUUID());
            assertFalse(CitizenFollowAction.isFollowingCitizen(oswin), "a reset ends a follow of another citizen too");

            host.line("/mcai citizens");
            assertTrue(TestHost.chatContains(host, "Colony 'Riverbend' has 6 citizens"));
            host.line("/mcai mcai citizens");
            assertTrue(TestHost.chatContains(host, "Do not nest /mcai inside /mcai."));
        } finally {
            host.stop();
        }
    }

    /**
     * True only when a screen is open and its class's simple name is McaiCitizensScreen.
     */
    private static boolean citizensScreenOpen() {
        var screen = Minecraft.getInstance().screen;
        return screen != null && screen.getClass().getSimpleName().equals("McaiCitizensScreen");
    }

    @Test
    void permissionAndColonyGates(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, Map.of("mind.enabled", false));
        try {
            // At level 0 the listing, the memories and the /mcai forward must all leave their text
            // out of chat.
            host.player().setPermissionLevel(0);
            host.line("/minecoloniesai citizens");
            host.line("/minecoloniesai memories 1");
            assertFalse(TestHost.chatContains(host, "has 6 citizens"), "level-2 listing refused");
            assertFalse(TestHost.chatContains(host, "Memories for #1"), "level-2 memories refused");
            host.line("/mcai citizens");
            assertFalse(TestHost.chatContains(host, "has 6 citizens"), "forwarding keeps the caller's permission");
            // The colony owner holds MANAGE_HUTS, so colony switches pass without operator level.
            host.line("/minecoloniesai animalese on");
            assertTrue(TestHost.chatContains(host, "Animalese is now ON for your colony."));

            host.player().setPermissionLevel(4);
            // Moves the player to a position the three messages below show is outside any colony,
            // while level 4 rules out permission as the cause.
            host.player().setPos(500, 64, 500);
            host.line("/mcai talk 1 hello");
            host.line("/minecoloniesai social off");
            host.line("/minecoloniesai citizen 1");
            assertTrue(TestHost.chatContains(host, "You must be associated with a colony to talk to a citizen."));
            assertTrue(TestHost.chatContains(host, "You must be associated with a colony to change Animalese settings."));
            assertTrue(TestHost.chatContains(host, "You are not standing inside a MineColonies colony."));
        } finally {
            host.stop();
        }
    }
}
