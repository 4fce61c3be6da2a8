package com.daltaren.minecoloniesai.mcai;

/**
 * Pure, NeoForge-free derivation of a SAFE skin-file stem from a citizen
 * display name. It is strictly ALLOWLIST-based: only ASCII letters and digits
 * survive, and the whole result is length-capped. There is NO
 * separator/traversal blocklist to miss-order a case on — {@code ..}, {@code /},
 * {@code \}, drive colons, NULs, dots and non-ASCII are all EXCLUDED simply
 * because they are not in the allowlist (a character is emitted and the stem
 * kept only when it is {@code [a-zA-Z0-9]}); separator-like runs ({@code
 * <space> _ -}) collapse to a single {@code '_'} where they were; and a result
 * with no emitted character falls back to {@link #FALLBACK}.
 *
 * <p>No Minecraft / NeoForge types cross this class.
 */
public final class McaiSkinFilename {

    /** Maximum length of the emitted stem (before the {@code .png} suffix). */
    public static final int MAX_LENGTH = 48;

    /** Returned when the name sanitizes to an empty / dot-only stem. */
    public static final String FALLBACK = "citizen";

    private McaiSkinFilename() {}

    /**
     * Derives the safe file stem for {@code citizenName}.
     * <ul>
     *   <li>an ASCII letter or digit is emitted as-is (allowlist — every other
     *       character, including {@code /} {@code \} {@code :} {@code .} NUL and
     *       non-ASCII, is excluded);</li>
     *   <li>consecutive separator-like runs ({@code <space> _ -}) collapse to a
     *       single {@code '_'} only where they were;</li>
     *   <li>the result is capped at {@link #MAX_LENGTH}, so empty / dot-only /
     *       very long names all yield a short safe stem (a string of only
     *       excluded characters, e.g. {@code "../"}, never sneaks a {@code '.'}
     *       through);</li>
     *   <li>a result with no emitted character falls back to {@link #FALLBACK}.</li>
     * </ul>
     *
     * @param citizenName the raw citizen display name (may be {@code null}).
     * @return a non-empty stem of {@code [A-Za-z0-9_]} chars, at most {@link #MAX_LENGTH} long.
     */
    public static String safeStem(String citizenName) {
        // A null name skips the loop and yields FALLBACK directly.
        if (citizenName == null) {
            return FALLBACK;
        }
        StringBuilder out = new StringBuilder(citizenName.length());
        boolean pendingSeparator = false;
        // The loop stops once the output reaches MAX_LENGTH. A flushed separator can still push it
        // one past: 47 chars followed by "-x" gives 49, which the final cap trims to 48, ending in
        // '_'.
        for (int i = 0; i < citizenName.length() && out.length() < MAX_LENGTH; i++) {
            char c = citizenName.charAt(i);
            if (c == ' ' || c == '_' || c == '-') {
                // Separator-like run: collapse into a single '_' emitted lazily, so
                // we never emit a leading separator and never emit twice in a row.
                pendingSeparator = out.length() > 0;
                continue;
            }
            // ALLOWLIST: emit only ASCII letters and digits; every other character
            // (path separators, dots, drive colons, NUL, and all non-ASCII) is
            // excluded outright rather than blocklisted.
            boolean alnum = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            // A skipped character leaves pendingSeparator unchanged. "a - .b" gives "a_b", while
            // "a.b" gives "ab" with no separator.
            if (!alnum) {
                continue;
            }
            if (pendingSeparator) {
                out.append('_');
                pendingSeparator = false;
            }
            out.append(c);
        }
        String stem = out.toString();
        // Belt-and-suspenders: an empty or dot-only stem is not a usable file
        // stem — fall back. The allowlist above is the primary traversal defense.
        if (stem.isEmpty() || stem.equals(".") || stem.equals("..")) {
            return FALLBACK;
        }
        // Belt-and-suspenders length cap.
        return stem.length() <= MAX_LENGTH ? stem : stem.substring(0, MAX_LENGTH);
    }
}
