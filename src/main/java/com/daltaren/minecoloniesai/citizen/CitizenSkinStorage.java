package com.daltaren.minecoloniesai.citizen;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * A citizen's custom skin PNG, kept beside its profile as
 * {@code citizens/<colonyId>/<citizenId>.png} (see {@link #colonyDir}). The bytes are stored as given; callers validate
 * them and record their hash in the profile.
 */
public final class CitizenSkinStorage {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path citizensDir;

    public CitizenSkinStorage(Path citizensDir) {
        this.citizensDir = citizensDir;
    }

    /** The stored PNG bytes, or empty when there is none or it cannot be read. */
    public Optional<byte[]> readCustomSkin(CitizenIdentity identity) {
        Path file = fileFor(identity);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.readAllBytes(file));
        } catch (IOException e) {
            // An unreadable file is treated as missing; the caller then has no skin to serve.
            LOGGER.warn("MineColoniesAI: failed to read custom skin {}: {}", file, e.toString());
            return Optional.empty();
        }
    }

    /** Replaces the stored PNG atomically, through a temporary file in the same directory. */
    public void writeCustomSkin(CitizenIdentity identity, byte[] png) throws IOException {
        Path file = fileFor(identity);
        Files.createDirectories(file.getParent());
        // The ".png.tmp" name keeps a half-written file out of every reader and of the ".json" walk.
        Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
        Files.write(tmp, png);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notSupported) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Removes the stored PNG; a missing file is not an error. */
    public void deleteCustomSkin(CitizenIdentity identity) throws IOException {
        Files.deleteIfExists(fileFor(identity));
    }

    public boolean hasCustomSkin(CitizenIdentity identity) {
        return Files.isRegularFile(fileFor(identity));
    }

    private Path fileFor(CitizenIdentity identity) {
        // Same layout as the profile JSON: citizens/<colonyId>/<citizenId>.png.
        return colonyDir(citizensDir, identity).resolve(identity.citizenId() + ".png");
    }

    /**
     * The folder of a citizen's colony: citizens/<colonyId> in the overworld and
     * citizens/<namespace>_<path>/<colonyId> in another dimension, whose colony ids are counted
     * apart from the overworld's.
     */
    static Path colonyDir(Path citizensDir, CitizenIdentity identity) {
        Path dimensionDir = "minecraft:overworld".equals(identity.dimensionId())
                ? citizensDir : citizensDir.resolve(identity.dimensionId().replace(':', '_'));
        return dimensionDir.resolve(Integer.toString(identity.colonyId()));
    }
}
