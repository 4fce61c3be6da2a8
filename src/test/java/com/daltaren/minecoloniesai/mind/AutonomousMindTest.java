/*
 * Exercises the loop that has an idle citizen's intention decided by the model, validated and
 * executed. Two tests run hosts from edited copies of the shared world file and wait for the
 * outcomes to appear as memories or actions. A third test checks the opportunity rules and the
 * per-citizen cooldown directly. Decisions are observed through memory text the mind records, such
 * as "chose to socialize", which decided() searches for. Cooldowns are kept per citizen across
 * hosts in one JVM, so the two host tests use different colony ids.
 */
package com.daltaren.minecoloniesai.mind;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.action.CitizenFollowAction;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.social.SocialConversationManager;
import com.minecolonies.api.colony.IColonyManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** With mind.enabled an idle citizen gets an intention from the model, validated and executed. */
class AutonomousMindTest {
    /**
     * Finds the citizen with this id in colony 1 of the overworld and reports whether any of its
     * profile memories contains the given text; orElseThrow fails the test if the id is absent.
     */
    private static boolean decided(StandInHost host, int id, String text) {
        var level = host.server().overworld();
        var citizen = IColonyManager.getInstance().getColonyByWorld(1, level).getCitizenManager().getCitizens().stream()
                .filter(c -> c.getId() == id).findFirst().orElseThrow();
        return CitizenIntegration.profile(level, citizen).memories().stream().anyMatch(m -> m.text().contains(text));
    }

    @Test
    void hungryCitizenWalksToEatFedOneStartsATalkSickOneIsLeftAlone(@TempDir Path run) throws Exception {
        // Tomas (#2) is fed and remembers Elin, who stands nearby; Oswin (#4) is sick; Greta (#6) is very hungry.
        Path world = Files.writeString(run.resolve("world.json"), Files.readString(TestHost.WORLD)
                .replace("\"saturation\": 12.5", "\"saturation\": 50").replace("\"health\": 14,", "\"health\": 14, \"sick\": true,"));
        // A 100-tick decision sweep makes the mind act soon after start, while the social scan
        // runs only every 12000 ticks.
        StandInHost host = TestHost.start(run.resolve("run"), world, Map.of("mind.decisionSweepIntervalTicks", 100,
                "social.scanIntervalTicks", 12_000));
        try {
            host.line("/minecoloniesai remember 2 I promised Elin Harrow some carrots");
            var greta = TestHost.citizen(host, 6);
            // Within 3 blocks: the squared distance to the given point must drop below 9.
            assertTrue(TestHost.tickUntil(host, 30_000, () -> greta.distanceToSqr(-9.5, 64, -11.5) < 9), "Greta walks to the Restaurant");
            assertTrue(TestHost.tickUntil(host, 30_000, () -> decided(host, 2, "chose to socialize; recorded outcome: it was started")));
            // The talk must also be live in the conversation manager, with Tomas on either side of
            // the pair.
            assertTrue(SocialConversationManager.activeSessionsSnapshot().stream().anyMatch(s -> s.a().citizenId() == 2 || s.b().citizenId() == 2));
            assertTrue(decided(host, 6, "chose to move to"));
            assertFalse(decided(host, 4, "Previously chose"), "a sick citizen is not asked");
        } finally {
            host.stop();
        }
    }

    @Test
    void childFollowsTheNearbyPlayer(@TempDir Path run) throws Exception {
        // Colony 2: the mind's cooldowns, kept per citizen across hosts in this JVM, stay apart from the other test's.
        Path world = Files.writeString(run.resolve("world.json"), Files.readString(TestHost.WORLD)
                .replaceFirst("\"id\": 1,", "\"id\": 2,"));
        // replaceFirst changes only the first "id": 1 in the world file, which becomes colony 2
        // here, while the other host test reads colony 1.
        StandInHost host = TestHost.start(run.resolve("run"), world, Map.of("mind.decisionSweepIntervalTicks", 100,
                "social.scanIntervalTicks", 12_000));
        try {
            var pip = TestHost.citizen(host, 5);
            // Pip must first be marked as following, then close in; a squared distance under 16
            // means within 4 blocks of the player.
            assertTrue(TestHost.tickUntil(host, 15_000, () -> CitizenFollowAction.isFollowing(pip)), "Pip (a child) follows Alex");
            assertTrue(TestHost.tickUntil(host, 15_000, () -> pip.distanceToSqr(host.player()) < 16), "Pip walks to Alex");
            assertFalse(CitizenFollowAction.isFollowing(TestHost.citizen(host, 2)), "an adult does not");
        } finally {
            host.stop();
        }
    }

    @Test
    void opportunityAndCooldownRules() {
        // Parameter meanings follow the failure labels below: the first flag false means unloaded,
        // the second true means sick, asleep or under raid, and the fourth false with the fifth
        // true means busy working.
        assertTrue(MindOpportunities.isDecisionOpportunity(true, false, true, true, false, Optional.empty()));
        assertFalse(MindOpportunities.isDecisionOpportunity(false, false, true, true, false, Optional.empty()), "unloaded");
        assertFalse(MindOpportunities.isDecisionOpportunity(true, true, true, true, false, Optional.empty()), "sick/asleep/raid");
        assertFalse(MindOpportunities.isDecisionOpportunity(true, false, true, false, true, Optional.empty()), "busy working");
        CitizenMindState state = new CitizenMindState();
        // Fresh state: no decision has begun yet, so a start is allowed at any time.
        assertTrue(state.canStartDecision(1_000, 2_400));
        state.beginGenerating(1_000);
        // While a decision is generating, a new one is refused whatever the time.
        assertFalse(state.canStartDecision(1_100, 2_400), "in flight");
        state.beginExecuting();
        state.finish(DecisionObservation.of(DecisionObservation.Outcome.EXECUTED, null, "", 1_200), 1_200);
        // The cooldown counts from beginGenerating at 1000, not from finish at 1200: 1000 + 2400 =
        // 3400, so 3399 is refused and 3400 allowed.
        assertFalse(state.canStartDecision(3_399, 2_400), "cooling down since the decision began");
        assertTrue(state.canStartDecision(3_400, 2_400));
    }
}
