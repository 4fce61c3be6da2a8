/*
 * Builds the plain-text prompt for one citizen turn. It writes a fixed role line, then each
 * personality trait with its score, then the memories followed by the conversation turns under a
 * single heading, and last the current message. Sections are split by blank lines and every entry
 * sits on its own line. Traits appear in the iteration order of the map the context returns.
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;

import java.util.Map;

public class PromptBuilder {

    public static String buildPrompt(CitizenAIContext context) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are a unique individual who happens to live in a MineColonies settlement.");
        prompt.append("\n\n");

        prompt.append("Personality traits:");
        for (Map.Entry<PersonalityTrait, Integer> traitEntry : context.personality().entrySet()) {
            prompt.append("\n");
            // The trait prints through its toString and the score as a decimal, e.g. a trait shown
            // as X with score 7 gives "X: 7".
            prompt.append(String.format("%s: %d", traitEntry.getKey(), traitEntry.getValue()));
        }

        prompt.append("\n\n");
        prompt.append("Memory and context:");

        for (CitizenMemory memory : context.memories()) {
            prompt.append("\n");
            prompt.append(memory.text());
        }
        // Conversation transcript: full dialogue so each turn sees what was already said.
        for (String turn : context.conversationHistory()) {
            prompt.append("\n");
            prompt.append(turn);
        }

        prompt.append("\n\n");
        prompt.append("Current message:");
        prompt.append("\n");
        prompt.append(context.currentMessage());

        return prompt.toString();
    }
}
