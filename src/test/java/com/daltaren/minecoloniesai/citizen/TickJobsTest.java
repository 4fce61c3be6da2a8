/*
 * Drives a test server host through counted ticks and commands to check the timed citizen jobs. A
 * sweep every 1200 ticks writes life, job and injury memories. Profiles autosave at tick 2400,
 * save on stop and load on the next start, and a corrupt file is skipped on reload. The old
 * single-file store is migrated only once, the colony snapshot refreshes on its configured
 * interval, and the critter colony setting reaches the client at login. Each host runs in a JUnit
 * temp directory and is stopped in finally, so a later start in the same directory reads what the
 * earlier one wrote.
 */
package com.daltaren.minecoloniesai.citizen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.colony.ColonyIntelligenceManager;
import com.daltaren.minecoloniesai.mcai.client.McaiCritterColonyClientState;
import com.minecolonies.api.colony.IColonyManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** The observation sweep, profile persistence, colony intelligence refresh and the login sync. */
class TickJobsTest {
    /**
     * Config overrides given to TestHost.start that keep the mind and social features off for the
     * tests that use them.
     */
    private static final Map<String, Object> QUIET = Map.of("mind.enabled", false, "social.enabled", false);

    private static boolean remembers(StandInHost host, int id, String text) {
        var level = host.server().overworld();
        var citizen = IColonyManager.getInstance().getColonyByWorld(1, level).getCitizenManager().getCitizens().stream()
                .filter(c -> c.getId() == id).findFirst().orElseThrow();
        return CitizenIntegration.profile(level, citizen).memories().stream().anyMatch(m -> m.text().contains(text));
    }

