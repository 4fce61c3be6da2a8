/*
 * Checks the validation helpers behind the /mcai edit screens without starting a host. Each
 * validate call returns a result that is either valid, carrying the normalised value, or holds an
 * error string, and the tests probe values on both sides of the bounds. Names are trimmed and
 * capped at 32 characters, and memories are checked for text, importance, category, subject and
 * confidence. Relationships are checked for value range and target form, force values for ID,
 * text, strength, duplicates and count, and personality values for range and list length.
 */
package com.daltaren.minecoloniesai.mcai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The limits the /mcai edit screens and their server handlers both apply to names, memories, relationships, force values and personality. */
class McaiEditLimitsTest {
    @Test
    void names() {
        // Surrounding whitespace is trimmed before the emptiness check, so a string of only spaces
        // and a tab counts as empty.
        assertEquals("Tomas Brook", McaiCitizenName.validate("  Tomas Brook ").name());
        assertEquals("Name cannot be empty.", McaiCitizenName.validate(" \t ").error());
        // 32 is the inclusive limit: 32 characters pass and 33 fail.
        assertTrue(McaiCitizenName.validate("x".repeat(32)).valid());
        assertEquals("Name must be at most 32 characters.", McaiCitizenName.validate("x".repeat(33)).error());
        // A section-sign formatting code makes a name invalid even though it is short and
        // non-empty.
        assertFalse(McaiCitizenName.validate("§cRed").valid());
        // Skin names are checked on their own: a string with spaces and punctuation fails, while a
        // plain username passes.
        assertFalse(McaiCitizenSkin.validate("no such player!").valid());
        assertTrue(McaiCitizenSkin.validate("Alex").valid());
    }

    @Test
    void memories() {
        // Argument order is category, subject, text, importance, confidence; the padded " self "
        // subject is accepted and importance 100 is still within range.
        assertTrue(McaiCitizenMemories.validateAdd("PERSONAL_FACT", " self ", "I like bread.", 100, "OBSERVED").valid());
        assertEquals("Memory text cannot be empty.", McaiCitizenMemories.validateAdd("PERSONAL_FACT", "", "  ", 50, "OBSERVED").error());
        // Text of 281 characters is rejected as too long.
        assertFalse(McaiCitizenMemories.validateAdd("PERSONAL_FACT", "", "x".repeat(281), 50, "OBSERVED").valid());
        assertEquals("Importance must be between 0 and 100.", McaiCitizenMemories.validateAdd("PERSONAL_FACT", "", "Hi", 101, "OBSERVED").error());
        // Importance is checked at both ends: 101 and -1 both fail.
        assertFalse(McaiCitizenMemories.validateAdd("PERSONAL_FACT", "", "Hi", -1, "OBSERVED").valid());
        // Unknown category or confidence names fail, and so does a subject in the citizen: form
        // used here.
        assertFalse(McaiCitizenMemories.validateAdd("NO_SUCH", "", "Hi", 50, "OBSERVED").valid());
        assertFalse(McaiCitizenMemories.validateAdd("PERSONAL_FACT", "citizen:x", "Hi", 50, "OBSERVED").valid());
        assertFalse(McaiCitizenMemories.validateAdd("PERSONAL_FACT", "", "Hi", 50, "NO_SUCH").valid());
    }

    @Test
    void relationships() {
        // The self key and a second citizen key share the same dimension-and-numbers shape; a
        // player: key with a UUID is also a valid target, and both -100 and 100 are accepted.
        String self = "minecraft:overworld:1:1";
        assertTrue(McaiCitizenRelationships.validateSet(self, "minecraft:overworld:1:2", -100).valid());
        assertTrue(McaiCitizenRelationships.validateSet(self, "player:5f0c1a9e-3b7d-4c2a-9e41-7d2b8c6a1f03", 100).valid());
        assertEquals("Relationship value must be between -100 and 100.", McaiCitizenRelationships.validateSet(self, "minecraft:overworld:1:2", 101).error());
        assertEquals("A citizen cannot have a relationship with itself.", McaiCitizenRelationships.validateSet(self, self, 10).error());
        // An empty target and free text that matches neither key form are both rejected.
        assertFalse(McaiCitizenRelationships.validateSet(self, "", 10).valid());
        assertFalse(McaiCitizenRelationships.validateSet(self, "the baker", 10).valid());
    }

    @Test
    void forceValues() {
        // Validation returns trimmed copies, so " oath " comes back as "oath" and the list
        // compares equal to the expected entry.
        McaiForceValueEntry oath = new McaiForceValueEntry(" oath ", "Never leaves.", 80);
        assertEquals(List.of(new McaiForceValueEntry("oath", "Never leaves.", 80)), McaiCitizenForceValues.validate(List.of(oath)).entries());
        assertTrue(McaiCitizenForceValues.validate(List.of(oath, new McaiForceValueEntry("", "", McaiCitizenForceValues.STRENGTH_DEFAULT))).valid(), "a blank row is dropped");
        assertEquals("Force Value 'oath': strength must be between 0 and 100.",
                McaiCitizenForceValues.validate(List.of(new McaiForceValueEntry("oath", "Never leaves.", 101))).error());
        // Duplicates are detected by ID, here with the same entry given twice.
        assertEquals("Duplicate Force Value ID: 'oath'.", McaiCitizenForceValues.validate(List.of(oath, oath)).error());
        // A row with only one of ID or text filled is an error, unlike a fully blank row, which is
        // dropped.
        assertFalse(McaiCitizenForceValues.validate(List.of(new McaiForceValueEntry("", "Never leaves.", 50))).valid());
        assertFalse(McaiCitizenForceValues.validate(List.of(new McaiForceValueEntry("oath", "", 50))).valid());
        List<McaiForceValueEntry> many = new ArrayList<>();
        // 33 entries, one past the 32-entry limit.
        for (int i = 0; i < 33; i++) many.add(new McaiForceValueEntry("v" + i, "text", 50));
        assertEquals("At most 32 Force Values are supported.", McaiCitizenForceValues.validate(many).error());
    }

    @Test
    void personality() {
        // Starts from TRAIT_COUNT zeros, so the list has the expected length before single slots
        // are pushed to the edges of the range.
        List<Integer> values = new ArrayList<>(Collections.nCopies(McaiCitizenPersonality.TRAIT_COUNT, 0));
        values.set(0, -100);
        values.set(1, 100);
        assertEquals(values, McaiCitizenPersonality.validate(values).values());
        values.set(2, 101);
        // The third slot is reported as Empathy, so the error names the trait by its position in
        // the list.
        assertEquals("Empathy must be between -100 and 100.", McaiCitizenPersonality.validate(values).error());
        assertFalse(McaiCitizenPersonality.validate(values.subList(0, McaiCitizenPersonality.TRAIT_COUNT - 1)).valid());
    }
}
