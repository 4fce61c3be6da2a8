package com.daltaren.minecoloniesai.citizen;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Bounded rolling memory of recent concrete chat entries for a single citizen.
 *
 * <p>This is ordinary short-term conversation history, not a synthesized relationship memory. Each
 * entry is a concrete text payload, optionally tagged with a subject. When the entry count exceeds
 * {@link #MAX_ENTRIES}, the oldest entries are dropped FIFO via {@link ArrayDeque#removeFirst}.
 *
 * <p>No Minecraft dependencies.
 */
public final class ConversationHistory
{

    /** Maximum entries the history holds. */
    public static final int MAX_ENTRIES = 10;

    /** One remembered text and its subject; a blank subject is visible to every subject. */
    private record Entry(String subject, String text)
    {
    }

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();

    /** Adds an entry without a subject. */
    public void add(final String text)
    {
        add("", text);
    }

    /** Adds a concrete chat entry, evicting the oldest once the history exceeds {@link #MAX_ENTRIES}. */
    public void add(final String subject, final String text)
    {
        // Null or blank texts are ignored and never take a slot.
        if (text == null || text.isBlank())
        {
            return;
        }
        // A null subject is stored as "", which makes the entry visible to every subject filter.
        entries.addLast(new Entry(subject == null ? "" : subject, text));
        // Each add grows the deque by one, so the 11th add drops exactly the oldest entry.
        while (entries.size() > MAX_ENTRIES)
        {
            entries.removeFirst();
        }
    }

    /** Insertion-ordered (oldest first) unmodifiable snapshot of all entry texts. */
    public List<String> entries()
    {
        return entries.stream().map(Entry::text).toList();
    }

    /** Entries tagged with {@code subject} or with no subject; all entries when {@code subject} is blank. */
    public List<String> entries(final String subject)
    {
        if (subject == null || subject.isBlank())
        {
            return entries();
        }
        // Subject matching is exact and case-sensitive. Entries with no subject are always
        // included.
        return entries.stream()
            .filter(entry -> entry.subject().isBlank() || entry.subject().equals(subject))
            .map(Entry::text)
            .toList();
    }

    public int size()
    {
        return entries.size();
    }

    /** Drops all remembered entries. */
    public void clear()
    {
        entries.clear();
    }
}
