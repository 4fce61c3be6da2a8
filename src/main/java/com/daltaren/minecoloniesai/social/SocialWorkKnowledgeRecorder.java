package com.daltaren.minecoloniesai.social;

import com.daltaren.minecoloniesai.citizen.snapshot.CitizenWorkFacts;

import java.util.Optional;

/**
 * Builds a conversation-sourced work memory note <em>for the addressee</em> -- what a
 * colleague said about their current project. The note records what was said, not a
 * verified colony project.
 */
public final class SocialWorkKnowledgeRecorder {

    public static final int NOTE_IMPORTANCE = 24;

    private SocialWorkKnowledgeRecorder() {
    }

    /** Subject key and text of one work-knowledge note. */
    public record WorkKnowledgeNote(String subjectKey, String text) {
    }

    /**
     * Builds the note for a speaker that answered a colleague, or empty when the
     * speaker has no authoritative project to report.
     */
    public static Optional<WorkKnowledgeNote> noteForAddressee(
            final String speakerName,
            final CitizenWorkFacts speakerFacts
    ) {
        // No note is built without an authoritative project, so this method never records a
        // guessed project.
        if (speakerFacts == null || !speakerFacts.hasAuthoritativeProject()) {
            return Optional.empty();
        }
        // A null or blank speaker name becomes "A colleague", and a blank citizen key becomes
        // "citizen:?". Example: a null name gives "Work note: A colleague told me their current
        // project is X."
        final String speaker = speakerName == null || speakerName.isBlank() ? "A colleague" : speakerName.strip();
        final String subject = speakerFacts.citizenKey().isBlank() ? "citizen:?" : speakerFacts.citizenKey();
        final String text = "Work note: " + speaker + " told me their current project is "
                + speakerFacts.activeProject() + ".";
        return Optional.of(new WorkKnowledgeNote(subject, text));
    }
}
