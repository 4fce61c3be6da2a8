package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.CustomCitizenSkin;
import com.daltaren.minecoloniesai.citizen.SkinSource;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Resolves which appearance source a citizen should render and owns the mutations
 * between the sources.
 *
 * <p><b>Resolution precedence:</b> a selected custom PNG whose file exists outranks a
 * Player-UUID source, which outranks the default.
 *
 * <p><b>Mutations:</b> {@link #selectPlayerUuid} and {@link #selectDefault} update the
 * MineColonies texture registration, then clear the custom-skin metadata and delete
 * the custom skin file, so an old custom PNG can no longer outrank the new selection.
 */
public final class McaiCitizenSkinSources {
    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiCitizenSkinSources() {
    }

    /**
     * The appearance source a citizen should render, derived purely from the given
     * state. No Minecolonies calls.
     *
     * @param hasNativeTexture       whether MineColonies reports a Player-UUID texture
     *                                ({@code getCustomTexture() != null}).
     * @param customPngSelected      whether the profile stores
     *                                {@link SkinSource#CUSTOM_PNG} with present metadata.
     * @param customPngFilePresent   whether the custom skin file currently exists.
     */
    public static SkinSource resolve(
            boolean hasNativeTexture,
            boolean customPngSelected,
            boolean customPngFilePresent) {
        // A selection counts only while its file exists. If the file is gone, resolution falls
        // through to the Player-UUID or default source instead of pointing at a missing texture.
        if (customPngSelected && customPngFilePresent) {
            return SkinSource.CUSTOM_PNG;
        }
        if (hasNativeTexture) {
            return SkinSource.PLAYER_UUID;
        }
        return SkinSource.DEFAULT;
    }

    /**
     * Resolves a citizen's current source from the native texture, the profile's
     * selected-source field, and the custom skin file's existence.
     */
    public static SkinSource current(ServerLevel level, ICitizenData citizen) {
        CitizenIdentity identity = CitizenIdentity.from(citizen);
        CitizenProfileRepository repository = CitizenProfileRepository.get(level);
        // A missing profile, a different stored source, or CUSTOM_PNG without metadata all count
        // as not selected.
        boolean customSelected = repository.existing(identity)
                .map(p -> p.skinSource() == SkinSource.CUSTOM_PNG && p.customSkin().isPresent())
                .orElse(false);
        return resolve(
                citizen.getCustomTexture() != null,
                customSelected,
                repository.skinStorage().hasCustomSkin(identity));
    }

    /**
     * Selects the Player-UUID source: applies the UUID registration via MineColonies,
     * then clears the custom-skin metadata and deletes the custom skin file.
     */
    public static void selectPlayerUuid(ServerLevel level, ICitizenData citizen, UUID playerUUID) {
        citizen.setCustomTexture(playerUUID);
        citizen.markDirty(0);
        // This must follow the registration change. Without it, a leftover selected custom PNG
        // whose file exists would still outrank the source just chosen in resolve().
        deactivateCustomPng(level, citizen);
        // Listeners are notified only after every state change above, so they see the final
        // source.
        McaiCitizenSkinRenderSync.onSourceChanged(level, CitizenIdentity.from(citizen));
    }

    /**
     * Selects the default source: clears the UUID registration via MineColonies, then
     * clears the custom-skin metadata and deletes the custom skin file.
     */
    public static void selectDefault(ServerLevel level, ICitizenData citizen) {
        // A null registration makes resolve() fall to DEFAULT only once the custom PNG is also
        // cleared below.
        citizen.setCustomTexture(null);
        citizen.markDirty(0);
        deactivateCustomPng(level, citizen);
        McaiCitizenSkinRenderSync.onSourceChanged(level, CitizenIdentity.from(citizen));
    }

    /**
     * Called once the custom skin bytes are stored. Records the custom-skin metadata,
     * preserving any native Player-UUID registration.
     *
     * @param canonicalSha256 64-char hex SHA-256 of the canonical skin bytes.
     */
    public static void selectCustomPng(ServerLevel level, ICitizenData citizen, String canonicalSha256) {
        CitizenIdentity identity = CitizenIdentity.from(citizen);
        CitizenProfile profile = CitizenProfileRepository.get(level).getOrCreate(identity, citizen.getName());
        // The current registration is copied into the metadata and left in place on the citizen.
        // CUSTOM_PNG outranks it while selected, and clearCustomPng can put it back later.
        Optional<UUID> preserved = Optional.ofNullable(citizen.getCustomTexture());
        // A hash that does not normalize throws before setCustomSkin runs, so existing metadata
        // stays. The profile may still have been created by getOrCreate.
        profile.setCustomSkin(CustomCitizenSkin.fromParts(canonicalSha256, preserved)
                .orElseThrow(() -> new IllegalArgumentException("canonicalSha256 is not 64 hex characters")));
        McaiCitizenSkinRenderSync.onSourceChanged(level, identity);
    }

    /**
     * Deletes the custom skin file and metadata. If a Player-UUID skin was preserved
     * and the citizen has no texture registration, it is restored.
     */
    public static void clearCustomPng(ServerLevel level, ICitizenData citizen) {
        CitizenIdentity identity = CitizenIdentity.from(citizen);
        CitizenProfileRepository repository = CitizenProfileRepository.get(level);
        // The preserved UUID is read before clearCustomSkin below discards it.
        Optional<UUID> restore = repository.existing(identity)
                .flatMap(CitizenProfile::customSkin)
                .flatMap(CustomCitizenSkin::preservedPlayerUuid);
        repository.existing(identity).ifPresent(CitizenProfile::clearCustomSkin);
        deleteSidecar(repository, identity);
        // The preserved UUID is restored only into an empty registration. A UUID set since the
        // custom PNG was chosen keeps priority.
        if (citizen.getCustomTexture() == null && restore.isPresent()) {
            citizen.setCustomTexture(restore.get());
            citizen.markDirty(0);
        }
        McaiCitizenSkinRenderSync.onSourceChanged(level, identity);
    }

    private static void deactivateCustomPng(ServerLevel level, ICitizenData citizen) {
        CitizenIdentity identity = CitizenIdentity.from(citizen);
        CitizenProfileRepository repository = CitizenProfileRepository.get(level);
        repository.existing(identity).ifPresent(CitizenProfile::clearCustomSkin);
        deleteSidecar(repository, identity);
    }

    /**
     * A failed delete is only logged. The metadata is already cleared, so a leftover file no
     * longer resolves as CUSTOM_PNG.
     */
    private static void deleteSidecar(CitizenProfileRepository repository, CitizenIdentity identity) {
        try {
            repository.skinStorage().deleteCustomSkin(identity);
        } catch (IOException ex) {
            LOGGER.warn("MineColoniesAI: could not delete custom skin file for {}: {}",
                    identity.serialized(), ex.getMessage());
        }
    }
}
