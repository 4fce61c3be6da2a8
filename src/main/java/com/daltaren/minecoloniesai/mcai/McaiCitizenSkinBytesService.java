/*
 * Serves a citizen's custom skin bytes to a client that asks for them. The handler runs on the
 * server thread and looks up the colony and citizen. It then checks that the citizen's persisted
 * profile uses a custom PNG source, and reads and validates the sidecar file through a
 * per-identity cache. The reply is NOT_FOUND, NOT_CUSTOM, MISMATCH or UNAVAILABLE, an "unchanged"
 * answer when the client already holds the verified hash, or the canonical bytes with their hash.
 * RESOLVE_CACHE is static and shared by every request, and clearServerCache empties it.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenProfile;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.citizen.CitizenSkinStorage;
import com.daltaren.minecoloniesai.citizen.CustomCitizenSkin;
import com.daltaren.minecoloniesai.citizen.SkinSource;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server-side serving of custom uploaded skins.
 *
 * <p>Before anything leaves the server the stored sidecar bytes are re-validated
 * and re-encoded to canonical PNG bytes ({@link McaiSkinPng}), then compared
 * against the persisted hash. A sidecar that fails validation is answered as
 * {@code UNAVAILABLE}; one whose hash differs is answered as {@code MISMATCH}.
 */
