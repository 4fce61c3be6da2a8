package com.daltaren.minecoloniesai.citizen;

import java.util.List;

/**
 * A memory-aware dialogue generator: it starts from the
 * {@link TemplateCitizenDialogueGenerator} proposal and, where a speaker has a
 * memory in its context window, replaces that speaker's line with one citing the
 * most recent entry ("You know, I recall &lt;snippet&gt; …" for the opening,
 * "That reminds me of &lt;snippet&gt; …" for the reply). With an empty window the
 * template's own line is kept.
 *
 * <p>It only reads a bounded {@code contextWindow} of each profile and keeps no
 * state.
 */
public final class MemoryAwareCitizenDialogueGenerator implements CitizenDialogueGenerator
{
    /** Entry cap for the memory context window. */
    private static final int CONTEXT_MEMORY_LIMIT = 4;

    /** Char budget for the memory context window. */
    private static final int CONTEXT_CHAR_BUDGET = 600;

    /** The template generator this layer wraps. */
    private static final CitizenDialogueGenerator FALLBACK = new TemplateCitizenDialogueGenerator();

    /** {@inheritDoc} */
    @Override
    public CitizenDialogue generate(final CitizenProfile first, final CitizenProfile second,
        final String firstName, final String secondName, final String topic, final int relationshipChange,
        final long gameTime)
    {
        // The template is always generated first; its lines are the fallback for each speaker
        // independently.
        final CitizenDialogue templated = FALLBACK.generate(first, second, firstName, secondName, topic,
            relationshipChange, gameTime);

        // Cite each speaker's most recent remembered context in its own line, and
        // keep the template's line where there is no memory to draw on.
        final String firstLine = citedOpening(first, secondName, topic, templated.firstLine());
        final String secondLine = citedResponse(second, firstName, gameTime, templated.secondLine());
        return new CitizenDialogue(firstLine, secondLine);
    }

    /** Cite the initiator's remembered context in the opening, fused with its topic. */
    private static String citedOpening(
        final CitizenProfile speaker, final String listenerName, final String topic, final String fallbackLine)
    {
        final CitizenMemory memory = mostRecentContextMemory(speaker);
        if (memory == null)
        {
            return fallbackLine;
        }
        // "You know, I recall <memory> What do you think about <topic>, <listener>?"
        return "You know, I recall " + MemoryText.snippet(memory.text())
            + " What do you think about " + topic + ", " + listenerName + "?";
    }

    /** Cite the responder's remembered context in its reply. */
    private static String citedResponse(
        final CitizenProfile speaker, final String listenerName, final long gameTime, final String fallbackLine)
    {
        final CitizenMemory memory = mostRecentContextMemory(speaker);
        if (memory == null)
        {
            return fallbackLine;
        }
        return "That reminds me of " + MemoryText.snippet(memory.text())
            + " I'll remember that, " + listenerName + ".";
    }

    /**
     * The first entry of the profile's bounded context window, or {@code null}
     * when the window is empty.
     */
    private static CitizenMemory mostRecentContextMemory(final CitizenProfile profile)
    {
        // The window is capped at 4 entries and 600 characters. Index 0 is taken as the most
        // recent, so the window's ordering decides which memory is cited.
        final List<CitizenMemory> context = profile.contextWindow(
            CONTEXT_MEMORY_LIMIT, CONTEXT_CHAR_BUDGET);
        return context.isEmpty() ? null : context.get(0);
    }
}
