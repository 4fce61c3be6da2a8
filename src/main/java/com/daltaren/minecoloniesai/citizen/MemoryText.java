/*
 * Shortens citizen memory text into bounded snippets and recognises conversation-transcript
 * memories by their fixed opening wording.
 */
package com.daltaren.minecoloniesai.citizen;

/**
 * Formatting helpers for citizen memory text.
 */
public final class MemoryText {

	/** Default maximum length of a snippet, before the ellipsis. */
	public static final int SNIPPET_CHARS = 120;

	private MemoryText() {
	}

	public static String snippet(String text) {
		return snippet(text, SNIPPET_CHARS);
	}

	public static String snippet(String text, int maxChars) {
		if (text == null || text.isBlank())
			return "";
		String trimmed = text.trim();
		if (trimmed.length() <= maxChars)
			return trimmed;
		// Trims again after cutting so no space sits before the ellipsis; a 130-character text
		// with the default 120 yields at most 123 characters.
		return trimmed.substring(0, maxChars).trim() + "...";
	}

	public static boolean isConversationTranscript(String memory) {
		if (memory == null)
			return false;
		// Matches either a reply line or a line starting with Player that contains a said quote.
		return memory.startsWith("I replied: \"")
			|| (memory.startsWith("Player ") && memory.contains(" said: \""));
	}
}
