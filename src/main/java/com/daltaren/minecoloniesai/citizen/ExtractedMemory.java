package com.daltaren.minecoloniesai.citizen;

/**
 * A memory as proposed by the automatic compressor, before it is stamped with an id, game time, and
 * metadata. Records an explicit category, a reusable subject handle, normalized content, importance,
 * and confidence.
 *
 * @param category    explicit memory category.
 * @param subject     stable handle for what this fragment concerns (@me, a lastName, "building:Bakery").
 * @param content     pre-written distilled fragment (not a raw transcript).
 * @param importance  importance on the 1-100 scale (clamped on construction; non-positive uses the
 *                    category default, or 30 without a category).
 * @param confidence  how sure the source was about this.
 */
public record ExtractedMemory(MemoryCategory category, String subject, String content, int importance, MemoryConfidence confidence) {

    public ExtractedMemory {
        subject = subject == null ? "" : subject;
        content = content == null ? "" : content.trim();
        // Non-positive importance falls back to the category default, or to 30 with no category,
        // and the result is clamped. So 0 with no category gives 30, and 250 gives 100.
        importance = Math.clamp(importance <= 0 ? (category == null ? 30 : category.defaultImportance()) : importance, 1, 100);
        // A missing confidence defaults to STATED.
        confidence = confidence == null ? MemoryConfidence.STATED : confidence;
    }

    /** True if this proposal has enough content to be worth storing. */
    public boolean isValid() {
        return category != null && !content.isBlank();
    }
}