    @Test
    void sweepEvery1200TicksRecordsLifeJobAndInjury(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            // One tick short of the 1200-tick sweep period, so the join memory must not exist yet.
            host.tick(1199);
            assertFalse(remembers(host, 1, "I joined the colony 'Riverbend'"));
            // The 1200th tick runs the first sweep.
            host.tick(1);
            assertTrue(remembers(host, 1, "I joined the colony 'Riverbend' on day 0."));
            assertTrue(remembers(host, 1, "I became a Builder on day 0."));
            assertTrue(remembers(host, 5, "I joined the colony"));
            // Citizen 5 gets a join memory but no job memory.
            assertFalse(remembers(host, 5, "I became a"), "the child has no job");
            // Citizen 1 drops to 5 health so that the next sweep records an injury.
            TestHost.citizen(host, 1).setHealth(5);
            TestHost.citizen(host, 4).setHealth(5); // 14/20 is below the "healthy" mark: no injury memory
            // Another 1200 ticks reach the second sweep at tick 2400.
            host.tick(1200);
            assertTrue(remembers(host, 1, "I was badly hurt on day 0"));
            assertFalse(remembers(host, 4, "badly hurt"));
        } finally {
            host.stop();
        }
    }

    @Test
    void profilesAutosaveLoadAfterRestartMigrateOnceAndSkipACorruptFile(@TempDir Path run) throws Exception {
        // Profiles are stored as one JSON file per citizen under citizens/<colony>/<citizen>.json;
        // this is colony 1, citizen 3.
        Path file = run.resolve("world/data/minecoloniesai/citizens/1/3.json");
        StandInHost host = TestHost.start(run, QUIET);
        try {
            host.line("/minecoloniesai remember 3 The salt is in the blue jar");
            host.tick(2399);
            // Passes whether the file is missing or only lacks the new memory, since either means
            // no autosave has run before tick 2400.
            assertFalse(Files.exists(file) && Files.readString(file).contains("blue jar"));
            host.tick(1);
            assertTrue(Files.readString(file).contains("blue jar"), "autosave at tick 2400");
            // Added after the autosave, so only the save on stop can write it; the restart below
            // checks for it.
            host.line("/minecoloniesai remember 3 The well rope is frayed");
        } finally {
            host.stop();
        }
        // The same run directory lets the new host load the files written on stop.
        StandInHost again = TestHost.start(run, QUIET);
        try {
            assertTrue(remembers(again, 3, "blue jar") && remembers(again, 3, "well rope"), "saved on stop, read on start");
            // Writes invalid JSON for citizen 4; reload must report it as skipped, with its file
            // name, and keep going.
            Files.writeString(run.resolve("world/data/minecoloniesai/citizens/1/4.json"), "{ not json");
            again.line("/minecoloniesai reload");
            assertTrue(TestHost.chatContains(again, "1 file(s) skipped."));
            assertTrue(TestHost.chatContains(again, " - 4.json: "));
        } finally {
            again.stop();
        }

        // A separate world directory, so the migration starts without a migration-state.json from
        // the earlier hosts.
        Path legacy = run.resolve("legacy");
        Files.createDirectories(legacy.resolve("world/data"));
        // The old store is a single .dat JSON document whose profiles array holds dimension,
        // colony, citizen, name and memories for each entry.
        Files.writeString(legacy.resolve("world/data/minecoloniesai_citizen_profiles.dat"), "{\"profiles\":[{\"dimension\":"
                + "\"minecraft:overworld\",\"colony\":1,\"citizen\":2,\"name\":\"Tomas Harrow\",\"memories\":[{\"time\":5L,"
                + "\"category\":\"LIFE_EVENT\",\"text\":\"I planted the first wheat field.\",\"importance\":60}]}]}");
        StandInHost migrated = TestHost.start(legacy, QUIET);
        try {
            assertTrue(remembers(migrated, 2, "I planted the first wheat field."));
            // migration-state.json records how many citizens were moved, here 1.
            assertTrue(Files.readString(legacy.resolve("world/data/minecoloniesai/migration-state.json")).contains("\"citizensMigrated\": 1"));
            // Clears citizen 2's memories and saves on stop. If the next start read the old store
            // again, the wheat memory would come back, so its absence proves the migration ran
            // once.
            migrated.line("/minecoloniesai forget 2");
        } finally {
            migrated.stop();
        }
        StandInHost once = TestHost.start(legacy, QUIET);
        try {
            assertFalse(remembers(once, 2, "wheat field"), "the old store is migrated only once");
        } finally {
            once.stop();
        }
    }

    @Test
    void colonyIntelligenceRefreshesOnItsInterval(@TempDir Path run) throws Exception {
        // Sets the snapshot refresh interval to 600 ticks.
        StandInHost host = TestHost.start(run, Map.of("mind.enabled", false, "social.enabled", false, "colony.refreshIntervalTicks", 600));
        try {
            // 599 ticks is one short of the interval, so there is no snapshot yet.
            host.tick(599);
            assertFalse(ColonyIntelligenceManager.hasSnapshot(1));
            host.tick(1);
            assertTrue(ColonyIntelligenceManager.hasSnapshot(1));
            // The posture text is passed as the failure message, so a failing run shows what the
            // posture said.
            assertTrue(ColonyIntelligenceManager.postureFor(1).contains("food"), ColonyIntelligenceManager.postureFor(1));
        } finally {
            host.stop();
        }
        // The second host turns the colony feature off. The check after 600 ticks can only pass if
        // the first host's snapshot is gone by then.
        StandInHost off = TestHost.start(run, Map.of("mind.enabled", false, "colony.enabled", false, "colony.refreshIntervalTicks", 600));
        try {
            off.tick(600);
            assertFalse(ColonyIntelligenceManager.hasSnapshot(1));
        } finally {
            off.stop();
        }
    }

    @Test
    void loginReplaysTheCritterColonySetting(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            // Enables the setting for colony 1 through the repository; stopping the host saves it.
            CitizenProfileRepository.get(host.server().overworld()).setCritterColoniesEnabled(1, true);
        } finally {
            host.stop();
        }
        // Empties the client-side state, so a true result afterwards can only come from the new
        // host's login sync.
        McaiCritterColonyClientState.clearAll();
        StandInHost again = TestHost.start(run, QUIET);
        try {
            assertTrue(TestHost.tickUntil(again, 5_000, () -> McaiCritterColonyClientState.isEnabled(1)));
        } finally {
            again.stop();
        }
    }
}
