package com.daltaren.minecoloniesai.citizen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conservative LOCAL memory extractor, run on a player chat message.
 *
 * <p>It only matches explicit phrases — "don't forget …", "please remember …", "i hate …",
 * "i love …", "i promise …", "my <X> is named …" — and applies strict length / word-count caps.
 * Everything produced here is tagged {@link MemoryConfidence#STATED}.
 */
public final class ConversationMemoryExtractor
{
    private static final int MAX_CONTENT = 120;
    private static final int MAX_OBJECT_WORDS = 8;

    private static final Pattern DISLIKE = Pattern.compile(
        "\\bi (?:really |absolutely |honestly )?(?:hate|can'?t stand|cannot stand|despise|loathe) (.+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern FEAR = Pattern.compile(
        "\\bi(?:'m| am) (?:really |so )?(?:scared|afraid|terrified|frightened) of (.+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern PREFERENCE_STRONG = Pattern.compile(
        "\\bi (?:really |absolutely )?(?:love|adore|enjoy) (.+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern PREFERENCE_LIKE = Pattern.compile(
        "\\bi (?:really )?like ([\\p{L} ]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern NAME_IS = Pattern.compile(
        "\\bmy ([\\p{L}]+)(?:'s)? name (?:is|was) ([\\p{L}][\\p{L}\\-' ]{0,40})", Pattern.CASE_INSENSITIVE);

    private static final Pattern IS_NAMED = Pattern.compile(
        "\\bmy ([\\p{L}]+) (?:is|are) (?:called|named) ([\\p{L}][\\p{L}\\-' ]{0,40})", Pattern.CASE_INSENSITIVE);

    private static final Pattern I_HAVE = Pattern.compile(
        "\\bi have (a |an |one |two |three |four |five |\\d+ )?([\\p{L}]+(?: [\\p{L}]+)?)", Pattern.CASE_INSENSITIVE);

    private static final Pattern EXPERIENCE = Pattern.compile(
        "\\byou (saved|rescued|protected|healed|helped|defended|carried) me\\b([\\p{L} ]*)", Pattern.CASE_INSENSITIVE);

    private static final Pattern PROMISE = Pattern.compile(
        "\\bi(?: (?:promise(?: that)?(?: i'?ll| i will)?|will|am going to|am gonna|gonna)|'ll) (.+)", Pattern.CASE_INSENSITIVE);

    /** Only at the start of the line or of a clause, so "do you remember …" and "i remember …" are not requests. */
    private static final Pattern REMEMBER = Pattern.compile(
        "(?:^|[,;:.!?] *)(?:please )?(?:remember|keep in mind|don'?t forget)(?! (?:when|how|if)\\b)(?: that)? (.+)", Pattern.CASE_INSENSITIVE);

    /** Leading words that show an "i have …" clause is not a possession fact. */
    private static final Pattern HAVE_STOP = Pattern.compile(
        "^(to|been|no|not|nothing|some|any|a lot|lots|enough|it|them|that|this|these|those|you|your|my|our)\\b",
        Pattern.CASE_INSENSITIVE);

    /** Object clauses that are too vague to be a memory ("it", "that", a bare pronoun, …). */
    private static final Pattern OBJECT_STOP = Pattern.compile(
        "^(you|it|that|this|them|these|those|to|a lot|no idea|nothing)\\b", Pattern.CASE_INSENSITIVE);

    private ConversationMemoryExtractor()
    {
    }

    /**
     * Extracts 0..n memories from one player message. The {@code subject} is attached to every
     * produced memory.
     */
    public static List<ExtractedMemory> extract(final String playerMessage, final String playerSubject)
    {
        final List<ExtractedMemory> out = new ArrayList<>();
        if (playerMessage == null)
        {
            return out;
        }
        final String message = playerMessage.trim();
        // Trimmed messages shorter than 4 characters produce no memories.
        if (message.length() < 4)
        {
            return out;
        }
        final String subject = playerSubject == null ? "" : playerSubject;

        // "please remember X" — classify X as a dislike / fear / preference if it is clearly one,
        // otherwise store it verbatim as a personal fact.
        final Matcher explicit = REMEMBER.matcher(message);
        // A remember request returns early, so no other pattern is tried on that message. Whatever
        // it yields is stored at importance 72.
        if (explicit.find())
        {
            final String clause = clean(explicit.group(1));
            // The 72 replaces the per-kind defaults. For example, "please remember i hate spiders"
            // gives DISLIKE "The player dislikes spiders" at 72 instead of 55.
            final ExtractedMemory typed = classifyClause(clause, subject, 72);
            if (typed != null)
            {
                out.add(typed);
            }
            else if (isUsableObject(clause))
            {
                out.add(new ExtractedMemory(MemoryCategory.PERSONAL_FACT, subject,
                    "The player asked me to remember: " + clause, 72, MemoryConfidence.STATED));
            }
            return out; // one explicit "remember" request is the whole message
        }

        // "i hate X" / "i love X" / "i like X".
        addIfPresent(out, classifyClause(message, subject, 0));

        // "you saved me yesterday".
        final Matcher exp = EXPERIENCE.matcher(message);
        if (exp.find())
        {
            final String verb = exp.group(1).toLowerCase(Locale.ROOT);
            final String tail = clean(exp.group(2));
            final String when = tail.isBlank() ? "" : " (" + tail + ")";
            out.add(new ExtractedMemory(MemoryCategory.EXPERIENCE, subject,
                "I " + pastTense(verb) + " the player" + when, 62, MemoryConfidence.STATED));
        }

        // "i promise I'll guard the fields".
        final Matcher promise = PROMISE.matcher(message);
        if (promise.find())
        {
            final String what = clean(promise.group(1));
            // At least two words are required, so "i will go" is dropped and "i will guard the
            // fields" is kept.
            if (wordCount(what) >= 2 && what.length() <= MAX_CONTENT && !OBJECT_STOP.matcher(what).find())
            {
                out.add(new ExtractedMemory(MemoryCategory.PROMISE, subject,
                    "The player said they will " + what, 65, MemoryConfidence.STATED));
            }
        }

        // "my dog's name is Rex" / "my sword is called Blazefang".
        final Matcher nameIs = NAME_IS.matcher(message);
        final Matcher isNamed = IS_NAMED.matcher(message);
        // isNamed is only tried when the "name is" form fails, so one message yields at most one
        // name memory.
        if (nameIs.find())
        {
            personalName(out, subject, nameIs.group(1), nameIs.group(2));
        }
        else if (isNamed.find())
        {
            personalName(out, subject, isNamed.group(1), isNamed.group(2));
        }

        // "i have a dog" — mundane personal fact.
        final Matcher have = I_HAVE.matcher(message);
        if (have.find())
        {
            // Without a count word the article "a " is used. "i have 3 cats" gives "The player has
            // 3 cats", and "i have dog" gives "The player has a dog".
            final String qty = have.group(1) == null ? "a " : have.group(1).trim() + " ";
            final String noun = clean(have.group(2));
            // HAVE_STOP drops clauses like "i have to go" or "i have no idea", whose first word
            // shows they are not possessions.
            if (isUsableObject(noun) && !HAVE_STOP.matcher((have.group(1) == null ? "" : have.group(1)) + noun).find())
            {
                out.add(new ExtractedMemory(MemoryCategory.PERSONAL_FACT, subject,
                    ("The player has " + qty + noun).trim(), 50, MemoryConfidence.STATED));
            }
        }

        // Memories are deduplicated and capped only here, so every branch above can add freely.
        return dedupeLocally(out);
    }

    /** Classifies a like/dislike/fear clause into a typed memory, or returns {@code null}. */
    private static ExtractedMemory classifyClause(final String clause, final String subject, final int importanceOverride)
    {
        // The order sets precedence: dislike, then fear, then strong preference, then plain like.
        // The first usable match wins.
        final Matcher dislike = DISLIKE.matcher(clause);
        if (dislike.find())
        {
            final String obj = clean(dislike.group(1));
            if (isUsableObject(obj))
            {
                return new ExtractedMemory(MemoryCategory.DISLIKE, subject,
                    "The player dislikes " + obj, importanceOverride > 0 ? importanceOverride : 55, MemoryConfidence.STATED);
            }
        }

        final Matcher fear = FEAR.matcher(clause);
        if (fear.find())
        {
            final String obj = clean(fear.group(1));
            if (isUsableObject(obj))
            {
                // Fears are stored under DISLIKE and differ from dislikes only in their wording.
                return new ExtractedMemory(MemoryCategory.DISLIKE, subject,
                    "The player is afraid of " + obj, importanceOverride > 0 ? importanceOverride : 58, MemoryConfidence.STATED);
            }
        }

        final Matcher strong = PREFERENCE_STRONG.matcher(clause);
        if (strong.find())
        {
            final String obj = clean(strong.group(1));
            if (isUsableObject(obj))
            {
                return new ExtractedMemory(MemoryCategory.PREFERENCE, subject,
                    "The player enjoys " + obj, importanceOverride > 0 ? importanceOverride : 45, MemoryConfidence.STATED);
            }
        }

        final Matcher like = PREFERENCE_LIKE.matcher(clause);
        if (like.find())
        {
            // The like pattern stops at the first non-letter, so "i like apples, pears" captures
            // only "apples".
            final String obj = clean(like.group(1));
            // "i like you" should NOT become a preference; require a concrete short object.
            if (isUsableObject(obj) && wordCount(obj) <= 4)
            {
                return new ExtractedMemory(MemoryCategory.PREFERENCE, subject,
                    "The player likes " + obj, importanceOverride > 0 ? importanceOverride : 42, MemoryConfidence.STATED);
            }
        }

        return null;
    }

    private static void personalName(final List<ExtractedMemory> out, final String subject, final String thing, final String name)
    {
        final String t = clean(thing);
        final String n = clean(name);
        // The name pattern allows up to 41 characters, and this check also caps it at 4 words.
        if (t.isBlank() || n.isBlank() || wordCount(n) > 4)
        {
            return;
        }
        out.add(new ExtractedMemory(MemoryCategory.PERSONAL_FACT, subject,
            "The player's " + t + " is named " + capitalize(n), 55, MemoryConfidence.STATED));
    }

    private static void addIfPresent(final List<ExtractedMemory> out, final ExtractedMemory memory)
    {
        if (memory != null)
        {
            out.add(memory);
        }
    }

    /** Drops duplicates by (category, content) and any memory that violates the strict caps. */
    private static List<ExtractedMemory> dedupeLocally(final List<ExtractedMemory> in)
    {
        final List<ExtractedMemory> out = new ArrayList<>();
        for (final ExtractedMemory candidate : in)
        {
            // Content is compared ignoring case, and the first occurrence is kept. Anything over
            // MAX_CONTENT characters is dropped even if otherwise valid.
            final boolean seen = out.stream()
                .anyMatch(existing -> existing.category() == candidate.category()
                    && existing.content().equalsIgnoreCase(candidate.content()));
            if (!seen && candidate.isValid() && candidate.content().length() <= MAX_CONTENT)
            {
                out.add(candidate);
            }
        }
        return out;
    }

    private static boolean isUsableObject(final String object)
    {
        if (object == null)
        {
            return false;
        }
        final String o = object.trim();
        // The object needs at least 3 characters, at most 8 words and no vague opener. Because of
        // the \b, "youth" passes while "you" fails.
        return o.length() >= 3 && wordCount(o) <= MAX_OBJECT_WORDS && !OBJECT_STOP.matcher(o).find();
    }

    /** Lightweight cleanup: collapse whitespace, drop trailing punctuation. */
    private static String clean(final String value)
    {
        if (value == null)
        {
            return "";
        }
        String v = value.trim().replaceAll("\\s+", " ");
        // For example, "  the   rain !! " becomes "the rain".
        v = v.replaceAll("[\\s,.;:!?]+$", "");
        return v;
    }

    private static int wordCount(final String value)
    {
        final String v = value == null ? "" : value.trim();
        // Null, empty and whitespace-only strings count as 0 words.
        return v.isEmpty() ? 0 : v.split("\\s+").length;
    }

    private static String capitalize(final String value)
    {
        if (value.isEmpty())
        {
            return value;
        }
        // Only the first character changes, so "rex the second" becomes "Rex the second".
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    private static String pastTense(final String verb)
    {
        return switch (verb)
        {
            case "saved" -> "saved";
            case "rescued" -> "rescued";
            case "protected" -> "protected";
            case "healed" -> "healed";
            case "helped" -> "helped";
            case "defended" -> "defended";
            case "carried" -> "carried";
            default -> verb;
        };
    }
}
