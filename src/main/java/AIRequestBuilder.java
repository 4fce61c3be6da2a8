/*
 * Assembles a chat-style JSON request for a language model from a citizen's context. It holds a
 * system message describing the citizen and a user message carrying what was just said, wrapped
 * with fixed generation settings.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.daltaren.minecoloniesai.ai.CitizenAIContext;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;

import java.util.Map;

public class AIRequestBuilder {

    public static JsonObject buildRequestJson(CitizenAIContext context) {
        JsonObject request = new JsonObject();

        // System message
        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        StringBuilder systemContent = new StringBuilder();
        systemContent.append("You are a citizen with the following personality traits: ");
        // Each trait is written as its enum name, then its score in parentheses and a comma, in
        // the personality map's iteration order; a trait scored 7 becomes its name followed by
        // "(7), ".
        for (Map.Entry<PersonalityTrait, Integer> entry : context.personality().entrySet()) {
            systemContent.append(String.format("%s (%d), ", entry.getKey().name(), entry.getValue()));
        }
        systemContent.append("\n\nColony: ").append(context.colonyName())
                .append("\nJob: ").append(context.job())
                .append("\nRelationship with ").append(context.addresseeName()).append(" is ").append(context.relationshipWithAddressee());
        systemMessage.addProperty("content", systemContent.toString());

        // User message
        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", context.currentMessage());

        // Messages array
        JsonArray messages = new JsonArray();
        messages.add(systemMessage);
        messages.add(userMessage);

        // Request body
        request.addProperty("model", "qwen3:14b");
        request.addProperty("stream", false);
        request.addProperty("temperature", 0.7);
        // Caps the reply at 80 tokens, which keeps citizen answers short.
        request.addProperty("max_tokens", 80);
        request.add("messages", messages);

        return request;
    }
}
