/*
 * Checks the social system that pairs idle citizens into conversations. The host test runs one
 * world with social on and one with it off, recognising a finished chat by an EXPERIENCE memory in
 * the citizen's profile. The unit tests call the eligibility rules and the gossip planner directly
 * with hand-built views and memories. Eligibility answers with an Optional reason string that is
 * empty when a citizen or pair may talk.
 */
package com.daltaren.minecoloniesai.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.MemoryCategory;
import com.daltaren.minecoloniesai.citizen.MemoryConfidence;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** Idle citizens nearby talk on their own (walking and standing), or through the legacy tracker when social is off. */
class AutonomousSocialTest {
    /**
     * Finds the citizen with this id in colony 1 of the overworld and returns its profile;
     * orElseThrow fails the test if the id is absent.
     */
    private static CitizenProfile profile(StandInHost host, int id) {
        var level = host.server().overworld();
        return CitizenIntegration.profile(level, com.minecolonies.api.colony.IColonyManager.getInstance().getColonyByWorld(1, level)
                .getCitizenManager().getCitizens().stream().filter(c -> c.getId() == id).findFirst().orElseThrow());
    }

    /**
     * Any EXPERIENCE memory counts as having chatted, so the check ignores who the partner was and
     * how many talks happened.
     */
    private static boolean chatted(StandInHost host, int id) {
        return profile(host, id).memories().stream().anyMatch(m -> m.category().equals("EXPERIENCE"));
    }

    @Test
    void citizensTalkWalkingOrStandingAndSkipTheSleeper(@TempDir Path run) throws Exception {
        // Mira (#3) sleeps: she is never paired. Walking pairs (probability 1) keep talking to the end.
        Path world = Files.writeString(run.resolve("world.json"), Files.readString(TestHost.WORLD)
                .replace("\"leisure\": 600", "\"leisure\": 600, \"asleep\": true"));
        // A 40-tick scan interval, walking probability 1.0 and two turns per talk make pairs form
        // often and end quickly.
        StandInHost host = TestHost.start(run.resolve("walk"), world, Map.of("mind.enabled", false, "social.scanIntervalTicks", 40,
                "social.walkingProbability", 1.0, "social.maxTurns", 2));
        try {
            // Real-time ticks (20/s), so each spoken line finishes before the speech watchdog.
            for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end
                    && IntStream.of(1, 2, 4, 6).filter(id -> chatted(host, id)).count() < 4; Thread.sleep(50)) {
                host.tick(1);
            }
            assertEquals(4, IntStream.of(1, 2, 4, 6).filter(id -> chatted(host, id)).count());
            // Mira was marked asleep, so she must have no chat memory at all.
            assertFalse(chatted(host, 3));
            CitizenProfile elin = profile(host, 1);
            assertTrue(elin.relationshipCount() > 0, "a finished talk leaves a relationship");
        } finally {
            host.stop();
        }
        // A second host with social off, where only the legacy tracker pairs citizens.
        StandInHost legacy = TestHost.start(run.resolve("legacy"), Map.of("mind.enabled", false, "social.enabled", false));
        try {
            // The first 1199 ticks leave Elin without a chat memory; only once tick 1200 is
            // reached is the tracker expected to pair #1 and #2.
            legacy.tick(1199);
            assertFalse(chatted(legacy, 1));
            legacy.tick(1);
            assertTrue(TestHost.tickUntil(legacy, 30_000, () -> chatted(legacy, 1) && chatted(legacy, 2)), "the legacy tracker pairs #1 and #2");
            // The legacy pairing opens no sessions in the conversation manager, so its count stays
            // 0 even after both citizens have chatted.
            assertEquals(0, SocialConversationManager.activeSessionCount());
        } finally {
            legacy.stop();
        }
    }

    @Test
    void eligibilityAndPairRules() {
        CitizenIdentity a = new CitizenIdentity("minecraft:overworld", 1, 1);
        CitizenIdentity b = new CitizenIdentity("minecraft:overworld", 1, 2);
        // Going by the cases below, the boolean after the first one marks asleep, the next marks
        // sick and the sixth marks a child; ok and other differ only in their identity.
        SocialEligibility.View ok = new SocialEligibility.View(a, 1, true, false, false, false, false, false, false, false, false);
        SocialEligibility.View other = new SocialEligibility.View(b, 1, true, false, false, false, false, false, false, false, false);
        // After the two views come a distance, a value of 5, then raid and recent-talk flags; at
        // distance 16 with both flags false the pair may talk.
        assertEquals(Optional.empty(), SocialEligibility.pairIneligibleReason(ok, other, 16, 5, false, false));
        assertEquals(Optional.of("citizen is asleep"), SocialEligibility.ineligibleReason(
                new SocialEligibility.View(a, 1, true, true, false, false, false, false, false, false, false)));
        assertEquals(Optional.of("citizen is sick"), SocialEligibility.ineligibleReason(
                new SocialEligibility.View(a, 1, true, false, true, false, false, false, false, false, false)));
        assertEquals(Optional.of("citizen is a child"), SocialEligibility.pairIneligibleReason(ok,
                new SocialEligibility.View(b, 1, true, false, false, false, true, false, false, false, false), 1, 5, false, false));
        // Distance 26 is rejected while 16 passes, so the distance limit for these arguments lies
        // between the two.
        assertTrue(SocialEligibility.pairIneligibleReason(ok, other, 26, 5, false, false).orElseThrow().contains("blocks apart"));
        assertEquals(Optional.of("this pair spoke too recently"), SocialEligibility.pairIneligibleReason(ok, other, 1, 5, false, true));
        assertEquals(Optional.of("the colony is under raid"), SocialEligibility.pairIneligibleReason(ok, other, 1, 5, true, false));
        // The same view given twice is rejected even at distance 0.
        assertEquals(Optional.of("same citizen"), SocialEligibility.pairIneligibleReason(ok, ok, 0, 5, false, false));
    }

    @Test
    void gossipPassesOnAnotherDislikeButNotAKnownOne() {
        String alex = "player:5f0c1a9e-3b7d-4c2a-9e41-7d2b8c6a1f03";
        // Tomas holds a stated dislike of spiders; the listener already holds an inferred dislike
        // of rain heard from Elin.
        CitizenMemory spiders = CitizenMemory.create(1_000, MemoryCategory.DISLIKE, alex, "The player dislikes spiders", 55, MemoryConfidence.STATED);
        CitizenMemory rain = CitizenMemory.create(1_000, MemoryCategory.DISLIKE, alex, "The player dislikes rain - heard from Elin", 38, MemoryConfidence.INFERRED);
        // Only the spider memory is new to the listener, so exactly one instruction is planned,
        // and its text gains a "- heard from Tomas" suffix naming the speaker.
        assertEquals(List.of("The player dislikes spiders - heard from Tomas"), GossipPropagation.plan("Tomas", List.of(spiders),
                List.of(rain), Set.of(), 1_000, GossipPropagation.Config.defaults()).stream().map(GossipPropagation.Instruction::text).toList());
        // When the listener already holds the same memory, nothing is passed on.
        assertTrue(GossipPropagation.plan("Tomas", List.of(spiders), List.of(spiders), Set.of(), 1_000, GossipPropagation.Config.defaults()).isEmpty());
    }
}
