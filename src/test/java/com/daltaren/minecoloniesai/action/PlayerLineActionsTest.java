/*
 * Sends player lines to citizens with /mcai talk and ticks the host until a chat line or a
 * position condition holds. Both tests use the same run config with the mind and social settings
 * off, and stop the host in finally.
 */
package com.daltaren.minecoloniesai.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** Actions from player lines (move to, follow, stop following, a place asked in plain words). */
class PlayerLineActionsTest {
    private static final Map<String, Object> QUIET = Map.of("mind.enabled", false, "social.enabled", false);

    @Test
    void moveFollowStopAndGoToThePlace(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            var oswin = TestHost.citizen(host, 4);
            host.line("/mcai talk 4 please move to 10 64 -6");
            assertTrue(TestHost.tickUntil(host, 20000, () -> TestHost.chatContains(host, "MOVE_TO complete: reached 10, 64, -6.")));
            // A squared distance of 4 allows 2 blocks from the centre of the target block: x 10 +
            // 0.5 = 10.5 and z -6 + 0.5 = -5.5.
            assertTrue(oswin.distanceToSqr(10.5, 64, -5.5) <= 4);
            // "interested" holds "rest" only inside a word, so this is still a move.
            host.line("/mcai talk 4 move to 12 64 -2, I'm interested in that spot");
            assertTrue(TestHost.tickUntil(host, 20000, () -> TestHost.chatContains(host, "MOVE_TO complete: reached 12, 64, -2.")));

            var greta = TestHost.citizen(host, 6);
            host.line("/mcai talk 6 follow me");
            assertTrue(TestHost.tickUntil(host, 10000, () -> CitizenFollowAction.isFollowing(greta)));
            host.player().setPos(-8, 64, -20);
            // Moving the player away tests that the follow keeps up. A squared distance of 16 is a
            // reach of 4 blocks.
            assertTrue(TestHost.tickUntil(host, 20000, () -> greta.distanceToSqr(host.player()) <= 16));
            host.line("/mcai talk 6 don't follow me any more");
            assertTrue(TestHost.tickUntil(host, 10000, () -> !CitizenFollowAction.isFollowing(greta)));

            var tomas = TestHost.citizen(host, 2);
            host.line("/mcai talk 2 go to the tavern");
            // The line gives no coordinates, so the citizen must find the place from its name. The
            // check uses the centre of block 6, 64, 16.
            assertTrue(TestHost.tickUntil(host, 30000, () -> tomas.distanceToSqr(6.5, 64, 16.5) <= 4), "Tomas at the tavern");
        } finally {
            host.stop();
        }
    }

    @Test
    void moveFailsWhenTheCitizenDies(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            var pip = TestHost.citizen(host, 5);
            host.line("/mcai talk 5 move to 60 64 60");
            // Waiting until the move is under way means the failure below comes from the death,
            // not from the line being refused.
            assertTrue(TestHost.tickUntil(host, 10000, () -> CitizenMoveToActionHandler.isMovingTo(pip)));
            pip.setHealth(0);
            assertTrue(TestHost.tickUntil(host, 5000, () -> TestHost.chatContains(host, "MOVE_TO failed: could not reach 60, 64, 60.")));
            // After the failure message, the handler still reports FAILED for this citizen.
            assertEquals(CitizenMoveToActionHandler.MoveToState.FAILED, CitizenMoveToActionHandler.getActionState(pip).orElseThrow());
        } finally {
            host.stop();
        }
    }
}
