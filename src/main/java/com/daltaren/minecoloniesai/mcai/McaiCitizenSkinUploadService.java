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

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server side of the custom-citizen skin upload, run from the payload's enqueued work
 * and validated off the server thread through {@link McaiSkinUploadExecutor}, guarded
 * by {@link #guard()}.
 *
 * <p><b>Flow:</b>
 * <ol>
 *   <li>enqueued work: authorize the player for the colony, resolve the citizen,
 *       reject empty, oversized or busy input, and, if accepted, claim the guard and
 *       submit {@link McaiSkinPng#validateAndCanonicalize} to the executor.</li>
 *   <li>the executor validates the image off the server thread; the result is posted
 *       back via {@code server.execute}.</li>
 *   <li>completion: re-authorize and re-resolve (the player's rights or the citizen may
 *       have changed meanwhile). On success write the canonical skin file, record the
 *       custom-skin metadata, and flush; the success reply is sent only after a
 *       successful flush. On failure the previous skin file and metadata are restored
 *       where they were already changed. The guard is always released and exactly one
 *       reply is sent.</li>
 * </ol>
 */
public final class McaiCitizenSkinUploadService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Guards against concurrent uploads; shared by all players. */
    private static final McaiSkinUploadGuard GUARD = new McaiSkinUploadGuard();

    private McaiCitizenSkinUploadService() {
    }

    public static void handleUpload(UploadMcaiCitizenSkinPayload payload, IPayloadContext context) {
        // begin runs on the server thread, where all Minecolonies access in this class happens.
        context.enqueueWork(() -> begin(payload, context));
    }

    /** The upload guard. */
    static McaiSkinUploadGuard guard() {
        return GUARD;
    }

    private static void begin(UploadMcaiCitizenSkinPayload payload, IPayloadContext context) {
        // A non-server or dead player gets no reply at all.
        if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }
        int colonyId = payload.colonyId();
        int citizenId = payload.citizenId();
        ServerLevel level = player.serverLevel();
        MinecraftServer server = player.getServer();
        if (server == null) {
            reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                    McaiCitizenSkinUploadResultPayload.Status.UNKNOWN_ERROR, colonyId, citizenId));
            return;
        }

        // Authorize: the uploading player must be an operator or manage the colony.
        if (!authorizedToUpload(player.hasPermissions(2),
                CitizenIntegration.colonyById(level, colonyId)
                        .map(c -> CitizenIntegration.canManageColony(c, player))
                        .orElse(false))) {
            // An unknown colony id counts as not managed, so only operators (permission level 2)
            // pass for it.
            reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                    McaiCitizenSkinUploadResultPayload.Status.UNAUTHORIZED, colonyId, citizenId));
            return;
        }

        // Resolve the citizen server-side, on the server thread like every other
        // Minecolonies data access here.
        if (resolveCitizen(level, colonyId, citizenId).isEmpty()) {
            reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                    McaiCitizenSkinUploadResultPayload.Status.INVALID_CITIZEN, colonyId, citizenId));
            return;
        }

        byte[] bytes = payload.pngBytes();
        // Cheap server-side pre-checks before claiming the guard.
        if (bytes.length == 0) {
            reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                    McaiCitizenSkinUploadResultPayload.Status.NOT_PNG, colonyId, citizenId));
            return;
        }
        // MAX_PNG_BYTES (24 × 1024) is the limit stated in the TOO_LARGE message. Empty input is
        // reported as NOT_PNG. Both checks run before the guard is claimed, so rejected input never
        // holds it.
        if (bytes.length > UploadMcaiCitizenSkinPayload.MAX_PNG_BYTES) {
            reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                    McaiCitizenSkinUploadResultPayload.Status.TOO_LARGE, colonyId, citizenId));
            return;
        }

        UUID playerId = player.getUUID();
        // Once claimed, the guard must be released on every path. That happens either in the
        // failed-submit branch below or in finish's finally block.
        if (!GUARD.tryBegin(playerId)) {
            reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                    McaiCitizenSkinUploadResultPayload.Status.BUSY, colonyId, citizenId));
            return;
        }

        // Validate off-thread, then finish on the server thread.
        boolean submitted = McaiSkinUploadExecutor.trySubmit(() -> {
            // Catching Throwable means even an Error from the validator still posts finish, which
            // releases the guard; null marks that case.
            McaiSkinPng.Result validated;
            try {
                validated = McaiSkinPng.validateAndCanonicalize(bytes);
            } catch (Throwable ignored) {
                validated = null; // reported as UNKNOWN_ERROR on the server thread
            }
            final McaiSkinPng.Result result = validated;
            // Completion is posted back to the server thread, where the player and citizen are
            // checked again.
            server.execute(() -> finish(player, level, colonyId, citizenId, playerId, result));
        });
        // finish never runs for a rejected task, so the guard is released here.
        if (!submitted) {
            // The executor rejected the task — surface BUSY and release.
            GUARD.end(playerId);
            reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                    McaiCitizenSkinUploadResultPayload.Status.BUSY, colonyId, citizenId));
        }
    }

    private static void finish(
            ServerPlayer player,
            ServerLevel level,
            int colonyId,
            int citizenId,
            UUID playerId,
            McaiSkinPng.Result result
    ) {
        // Whatever happens below, release the guard and send exactly one reply.
        try {
            // A null result means the validator threw.
            if (result == null) {
                reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                        McaiCitizenSkinUploadResultPayload.Status.UNKNOWN_ERROR, colonyId, citizenId));
                return;
            }
            if (!result.valid()) {
                reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                        mapStatus(result.status()), colonyId, citizenId));
                return;
            }

            // The player's liveness or rights, or the citizen, may have changed since
            // the validation was submitted: re-check and re-resolve.
            if (!player.isAlive() || !authorizedToUpload(player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, colonyId)
                            .map(c -> CitizenIntegration.canManageColony(c, player))
                            .orElse(false))) {
                // The rejection happens after validation succeeded, but nothing has been written
                // yet.
                reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                        McaiCitizenSkinUploadResultPayload.Status.UNAUTHORIZED, colonyId, citizenId));
                return;
            }
            Optional<ICitizenData> resolved = resolveCitizen(level, colonyId, citizenId);
            if (resolved.isEmpty()) {
                reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                        McaiCitizenSkinUploadResultPayload.Status.INVALID_CITIZEN, colonyId, citizenId));
                return;
            }
            ICitizenData citizen = resolved.get();
            CitizenIdentity identity = CitizenIdentity.from(citizen);
            CitizenProfileRepository repository = CitizenProfileRepository.get(level);
            CitizenSkinStorage storage = repository.skinStorage();

            // Capture the previous skin file and metadata so a later failure can roll
            // back to them.
            Optional<byte[]> previousSidecar = storage.readCustomSkin(identity);
            Optional<CustomCitizenSkin> previousMetadata =
                    repository.existing(identity).flatMap(CitizenProfile::customSkin);

            // Write the canonical skin file first. A write failure here has not yet
            // touched any profile state, so it is a clean report.
            try {
                // This overwrites any existing custom skin file; its bytes were captured above for
                // rollback.
                storage.writeCustomSkin(identity, result.canonicalPng());
            } catch (IOException storageError) {
                LOGGER.warn("[mcai] custom skin storage failed for colony {} citizen {}: {}",
                        colonyId, citizenId, storageError.toString());
                reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                        McaiCitizenSkinUploadResultPayload.Status.STORAGE_FAILED, colonyId, citizenId));
                return;
            }

            // Apply the metadata; if that throws, restore the previous skin file.
            try {
                // An IllegalArgumentException for a non-canonical hash lands in the catch below.
                // Only the file is restored on that path.
                McaiCitizenSkinSources.selectCustomPng(level, citizen, result.sha256());
            } catch (RuntimeException activationError) {
                rollBackSkinFile(storage, identity, previousSidecar);
                LOGGER.warn("[mcai] custom skin activation failed for colony {} citizen {}: {}",
                        colonyId, citizenId, activationError.toString());
                reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                        McaiCitizenSkinUploadResultPayload.Status.PROFILE_SAVE_FAILED, colonyId, citizenId));
                return;
            }

            // A failed flush means the selection would not survive a restart — restore
            // the previous metadata and file and report failure.
            if (!repository.flushCitizen(identity)) {
                // rollBackMetadata changes the in-memory profile only; no second flush is
                // attempted.
                rollBackMetadata(repository, identity, previousMetadata);
                rollBackSkinFile(storage, identity, previousSidecar);
                reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                        McaiCitizenSkinUploadResultPayload.Status.PROFILE_SAVE_FAILED, colonyId, citizenId));
                return;
            }

            // Success is replied only after the flush succeeded, carrying the validator's
            // canonical hash.
            reply(player, McaiCitizenSkinUploadResultPayload.success(colonyId, citizenId, result.sha256()));
        } catch (RuntimeException uploadError) {
            // Backstop: any other RuntimeException still leaves the player with exactly
            // one failure reply.
            LOGGER.warn("[mcai] custom skin upload failed for colony {} citizen {}: {}",
                    colonyId, citizenId, uploadError.toString());
            // This path does no rollback; it only guarantees a single failure reply.
            reply(player, McaiCitizenSkinUploadResultPayload.rejected(
                    McaiCitizenSkinUploadResultPayload.Status.UNKNOWN_ERROR, colonyId, citizenId));
        } finally {
            // This also runs on every early return above, so the guard claimed in begin is always
            // released.
            GUARD.end(playerId);
        }
    }

    private static void rollBackSkinFile(
            CitizenSkinStorage storage, CitizenIdentity identity, Optional<byte[]> previousSidecar) {
        try {
            // With no previous file, the new one is deleted rather than left without matching
            // metadata.
            if (previousSidecar.isPresent()) {
                storage.writeCustomSkin(identity, previousSidecar.get());
            } else {
                storage.deleteCustomSkin(identity);
            }
        } catch (IOException rollbackError) {
            // A failed rollback is only logged; the player still gets the failure reply sent by
            // the caller.
            LOGGER.warn("[mcai] could not roll back custom skin file for {}: {}",
                    identity.serialized(), rollbackError.toString());
        }
    }

    private static void rollBackMetadata(
            CitizenProfileRepository repository, CitizenIdentity identity, Optional<CustomCitizenSkin> previousMetadata) {
        // With no profile there is nothing to restore. Empty previous metadata clears the custom
        // skin.
        repository.existing(identity).ifPresent(profile -> {
            if (previousMetadata.isPresent()) {
                profile.setCustomSkin(previousMetadata.get());
            } else {
                profile.clearCustomSkin();
            }
        });
    }

    /**
     * Whether an uploading player may change a citizen's skin: operator or a manager of
     * the citizen's colony.
     */
    static boolean authorizedToUpload(boolean isOperator, boolean isManagerOfCitizenColony) {
        return McaiPermissions.canManageColony(isOperator, isManagerOfCitizenColony);
    }

    /** Maps a validator outcome to a result status (VALID maps to UNKNOWN_ERROR). */
    static McaiCitizenSkinUploadResultPayload.Status mapStatus(McaiSkinPng.Status status) {
        // The switch is exhaustive without a default, so a new validator status fails compilation
        // until mapped. VALID is never passed from finish, which only maps invalid results.
        return switch (status) {
            case TOO_LARGE -> McaiCitizenSkinUploadResultPayload.Status.TOO_LARGE;
            case NOT_PNG -> McaiCitizenSkinUploadResultPayload.Status.NOT_PNG;
            case MALFORMED -> McaiCitizenSkinUploadResultPayload.Status.MALFORMED;
            case WRONG_DIMENSIONS -> McaiCitizenSkinUploadResultPayload.Status.WRONG_DIMENSIONS;
            case UNSUPPORTED_BIT_DEPTH -> McaiCitizenSkinUploadResultPayload.Status.UNSUPPORTED_BIT_DEPTH;
            case UNSUPPORTED_COLOR_TYPE -> McaiCitizenSkinUploadResultPayload.Status.UNSUPPORTED_COLOR_TYPE;
            case INTERLACED -> McaiCitizenSkinUploadResultPayload.Status.INTERLACED;
            case ANIMATED -> McaiCitizenSkinUploadResultPayload.Status.ANIMATED;
            case DECODE_FAILED -> McaiCitizenSkinUploadResultPayload.Status.DECODE_FAILED;
            case VALID -> McaiCitizenSkinUploadResultPayload.Status.UNKNOWN_ERROR;
        };
    }

    /** Looks up the citizen by id in the colony with the given id. */
    private static Optional<ICitizenData> resolveCitizen(ServerLevel level, int colonyId, int citizenId) {
        Optional<IColony> colony = CitizenIntegration.colonyById(level, colonyId);
        return colony.flatMap(value -> CitizenIntegration.findCitizenData(value, citizenId));
    }

    private static void reply(ServerPlayer player, McaiCitizenSkinUploadResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
