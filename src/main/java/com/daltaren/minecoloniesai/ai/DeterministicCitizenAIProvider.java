/*
 * Builds a canned, local reply from the citizen AI context with no external call, so it is always
 * available and always returns a present, text-only response. The reply is joined in a fixed
 * order: greeting and name, job, strongest personality trait, a tone remark, the mood in brackets,
 * colony mood, reputation and one rumour, the first memory, and a line that answers the input.
 * Each helper returns either its text with spacing built in or an empty string, so absent data
 * just drops its part.
 */
package com.daltaren.minecoloniesai.ai;

import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.citizen.MemoryText;
import com.daltaren.minecoloniesai.citizen.PersonalityTrait;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Local-only provider that builds a reply from the citizen context, its
 * {@linkplain com.daltaren.minecoloniesai.citizen.PersonalityTrait personality} and memory snippets.
 */
public final class DeterministicCitizenAIProvider implements CitizenAIProvider {

    @Override
    public String providerName() {
        // A fixed name that identifies this provider, including inside a fallback chain's combined
        // name.
        return "deterministic-local";
    }

    @Override
    public boolean isAvailable() {
        // Always true, so a fallback chain that ends in this provider is always reported as
        // available.
        return true;
    }

    @Override
    public Optional<CitizenAIResponse> generateResponse(CitizenAIContext context) {
        // Never returns empty; any gaps in the context only shorten the text.
        String response = buildResponse(context);
        return Optional.of(CitizenAIResponse.textOnly(response));
    }

    private static String buildResponse(CitizenAIContext context) {
        String jobSentence = context.job().isBlank()
                ? "I have no job at the moment."
                : "I'm a " + context.job() + ".";
        return "Hello! I'm " + context.citizenName() + ". "
                + jobSentence + " "
                + personalitySentence(context.personality())
                + toneClause(context.personality())
                + moodClause(context.emotionalState())
                // Colony temperament and the reputation in which this addressee is held, when present.
                + colonySocialClause(context)
                + memorySentence(context.memories()) + " "
                + inputSentence(context);
    }

    private static String colonySocialClause(CitizenAIContext context) {
        StringBuilder clause = new StringBuilder();
        if (!context.colonyMood().isBlank()) {
            clause.append("The colony feels ").append(context.colonyMood()).append(". ");
        }
        // A reputation of exactly zero is left out; negative and positive values are both stated.
        if (context.reputationOfAddressee() != 0) {
            clause.append("Folks here regard them at ").append(context.reputationOfAddressee()).append(". ");
        }
        // One rumour travelling through the colony, when present.
        if (!context.gossipSnippets().isEmpty()) {
            // Only the first gossip snippet is used, whatever the list holds.
            clause.append("Word going around: ").append(context.gossipSnippets().get(0)).append(". ");
        }
        return clause.toString();
    }

    private static String toneClause(Map<PersonalityTrait, Integer> personality) {
        // The checks run in priority order and each threshold of 50 is inclusive: aggression 50
        // wins over humor 90, and only one tone clause is returned. Missing traits count as 0.
        if (personality.getOrDefault(PersonalityTrait.AGGRESSION, 0) >= 50) {
            return " I don't mince words.";
        }
        if (personality.getOrDefault(PersonalityTrait.HUMOR, 0) >= 50) {
            return " Don't take my joking to heart.";
        }
        if (personality.getOrDefault(PersonalityTrait.PATIENCE, 0) >= 50) {
            return " I'll hear you out.";
        }
        return "";
    }

    private static String moodClause(String emotionalState) {
        // Returns a single space when there is no mood, so the neighbouring sentences stay apart
        // either way.
        return emotionalState == null || emotionalState.isBlank() ? " " : " (" + emotionalState + ") ";
    }

    private static String personalitySentence(Map<PersonalityTrait, Integer> personality) {
        if (personality.isEmpty()) {
            return "";
        }
        PersonalityTrait strongest = strongestTrait(personality);
        return "People say I am very " + traitAdjective(strongest) + ".";
    }

    private static String traitAdjective(PersonalityTrait trait) {
        // The switch has no default, so it must name every PersonalityTrait constant to compile.
        return switch (trait) {
            case BRAVERY -> "brave";
            case DILIGENCE -> "diligent";
            case EMPATHY -> "empathetic";
            case CURIOSITY -> "curious";
            case SOCIABILITY -> "sociable";
            case AGGRESSION -> "blunt";
            case HUMOR -> "funny";
            case PATIENCE -> "patient";
            case FLIRTATIOUSNESS -> "flirtatious";
        };
    }

    private static PersonalityTrait strongestTrait(Map<PersonalityTrait, Integer> personality) {
        // Starts from the first declared trait and replaces it only on a strictly higher score, so
        // ties go to the earlier-declared trait and an all-zero or empty map yields the first
        // constant.
        PersonalityTrait best = PersonalityTrait.values()[0];
        for (PersonalityTrait trait : PersonalityTrait.values()) {
            if (personality.getOrDefault(trait, 0) > personality.getOrDefault(best, 0)) {
                best = trait;
            }
        }
        return best;
    }

    private static String memorySentence(List<CitizenMemory> memories) {
        if (memories.isEmpty()) {
            return "I have no memories yet.";
        }
        // Only the first memory in the list is quoted, shortened through MemoryText.snippet.
        return "I remember " + MemoryText.snippet(memories.get(0).text()) + ".";
    }

    private static String inputSentence(CitizenAIContext context) {
        // A player name takes priority over an addressee. The player branch quotes a snippet of
        // the message, while the addressee branch inserts the whole message.
        if (!context.playerName().isBlank()) {
            return "You said: '" + MemoryText.snippet(context.currentMessage())
                    + "'. I'm glad to talk with you, " + context.playerName() + ".";
        }
        if (!context.addresseeName().isBlank()) {
            return "Let's talk about " + context.currentMessage() + ", " + context.addresseeName() + ".";
        }
        return "Noted.";
    }
}
