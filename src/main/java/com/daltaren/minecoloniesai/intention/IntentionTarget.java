package com.daltaren.minecoloniesai.intention;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A typed target reference for a {@link CitizenIntention}, decoupled from the model's
 * free-form {@code target} string.
 *
 * <p>It fixes the canonical string grammar, the parse, and the
 * {@link #isLocation()} / {@link #locationCoords()} accessors.
 * <b>No block coordinates are read from live Minecraft state</b> here; location targets are
 * only parsed and normalized.</p>
 *
 * <p>Canonical grammar (see {@link #parse(String)}):</p>
 * <ul>
 *   <li>{@code player:<uuid>} — a player, by canonical lowercase UUID</li>
 *   <li>{@code citizen:<id>} — a citizen, by its positive colony citizen id</li>
 *   <li>{@code location:<x>,<y>,<z>} — a world position</li>
 * </ul>
 */
public record IntentionTarget(Kind kind, String id) {
    /** The kind of thing an {@link IntentionTarget} points at. */
    public enum Kind {
        /** A player, addressed by UUID. */
        PLAYER,
        /** A citizen, addressed by positive colony citizen id. */
        CITIZEN,
        /** A world position. */
        LOCATION
    }

    /**
     * Both fields are required and the id must hold a non-whitespace character. parse() never
     * builds a blank id, so this only rejects direct construction.
     */
    public IntentionTarget {
        Objects.requireNonNull(kind, "target kind is required");
        Objects.requireNonNull(id, "target id is required");
        if (id.isBlank()) {
            throw new IllegalArgumentException("target id must not be blank");
        }
    }

    /** True when this target is a world location. */
    public boolean isLocation() {
        return kind == Kind.LOCATION;
    }

    /**
     * The numeric {x, y, z} of a {@link Kind#LOCATION} target, or empty for any non-location
     * kind. Only parses the coordinates; it never checks them against the world.
     */
    public Optional<int[]> locationCoords() {
        if (kind != Kind.LOCATION) {
            return Optional.empty();
        }
        // With fewer than three parts, reading parts[2] throws ArrayIndexOutOfBoundsException. The
        // catch below turns that into empty, the same as a NumberFormatException.
        String[] parts = id.split(",");
        try {
            return Optional.of(new int[]{
                    Integer.parseInt(parts[0].strip()),
                    Integer.parseInt(parts[1].strip()),
                    Integer.parseInt(parts[2].strip())
            });
        } catch (RuntimeException malformed) {
            // Ids built by parse() are well-formed; this keeps the accessor total for targets
            // constructed directly with a malformed id.
            return Optional.empty();
        }
    }

    /**
     * Parses the canonical target grammar. UUIDs are normalized to lowercase and location coords
     * to a plain {@code x,y,z} form so equality is comparison-safe. Unknown prefixes, malformed
     * ids, out-of-range citizen ids and Y outside [-512, 512] yield an empty Optional.
     */
    public static Optional<IntentionTarget> parse(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String value = raw.strip();
        // Prefixes match case-insensitively, so "PLAYER:" and "player:" both parse. canonical()
        // always writes the prefix in lowercase.
        if (value.regionMatches(true, 0, "player:", 0, "player:".length())) {
            // UUIDs carry mixed case in some renderings; normalize so equality is stable.
            String uuidPart = value.substring("player:".length()).strip();
            try {
                UUID parsed = UUID.fromString(uuidPart);
                // fromString is lenient about group lengths; accept only the canonical shape.
                if (!parsed.toString().equalsIgnoreCase(uuidPart)) {
                    return Optional.empty(); // non-canonical shape (e.g. shortened groups)
                }
                return Optional.of(new IntentionTarget(Kind.PLAYER, parsed.toString()));
            } catch (IllegalArgumentException notAUuid) {
                return Optional.empty();
            }
        }
        if (value.regionMatches(true, 0, "citizen:", 0, "citizen:".length())) {
            String idPart = value.substring("citizen:".length()).strip();
            // The digit check rejects signed forms such as "+5" or "-3", which Long.parseLong
            // would otherwise accept.
            if (idPart.isEmpty() || !idPart.chars().allMatch(Character::isDigit)) {
                return Optional.empty();
            }
            try {
                // Parsing as a long lets ids just above Integer.MAX_VALUE reach the range check.
                // Only ids too long for a long fall through to the catch.
                long numeric = Long.parseLong(idPart);
                if (numeric <= 0 || numeric > Integer.MAX_VALUE) {
                    return Optional.empty(); // citizen ids are int-ranged
                }
                // Re-rendering strips leading zeros, so "citizen:007" and "citizen:7" give equal
                // targets.
                return Optional.of(new IntentionTarget(Kind.CITIZEN, Long.toString(numeric)));
            } catch (NumberFormatException overflow) {
                return Optional.empty();
            }
        }
        if (value.regionMatches(true, 0, "location:", 0, "location:".length())) {
            String coordPart = value.substring("location:".length()).strip();
            String[] parts = coordPart.split(",");
            if (parts.length != 3) {
                return Optional.empty();
            }
            try {
                int x = Integer.parseInt(parts[0].strip());
                // parseInt accepts a leading sign, so "+5" is allowed and stored as "5".
                int y = Integer.parseInt(parts[1].strip());
                int z = Integer.parseInt(parts[2].strip());
                // Sanity only: reject Y outside a plausible build range. No world check.
                if (y < -512 || y > 512) {
                    return Optional.empty();
                }
                // Rebuilding without spaces makes "location: 1 , 64 , -3" equal to
                // "location:1,64,-3". Both Y bounds above are inclusive, so -512 and 512 pass.
                return Optional.of(new IntentionTarget(Kind.LOCATION, x + "," + y + "," + z));
            } catch (NumberFormatException notCoords) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /** Canonical string form, the inverse of {@link #parse(String)} for valid targets. */
    public String canonical() {
        // The switch has no default, so adding a Kind fails compilation until its prefix is added
        // here.
        return switch (kind) {
            case PLAYER -> "player:" + id;
            case CITIZEN -> "citizen:" + id;
            case LOCATION -> "location:" + id;
        };
    }

    @Override
    public String toString() {
        return canonical();
    }
}
