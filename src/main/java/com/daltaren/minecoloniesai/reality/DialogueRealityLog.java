package com.daltaren.minecoloniesai.reality;

import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenMemory;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.util.List;

import org.slf4j.Logger;

/**
 * Logs contradictions found by {@link DialogueRealityCheck} against the
 * colony's real state.
 *
 * <p>When the model asserts a building or activity that the speaker's
 * authoritative facts (occupation, workplace, colony buildings) don't back,
 * this writes a server-side warning for each violation.</p>
 *
 * <p>Logging only — does not change the line, does not retry.</p>
 */
public final class DialogueRealityLog {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DialogueRealityLog() {
    }

    /**
     * Check one line against the speaker's reality profile, then log any
     * violations. No-op if {@code dialogue} is null/blank, the profile has no
     * speaker card, or the config disables the feature.
     *
     * @param speakerName the line's speaker (for context in the log)
     * @param dialogue    the model's line
     * @param profile     the speaker's authoritative reality
     * @param permittedMemories the memory lines the model was actually shown
     */
    public static void review(String speakerName,
                              String dialogue,
                              SpeakerRealityProfile profile,
                              List<CitizenMemory> permittedMemories) {
        // These guards repeat the ones in check(), so a disabled feature or an empty line skips
        // building the memory text too.
        if (!enabled() || dialogue == null || dialogue.isBlank() || profile == null
                || profile.self() == null) {
            return;
        }
        try {
            DialogueRealityCheck.Result result = DialogueRealityCheck.check(
                    dialogue, profile, memoryText(permittedMemories));
            if (result.ok()) {
                return;
            }
            for (DialogueRealityCheck.Violation violation : result.violations()) {
                // One warning per violation; the dialogue itself is never altered.
                LOGGER.warn(
                        "[REALITY CHECK] {} '{}': unsupported {} ('{}') - {}. Line kept as-is.",
                        speakerName == null ? "?" : speakerName,
                        preview(dialogue),
                        violation.claimType(),
                        violation.matchedText(),
                        violation.reason());
            }
        } catch (RuntimeException checkFailure) {
            // A best-effort diagnostic must never disturb the colony.
            LOGGER.debug("[REALITY CHECK] check failed (ignored)", checkFailure);
        }
    }

    private static boolean enabled() {
        try {
            return MineColoniesAIServerConfig.mindDialogueRealityCheck();
        } catch (IllegalStateException configNotLoaded) {
            // IllegalStateException is taken to mean the config is not loaded yet, and logging
            // defaults to on.
            return true; // server config not loaded - default to logging on
        }
    }

    /** Newline-joined memory texts, so the check can credit remembered facts. */
    private static String memoryText(List<CitizenMemory> memories) {
        if (memories == null || memories.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (CitizenMemory memory : memories) {
            if (memory != null && memory.text() != null) {
                // The newline separator stops the end of one memory and the start of the next from
                // joining into a word the substring checks would credit.
                out.append(memory.text()).append('\n');
            }
        }
        return out.toString();
    }

    /** A short, single-line preview of the line for the log entry. */
    private static String preview(String text) {
        String flat = text.replaceAll("\\s+", " ").strip();
        // Collapsing whitespace keeps the entry on one log line. Anything over 120 characters is
        // cut and marked, e.g. a 200-character line logs its first 120 plus "…".
        return flat.length() > 120 ? flat.substring(0, 120) + "…" : flat;
    }
}
