package com.daltaren.minecoloniesai.citizen;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Validated handle for a custom citizen skin.
 *
 * <p>The {@link #sha256()} is a content hash that must be exactly 64 lowercase hex characters.
 *
 * <p>{@link #preservedPlayerUuid()} is an optional player UUID carried alongside the hash; a
 * {@code null} value is stored as empty.
 *
 * <p>Pure record (no Minecraft types).
 */
public record CustomCitizenSkin(String sha256, Optional<UUID> preservedPlayerUuid)
{
    /** Exactly 64 lowercase hex characters — the only accepted content-hash shape. */
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-f]{64}");

    public CustomCitizenSkin
    {
        Objects.requireNonNull(sha256, "sha256");
        // Uppercase hex is rejected here. Raw input should go through normalizeHash or fromParts,
        // which lowercase it first.
        if (!SHA256_HEX.matcher(sha256).matches())
        {
            throw new IllegalArgumentException("sha256 must be 64 lowercase hex characters");
        }
        // A null Optional becomes empty, so preservedPlayerUuid() never returns null.
        preservedPlayerUuid = preservedPlayerUuid == null ? Optional.empty() : preservedPlayerUuid;
    }

    /** A skin with no preserved player UUID. */
    public static CustomCitizenSkin of(final String sha256)
    {
        return new CustomCitizenSkin(sha256, Optional.empty());
    }

    /**
     * Lowercases + trims a candidate hash, returning it only when it is exactly 64 hex chars.
     * Null / malformed input is {@code Optional.empty()} rather than an exception.
     */
    public static Optional<String> normalizeHash(final String raw)
    {
        if (raw == null)
        {
            return Optional.empty();
        }
        // Surrounding whitespace and uppercase are accepted and normalised. A length of 63 or 65,
        // or any non-hex character, gives empty.
        final String hash = raw.trim().toLowerCase(Locale.ROOT);
        return SHA256_HEX.matcher(hash).matches() ? Optional.of(hash) : Optional.empty();
    }

    /**
     * Normalises the raw hash and only constructs a skin when it is valid.
     */
    public static Optional<CustomCitizenSkin> fromParts(final String rawHash, final Optional<UUID> preservedPlayerUuid)
    {
        // An invalid hash gives empty rather than an exception. A null UUID Optional is allowed,
        // and the constructor turns it into empty.
        return normalizeHash(rawHash).map(hash -> new CustomCitizenSkin(hash, preservedPlayerUuid));
    }
}