public final class McaiCitizenSkinBytesService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Memoized validation verdict; re-proven whenever the sidecar bytes change
     * (new hash on disk) or the persisted sha256 changes.
     */
    private static final Map<CitizenIdentity, CacheEntry> RESOLVE_CACHE = new ConcurrentHashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private McaiCitizenSkinBytesService() {
    }

    /**
     * Network entry point; the lambda is queued with enqueueWork so that the colony and repository
     * lookups run on the main server thread rather than the network thread.
     */
    public static void handleRequest(final RequestMcaiCitizenSkinBytesPayload request,
                                     final IPayloadContext context) {
        context.enqueueWork(() -> {
            // A sender that is not a live server player gets no reply at all, not even
            // UNAVAILABLE.
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            final int colonyId = request.colonyId();
            final int citizenId = request.citizenId();
            try {
                // Colony and citizen IDs come straight from the client, so resolve treats them as
                // untrusted and answers NOT_FOUND when either lookup fails.
                reply(player, resolve(player.serverLevel(), colonyId, citizenId, request.expectedSha256()));
            } catch (final RuntimeException unexpected) {
                // Answer UNAVAILABLE rather than propagating the error.
                LOGGER.warn("[mcai] custom skin byte request failed for colony {} citizen {}: {}",
                        colonyId, citizenId, unexpected.toString());
                reply(player, McaiCitizenSkinBytesPayload.of(
                        McaiCitizenSkinBytesPayload.Status.UNAVAILABLE, colonyId, citizenId));
            }
        });
    }

    /**
     * Builds the reply without sending it, so it can be exercised without a network context; the
     * checks run in order citizen, profile, sidecar, and the first failure decides the status.
     */
    static McaiCitizenSkinBytesPayload resolve(final ServerLevel level, final int colonyId, final int citizenId,
                                               final String expectedSha256) {
        final Optional<ICitizenData> citizen = resolveCitizen(level, colonyId, citizenId);
        if (citizen.isEmpty()) {
            return McaiCitizenSkinBytesPayload.of(
                    McaiCitizenSkinBytesPayload.Status.NOT_FOUND, colonyId, citizenId);
        }
        final CitizenIdentity identity = CitizenIdentity.from(citizen.get());
        final CitizenProfileRepository repository = CitizenProfileRepository.get(level);
        // NOT_CUSTOM covers three cases alike: no stored profile, a profile whose skin source is
        // not CUSTOM_PNG, or a CUSTOM_PNG profile with no custom skin metadata.
        final Optional<CustomCitizenSkin> meta = repository.existing(identity)
                .filter(profile -> profile.skinSource() == SkinSource.CUSTOM_PNG)
                .flatMap(CitizenProfile::customSkin);
        if (meta.isEmpty()) {
            return McaiCitizenSkinBytesPayload.of(
                    McaiCitizenSkinBytesPayload.Status.NOT_CUSTOM, colonyId, citizenId);
        }
        // The sha256 stored in the profile metadata is the reference hash; the sidecar's canonical
        // bytes must hash to exactly this value to be served.
        final Resolved resolved = resolveSidecar(repository.skinStorage(), identity, meta.get().sha256());
        return switch (resolved.status()) {
            // If the client's expected hash equals the verified one, only the hash is returned and
            // the PNG is not resent; a null or stale expected hash makes equals false, so the full
            // bytes are sent.
            case OK -> resolved.sha().equals(expectedSha256)
                    ? McaiCitizenSkinBytesPayload.unchanged(colonyId, citizenId, resolved.sha())
                    : McaiCitizenSkinBytesPayload.ok(colonyId, citizenId, resolved.sha(), resolved.canonicalPng());
            case MISMATCH -> McaiCitizenSkinBytesPayload.of(
                    McaiCitizenSkinBytesPayload.Status.MISMATCH, colonyId, citizenId);
            case UNAVAILABLE -> McaiCitizenSkinBytesPayload.of(
                    McaiCitizenSkinBytesPayload.Status.UNAVAILABLE, colonyId, citizenId);
        };
    }

    /**
     * Drops the validation cache; on the next request every sidecar is re-read
     * and re-validated from disk.
     */
    public static void clearServerCache() {
        // Clearing costs only performance: every entry is rebuilt from disk on its next request.
        RESOLVE_CACHE.clear();
    }

    /**
     * Internal verdict of resolveSidecar, mapped one-to-one onto the payload statuses in resolve.
     */
    enum ResolvedStatus {OK, MISMATCH, UNAVAILABLE}

    /** Outcome of validating a sidecar: canonical bytes plus their sha256 when OK. */
    record Resolved(ResolvedStatus status, String sha, byte[] canonicalPng) {
        /**
         * Only OK carries data: the canonical PNG and its sha256, which resolve forwards
         * unchanged.
         */
        static Resolved ok(final String sha, final byte[] canonicalPng) {
            return new Resolved(ResolvedStatus.OK, sha, canonicalPng);
        }

        /**
         * Failure verdicts carry an empty hash and a zero-length array instead of null, so
         * accessing the fields never throws.
         */
        static Resolved mismatch() {
            return new Resolved(ResolvedStatus.MISMATCH, "", new byte[0]);
        }

        static Resolved unavailable() {
            return new Resolved(ResolvedStatus.UNAVAILABLE, "", new byte[0]);
        }
    }

    /**
     * rawHash is the sha256 of the on-disk bytes before canonicalization, and persistedSha is the
     * profile hash the verdict was computed against; a cache hit requires both to match.
     */
    private record CacheEntry(String rawHash, String persistedSha, Resolved resolved) {
    }

    /**
     * Reads the sidecar and proves it server-side against the persisted hash.
     * Memoized on (raw bytes hash, persisted sha): the decode/re-encode runs
     * again only when either of them changes.
     */
    static Resolved resolveSidecar(final CitizenSkinStorage storage, final CitizenIdentity identity,
                                   final String persistedSha) {
        // When the sidecar cannot be read, the cached verdict is dropped, so a file that later
        // reappears is validated from scratch.
        final Optional<byte[]> raw = storage.readCustomSkin(identity);
        if (raw.isEmpty()) {
            RESOLVE_CACHE.remove(identity);
            return Resolved.unavailable();
        }
        // Hashing the raw bytes is cheaper than decoding and re-encoding the PNG, so it alone
        // decides whether the cached verdict can be reused.
        final String rawHash = McaiSkinPng.sha256Hex(raw.get());
        final CacheEntry cached = RESOLVE_CACHE.get(identity);
        if (cached != null && cached.rawHash().equals(rawHash) && cached.persistedSha().equals(persistedSha)) {
            return cached.resolved();
        }
        // Runs only on a cache miss; a changed file or a changed persisted hash both end up here.
        final McaiSkinPng.Result validation = McaiSkinPng.validateAndCanonicalize(raw.get());
        final Resolved resolved;
        // An undecodable or invalid sidecar becomes UNAVAILABLE; the validator's status is logged
        // but not sent to the client.
        if (!validation.valid()) {
            LOGGER.warn("[mcai] custom skin sidecar for {} failed validation ({})",
                    identity.serialized(), validation.status());
            resolved = Resolved.unavailable();
        } else if (!validation.sha256().equals(persistedSha)) {
            // The file is a valid PNG, but its canonical hash differs from what the profile
            // recorded, so it is answered as MISMATCH.
            LOGGER.warn("[mcai] custom skin sidecar for {} does not match its recorded hash; refusing to serve it",
                    identity.serialized());
            resolved = Resolved.mismatch();
        } else {
            resolved = Resolved.ok(validation.sha256(), validation.canonicalPng());
        }
        // Failed verdicts are cached too, so a bad sidecar is neither re-decoded nor re-logged on
        // every request until its bytes or the persisted hash change.
        RESOLVE_CACHE.put(identity, new CacheEntry(rawHash, persistedSha, resolved));
        return resolved;
    }

    /**
     * Empty when the colony ID is unknown in this level or the colony has no citizen with that ID.
     */
    private static Optional<ICitizenData> resolveCitizen(final ServerLevel level, final int colonyId,
                                                         final int citizenId) {
        final Optional<IColony> colony = CitizenIntegration.colonyById(level, colonyId);
        return colony.flatMap(value -> CitizenIntegration.findCitizenData(value, citizenId));
    }

    private static void reply(final ServerPlayer player, final McaiCitizenSkinBytesPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
