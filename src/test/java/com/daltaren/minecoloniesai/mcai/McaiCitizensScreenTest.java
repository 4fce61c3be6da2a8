/*
 * Drives the /mcai Citizens dashboard with text lines (click, type, key, pick, wait) in a test
 * host. After each action it checks both the shown text and the server-side citizen data or
 * profile. The first test covers search, the status card, renaming with an empty-name check,
 * gender, trait steps, the CosyVoice reference voice, and setting a skin from a player name with
 * its validation. It also covers downloading, clearing and uploading a PNG. The second test covers
 * the memories, relationships and force values screens, including range checks on add, editing,
 * deleting one entry and clearing all.
 */
package com.daltaren.minecoloniesai.mcai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;
import com.minecolonies.api.colony.ICitizenData;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInHost;
import standin.TestHost;

/** The Citizens dashboard (/mcai) and its memories, relationships and force values screens, each action through its payload and back. */
class McaiCitizensScreenTest {
    /**
     * tts.provider is cosyvoice, which the voice configuration checks in dashboardCards expect.
     */
    private static final Map<String, Object> QUIET = Map.of("mind.enabled", false, "social.enabled", false, "tts.provider", "cosyvoice");

    @Test
    void dashboardCards(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            ICitizenData tomas = TestHost.citizen(host, 2).getCitizenData();
            host.line("/mcai");
            assertTrue(TestHost.shows(host, "row: Citizen #6: Greta Vale"));
            // Typing "harrow" into the search box leaves 3 rows.
            lines(host, "click Search citizens", "type harrow");
            assertTrue(TestHost.shows(host, "list: 3 rows"));
            host.line("click Tomas Harrow");
            assertTrue(TestHost.shows(host, "Job: farmer"), "status card");

            lines(host, "click Edit", "click Citizen name");
            // Empties the name field, so Save must refuse an empty name.
            erase(host);
            host.line("click Save");
            assertTrue(TestHost.shows(host, "Name cannot be empty."));
            lines(host, "click Citizen name", "type Tomas Brook", "click Save");
            assertTrue(TestHost.shows(host, "Name changed successfully."));
            // The rename changes the citizen data itself, not only the screen.
            assertEquals("Tomas Brook", tomas.getName());
            lines(host, "click Female", "click Save gender");
            assertTrue(TestHost.shows(host, "Gender updated."));
            assertTrue(tomas.isFemale());

            // The profile is read once here and again after the clicks; tickUntil waits because
            // the change comes back through a payload.
            CitizenProfile profile = profile(host, tomas);
            int bravery = profile.traits().get(PersonalityTrait.BRAVERY);
            int empathy = profile.traits().get(PersonalityTrait.EMPATHY);
            // "+ #1" must raise BRAVERY by 10, and "- #3" must lower EMPATHY by 10.
            lines(host, "click Done", "click Edit #2", "click + #1");
            assertTrue(TestHost.tickUntil(host, 10000, () -> profile.traits().get(PersonalityTrait.BRAVERY) == bravery + 10));
            host.line("click - #3");
            assertTrue(TestHost.tickUntil(host, 10000, () -> profile.traits().get(PersonalityTrait.EMPATHY) == empathy - 10));
            assertTrue(TestHost.shows(host, "Personality updated."));

            lines(host, "click Done", "click Configure");
            // male_base starts selected; female_base appears only after Refresh, and clicking it
            // stores it as referenceVoiceId.
            assertTrue(TestHost.shows(host, "row: male_base (selected)"));
            host.line("click Refresh");
            assertTrue(TestHost.shows(host, "row: female_base"));
            host.line("click female_base");
            assertTrue(TestHost.shows(host, "CosyVoice reference voice updated."));
            assertEquals("female_base", CitizenProfileRepository.get(host.player().serverLevel()).resolve(CitizenIdentity.from(tomas)).referenceVoiceId());
            host.line("click Test Voice");
            assertTrue(TestHost.shows(host, "Citizen voice test started"));

            // "bad name!" is refused for its space and '!'.
            lines(host, "click Close", "click Edit #3", "click Player name", "type bad name!", "click Set Skin");
            assertTrue(TestHost.shows(host, "Player name may only contain letters, digits and underscore."));
            host.line("click Player name");
            erase(host);
            lines(host, "type Alex", "click Set Skin");
            assertTrue(TestHost.shows(host, "Skin updated."));
            // The custom texture is set to the named player's UUID.
            assertEquals(host.player().getUUID(), tomas.getCustomTexture());
            host.line("click Download");
            assertTrue(TestHost.shows(host, "Saved to minecoloniesai/skins/Tomas_Harrow.png"), "the player's skin that stubs/world.json names");
            var saved = ImageIO.read(run.resolve("minecoloniesai/skins/Tomas_Harrow.png").toFile());
            var skin = ImageIO.read(Path.of("stubs/skins/alex.png").toFile());
            // Compares the full 64x64 ARGB pixel grids read with a scan width of 64.
            assertTrue(java.util.Arrays.equals(skin.getRGB(0, 0, 64, 64, null, 0, 64), saved.getRGB(0, 0, 64, 64, null, 0, 64)), "same pixels");
            host.line("click Clear");
            assertTrue(TestHost.shows(host, "Skin cleared."));
            assertNull(tomas.getCustomTexture());
            Path png = run.resolve("my.png");
            // A blank 64x64 ARGB image is enough for the upload.
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
            lines(host, "pick " + png, "click Upload PNG");
            assertTrue(TestHost.shows(host, "Custom skin uploaded."), "the stand-in zenity answers the picked file");
            // An upload is stored as citizens/1/2.png, beside the citizen's JSON profile.
            assertTrue(Files.exists(run.resolve("world/data/minecoloniesai/citizens/1/2.png")));
            host.line("click Upload PNG");
            assertTrue(TestHost.shows(host, "Upload cancelled."), "a pick is used once");
        } finally {
            host.stop();
        }
    }

    @Test
    void memoriesRelationshipsAndForceValuesScreens(@TempDir Path run) throws Exception {
        StandInHost host = TestHost.start(run, QUIET);
        try {
            host.line("/minecoloniesai remember 1 The mayor promised a new bridge over the creek.");
            CitizenProfile elin = profile(host, TestHost.citizen(host, 1).getCitizenData());
            host.line("/mcai");
            assertTrue(TestHost.shows(host, "1 total memories"), "memories panel");
            // "wait 5" gives the opened screen time before the next click. 150 is outside the
            // importance range of 0 to 100.
            lines(host, "click View #1", "wait 5", "click + Add Memory", "type I found a silver ring by the river.", "click Importance");
            erase(host);
            lines(host, "type 150", "click Add");
            assertTrue(TestHost.shows(host, "Importance must be between 0 and 100."));
            host.line("click Importance");
            erase(host);
            lines(host, "type 70", "click Add");
            // After the add the screen shows two memories.
            assertTrue(TestHost.shows(host, "Memory 1 / 2"));
            assertTrue(elin.memories().stream().map(CitizenMemory::text).anyMatch(t -> t.contains("silver ring")));
            lines(host, "click Delete this memory", "click Confirm");
            assertTrue(TestHost.shows(host, "Memory deleted."));
            assertFalse(elin.memories().stream().map(CitizenMemory::text).anyMatch(t -> t.contains("silver ring")));
            lines(host, "click Clear all", "click Confirm");
            // The prefix matches both "memory" and "memories".
            assertTrue(TestHost.shows(host, "Cleared 1 memor"));
            assertEquals(0, elin.memoryCount());

            // 250 is outside the relationship range of -100 to 100.
            lines(host, "click < Back", "wait 5", "click View #2", "wait 5", "click + Add", "click Value");
            erase(host);
            lines(host, "type 250", "click Add");
            assertTrue(TestHost.shows(host, "Value must be between -100 and 100."));
            host.line("click Value");
            erase(host);
            lines(host, "type 40", "click Add");
            assertTrue(TestHost.shows(host, "Relationship set to 40."));
            lines(host, "click + Add", "click Target: Tomas Harrow", "click Value");
            erase(host);
            lines(host, "type -30", "click Add");
            assertTrue(TestHost.shows(host, "Relationship 1 / 2"));
            lines(host, "click Edit value", "click Value");
            erase(host);
            lines(host, "type 75", "click Save");
            assertTrue(TestHost.shows(host, "value +75"));
            // Keys are dimension:colony:citizen. The first relationship (40, then edited to 75)
            // points at citizen 2, and clicking the Target button moved the second one (-30) to
            // citizen 3.
            assertEquals(Map.of("minecraft:overworld:1:2", 75, "minecraft:overworld:1:3", -30), elin.relationshipsView());
            lines(host, "click Delete this relationship", "click Confirm");
            assertTrue(TestHost.shows(host, "Relationship removed."));
            assertEquals(1, elin.relationshipCount());
            lines(host, "click Clear all", "click Confirm");
            assertTrue(TestHost.shows(host, "Cleared 1 relationship."));
            assertEquals(0, elin.relationshipCount());

            // Force values take an id, a text and a strength; 150 is refused with a message that
            // names the id.
            lines(host, "click < Back", "wait 5", "click Manage", "wait 5", "click Add +", "type oath",
                    "click Force Value text", "type Swore never to leave the colony.", "click Strength");
            erase(host);
            lines(host, "type 150", "click Save");
            assertTrue(TestHost.shows(host, "Force Value 'oath': strength must be between 0 and 100."));
            host.line("click Strength");
            erase(host);
            lines(host, "type 80", "click Save");
            assertTrue(TestHost.shows(host, "Force Values updated."));
            // Saved without touching Strength, and it still counts as the second force value.
            lines(host, "click Add +", "type fear", "click Force Value text", "type Afraid of deep water.", "click Save");
            assertTrue(TestHost.shows(host, "Force Value 1 / 2"));
            assertEquals(2, elin.forceValueCount());
            // Next > moves to the second value, "fear", so Delete and Save leave only "oath".
            lines(host, "click Next >", "click Delete", "click Save", "wait 10");
            assertTrue(TestHost.shows(host, "Force Value 1 / 1"));
            assertEquals("oath", elin.forceValues().get(0).id());
            assertEquals(1, elin.forceValueCount());
            host.line("click < Back");
            assertTrue(TestHost.shows(host, "Swore never to leave"), "force values panel");
        } finally {
            host.stop();
        }
    }

    private static void lines(StandInHost host, String... lines) {
        for (String line : lines) host.line(line);
    }

    /** Empties the focused text box. */
    private static void erase(StandInHost host) {
        // Clears at most 40 characters, which is enough for the values these tests erase.
        for (int i = 0; i < 40; i++) host.line("key BACKSPACE");
    }

    /**
     * Fails through orElseThrow when the citizen has no profile. The tests read the returned
     * profile again after screen actions and expect it to show them.
     */
    private static CitizenProfile profile(StandInHost host, ICitizenData citizen) {
        return CitizenProfileRepository.get(host.player().serverLevel()).existing(CitizenIdentity.from(citizen)).orElseThrow();
    }
}
