/*
 * Builds one CitizenAIContext with a colony name, a job, a single personality trait, an addressee
 * and a relationship value, passes it to AIRequestBuilder.buildRequestJson, and checks the exact
 * JSON: the system text, the user text and streaming turned off.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltaren.minecoloniesai.ai.CitizenAIContext;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The library call builds a two-message chat body, system then user. */
class AIRequestBuilderTest {
    @Test
    void buildsSystemThenUserMessage() {
        // The enum's first constant lets the expected text use trait.name() without naming a
        // particular trait.
        PersonalityTrait trait = PersonalityTrait.values()[0];
        CitizenAIContext context = CitizenAIContext.builder(new CitizenIdentity("minecraft:overworld", 1, 2))
                .colonyName("Riverbend").job("Baker").personality(Map.of(trait, 3))
                .addresseeName("Alex").relationshipWithAddressee(12).currentMessage("Any bread today?").build();

        JsonObject request = AIRequestBuilder.buildRequestJson(context);

        JsonArray messages = request.getAsJsonArray("messages");
        assertEquals(2, messages.size());
        assertEquals("system", messages.get(0).getAsJsonObject().get("role").getAsString());
        // The expected text fixes the exact layout: each trait as name (value) followed by ", ",
        // then a blank line before the colony, job and relationship lines.
        assertEquals("You are a citizen with the following personality traits: " + trait.name() + " (3), "
                        + "\n\nColony: Riverbend\nJob: Baker\nRelationship with Alex is 12",
                messages.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("user", messages.get(1).getAsJsonObject().get("role").getAsString());
        assertEquals("Any bread today?", messages.get(1).getAsJsonObject().get("content").getAsString());
        assertEquals(false, request.get("stream").getAsBoolean());
    }
}
