/*
 * Runs /minecoloniesai commands as the player in a test host and checks their chat output. It
 * covers profile and citizen lookups and their error messages, Brigadier argument bounds,
 * conversation pairing, and voice settings where rejected values leave the stored setting
 * unchanged. It also covers the Animalese and social switches, and remember, forget and reload,
 * where reload writes profiles first and then rereads edited files. The last check shows that a
 * colony with the same id in another dimension is written to its own file.
 */
package com.daltaren.minecoloniesai.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** /minecoloniesai listings, conversation, voice, switches, memories and reload, with their argument bounds. */
class CitizenCommandsTest {
    @Test
    void listingsConversationVoiceAndSwitches(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, Map.of("mind.enabled", false, "social.enabled", false));
        try {
            host.line("/minecoloniesai profile 2");
            host.line("/minecoloniesai citizen 3");
            host.line("/minecoloniesai debug snapshot 1 3");
            assertTrue(TestHost.chatContains(host, "Profile for #2 Tomas Harrow"));
            assertTrue(TestHost.chatContains(host, "Citizen #3: Mira Fenwick"));
            assertTrue(TestHost.chatContains(host, "Job: Cook | key=cook"));
            // Three failures in turn: an unknown citizen id, an unloaded colony id 9, and citizen
            // 0, which the integer argument refuses below its minimum of 1.
            host.line("/minecoloniesai profile 42");
            host.line("/minecoloniesai debug snapshot 9 3");
            host.line("/minecoloniesai citizen 0");
            assertTrue(TestHost.chatContains(host, "No citizen with ID #42 exists in 'Riverbend'."));
            assertTrue(TestHost.chatContains(host, "No loaded colony with ID #9."));
            assertTrue(TestHost.chatContains(host, "Integer must not be less than 1"));

            host.line("/minecoloniesai conversation 1 3");
            assertTrue(TestHost.chatContains(host, "Elin Harrow and Mira Fenwick: Started"));
            // The same id on both sides is refused.
            host.line("/minecoloniesai conversation 2 2");
            assertTrue(TestHost.chatContains(host, "Choose two different citizens."));

            // Only the valid calls change anything. Pitch 30 is above the maximum of 24, protect
            // 0.6 is above 0.5 so protect stays 0.33, and RMVPE is rejected as unsupported.
            // models/elder.pth is rejected as a path, so the status line still shows elder_voice,
            // pitch -5, index rate 0.4 and crepe.
            host.line("/minecoloniesai voice model 2 elder_voice");
            host.line("/minecoloniesai voice pitch 2 -5");
            host.line("/minecoloniesai voice index-rate 2 0.4");
            host.line("/minecoloniesai voice f0-method 2 crepe");
            host.line("/minecoloniesai voice pitch 2 30");
            host.line("/minecoloniesai voice protect 2 0.6");
            host.line("/minecoloniesai voice f0-method 2 RMVPE");
            host.line("/minecoloniesai voice model 2 models/elder.pth");
            host.line("/minecoloniesai voice status 2");
            assertTrue(TestHost.chatContains(host, "RVC Model: elder_voice | pitch -5 | index rate 0.4 | protect 0.33 | f0 method crepe"));
            assertTrue(TestHost.chatContains(host, "Integer must not be more than 24"));
            assertTrue(TestHost.chatContains(host, "Double must not be more than 0.5"));
            assertTrue(TestHost.chatContains(host, "Unsupported F0 method."));
            assertTrue(TestHost.chatContains(host, "without a path or .pth suffix"));

            // One toggle from the starting state must leave Animalese ON, and the bare command
            // reports that state.
            host.line("/minecoloniesai animalese toggle");
            host.line("/minecoloniesai animalese");
            assertTrue(TestHost.chatContains(host, "Animalese is currently ON for 'Riverbend'."));
            host.line("/minecoloniesai social on");
            host.line("/minecoloniesai social status");
            // The status text reports both the effective state and the colony override.
            assertTrue(TestHost.chatContains(host, "Automatic citizen conversations are ON for 'Riverbend' - colony override: ON."));
        } finally {
            host.stop();
        }
    }

    @Test
    void rememberForgetAndReload(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, Map.of("mind.enabled", false, "social.enabled", false));
        try {
            host.line("/minecoloniesai remember 3 The bridge needs repair");
            // Citizen 88 does not exist, so nothing is stored for it.
            host.line("/minecoloniesai remember 88 anything");
            host.line("/minecoloniesai memories 3");
            // Listed memories are numbered from 1 and tagged with the COMMAND category.
            assertTrue(TestHost.chatContains(host, "1. [COMMAND] Player Alex told me to remember: 'The bridge needs repair'"));
            assertTrue(TestHost.chatContains(host, "No citizen with ID #88 exists"));
            host.line("/minecoloniesai forget 3");
            assertTrue(TestHost.chatContains(host, "Cleared 1 memory from Citizen #3 Mira Fenwick."));

            host.line("/minecoloniesai reload"); // writes the profiles first
            Path file = run.resolve("world/data/minecoloniesai/citizens/1/3.json");
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // The forget is already in the file because the reload wrote the profiles first.
            assertTrue(json.getAsJsonArray("memories").isEmpty());
            json.getAsJsonObject("personality").addProperty("humor", 44);
            Files.writeString(file, json.toString());
            // Moves the file's modification time 5000 ms ahead, so it is later than when the
            // reload above wrote it.
            Files.setLastModifiedTime(file, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
            host.line("/minecoloniesai reload");
            assertTrue(TestHost.chatContains(host, "MineColoniesAI reload: 1 profile(s) reloaded, 0 file(s) skipped."));
            host.line("/minecoloniesai profile 3");
            // The HUMOR value from the edited file is now shown in the profile.
            assertTrue(TestHost.chatContains(host, "HUMOR=44"));

            // A colony with the same id in another dimension keeps its citizens in their own files.
            CitizenProfileRepository profiles = CitizenProfileRepository.get(host.server().overworld());
            // A CitizenIdentity is dimension, colony id and citizen id; this one shares colony 1
            // and citizen 3 with the overworld file but names the nether.
            CitizenIdentity nether = new CitizenIdentity("minecraft:the_nether", 1, 3);
            profiles.getOrCreate(nether, "Ash Vale");
            // flushCitizen returns true once it has written the citizen's file.
            assertTrue(profiles.flushCitizen(nether));
            assertTrue(Files.readString(file).contains("Mira Fenwick"), "Mira's file is not overwritten");
        } finally {
            host.stop();
        }
    }
}
