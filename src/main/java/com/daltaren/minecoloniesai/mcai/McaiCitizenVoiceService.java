/*
 * Handles client requests to read and change a colony citizen's voice settings, and to list or
 * reload the available reference voices, replying to the sender with result payloads. Each handler
 * defers its work with enqueueWork and drops the request if the sender is not a living
 * ServerPlayer. It then checks permission, colony and citizen before touching
 * CitizenProfileRepository. The write and list handlers route those checks through pure decide
 * methods, which return small outcome records carrying either the values to apply or a refusal
 * message. Reference voice listing and reloading run asynchronously through SimpleVoiceChatRuntime
 * and hop back onto the server thread before replying.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.voice.VoiceProfile;
import com.daltaren.minecoloniesai.voice.svc.SimpleVoiceChatRuntime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server-side handler for per-citizen voice requests.
 */
public final class McaiCitizenVoiceService {
    /**
     * Shared logger; handler failures log the colony and citizen ids with the exception as the
     * trailing argument, so SLF4J prints its stack trace.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only static handlers; no instances are created.
     */
    private McaiCitizenVoiceService() {
    }

    /**
     * Replies with the citizen's current effective voice state. Unlike the other handlers it
     * checks the citizen directly instead of going through a decide method. When permission still
     * passes without a colony, the player sees the missing-citizen message, because resolveCitizen
     * is empty for an unknown colony.
     */
    public static void handleRequest(final RequestMcaiCitizenVoicePayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Payloads can arrive from a non-server or dead player; such requests are dropped
            // silently with no reply.
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            final ServerLevel level = player.serverLevel();
            // Permission combines the op-level-2 flag with the colony's own management check; an
            // unknown colony contributes false rather than failing.
            if (!McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false))) {
                PacketDistributor.sendToPlayer(player, McaiCitizenVoiceResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "You do not have permission to view citizen voices."));
                return;
            }
            final Optional<ICitizenData> citizen = resolveCitizen(level, payload.colonyId(), payload.citizenId());
            if (citizen.isEmpty()) {
                PacketDistributor.sendToPlayer(player, McaiCitizenVoiceResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "That citizen no longer exists."));
                return;
            }
            // Storage errors become a failure reply, so the client still gets an answer, and the
            // exception is logged with its stack trace.
            try {
                // Called before resolve, so anything it stores for this citizen is visible to the
                // resolve on the next line.
                CitizenIntegration.ensureDefaultVoice(level, citizen.get());
                final VoiceProfile voice = CitizenProfileRepository.get(level).resolve(CitizenIdentity.from(citizen.get()));
                PacketDistributor.sendToPlayer(player, stateOf(payload.colonyId(), payload.citizenId(), voice));
            } catch (final RuntimeException ex) {
                LOGGER.warn("[mcai] voice load failed for colony {} citizen {}",
                        payload.colonyId(), payload.citizenId(), ex);
                PacketDistributor.sendToPlayer(player, McaiCitizenVoiceResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "Could not read this citizen's voice."));
            }
        });
    }

    /**
     * Applies a requested RVC model and pitch, or reverts them to the category default, then
     * replies with the effective values the repository resolves afterwards.
     */
    public static void handleSet(final SetMcaiCitizenVoicePayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            final ServerLevel level = player.serverLevel();
            // When the player is not authorized, the colony and citizen lookups are skipped
            // entirely, and decide reports only the permission refusal.
            final boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false));
            final Optional<ICitizenData> citizen = authorized
                    ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                    : Optional.empty();
            // decide checks in a fixed order, so each refusal names the first failing condition.
            // colonyExists is forced false when unauthorized, which cannot change the result
            // because authorization is checked first.
            final Outcome outcome = decide(
                    authorized,
                    authorized && colonyExists(level, payload.colonyId()),
                    citizen.isPresent(),
                    payload.useCategoryDefault(),
                    payload.modelId(),
                    payload.pitch());
            // A refusal is sent back as a failure payload with the outcome's message, and nothing
            // is written.
            if (!outcome.apply()) {
                PacketDistributor.sendToPlayer(player, McaiCitizenVoiceResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), outcome.message()));
                return;
            }
            try {
                // apply is only true when decide saw citizenExists, which is citizen.isPresent(),
                // so orElseThrow finds a value here.
                final ICitizenData data = citizen.orElseThrow();
                final CitizenIdentity identity = CitizenIdentity.from(data);
                final CitizenProfileRepository repository = CitizenProfileRepository.get(level);
                if (outcome.useCategoryDefault()) {
                    revertToCategoryDefault(repository, identity, data);
                } else {
                    applyCustomVoice(repository, identity, outcome.modelId(), outcome.pitch());
                }
                // Resolving again after the write reports what the repository now returns,
                // including fields the write left untouched, rather than echoing the request.
                final VoiceProfile applied = repository.resolve(identity);
                PacketDistributor.sendToPlayer(player, McaiCitizenVoiceResultPayload.success(
                        payload.colonyId(),
                        payload.citizenId(),
                        "Voice updated.",
                        applied.effectiveRvcModelId(),
                        applied.effectiveRvcPitch(),
                        applied.isDefaultAssignment(),
                        applied.defaultAssignmentCategory(),
                        applied.referenceVoiceId()));
            } catch (final RuntimeException ex) {
                LOGGER.warn("[mcai] voice update failed for colony {} citizen {}",
                        payload.colonyId(), payload.citizenId(), ex);
                PacketDistributor.sendToPlayer(player, McaiCitizenVoiceResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "Could not change voice: internal error."));
            }
        });
    }

    /**
     * Same flow as handleSet, but the value changed is the citizen's reference voice id, and the
     * revert and assign steps are direct repository calls rather than local helpers.
     */
    public static void handleSetReferenceVoice(final SetMcaiCitizenReferenceVoicePayload payload,
            final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            final ServerLevel level = player.serverLevel();
            final boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false));
            final Optional<ICitizenData> citizen = authorized
                    ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                    : Optional.empty();
            final ReferenceVoiceOutcome outcome = decideReferenceVoice(
                    authorized,
                    authorized && colonyExists(level, payload.colonyId()),
                    citizen.isPresent(),
                    payload.useCategoryDefault(),
                    payload.referenceVoiceId());
            if (!outcome.apply()) {
                PacketDistributor.sendToPlayer(player, McaiCitizenVoiceResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), outcome.message()));
                return;
            }
            try {
                final ICitizenData data = citizen.orElseThrow();
                final CitizenIdentity identity = CitizenIdentity.from(data);
                final CitizenProfileRepository repository = CitizenProfileRepository.get(level);
                if (outcome.useCategoryDefault()) {
                    // The citizen's female and child flags are passed so the repository can choose
                    // which category default to revert to.
                    repository.revertReferenceVoiceToCategoryDefault(identity, data.isFemale(), data.isChild());
                } else {
                    repository.assignCustomReferenceVoice(identity, outcome.referenceVoiceId());
                }
                final VoiceProfile applied = repository.resolve(identity);
                PacketDistributor.sendToPlayer(player, McaiCitizenVoiceResultPayload.success(
                        payload.colonyId(),
                        payload.citizenId(),
                        "CosyVoice reference voice updated.",
                        applied.effectiveRvcModelId(),
                        applied.effectiveRvcPitch(),
                        applied.isDefaultAssignment(),
                        applied.defaultAssignmentCategory(),
                        applied.referenceVoiceId()));
            } catch (final RuntimeException ex) {
                LOGGER.warn("[mcai] reference voice update failed for colony {} citizen {}",
                        payload.colonyId(), payload.citizenId(), ex);
                PacketDistributor.sendToPlayer(player, McaiCitizenVoiceResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "Could not change reference voice: internal error."));
            }
        });
    }

    /**
     * Lists the reference voice ids available from SimpleVoiceChatRuntime. The same permission,
     * colony and citizen checks apply, although the list itself is fetched without the citizen.
     */
    public static void handleReferenceVoicesRequest(final RequestMcaiReferenceVoicesPayload payload,
            final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            final ServerLevel level = player.serverLevel();
            final boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false));
            final Optional<ICitizenData> citizen = authorized
                    ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                    : Optional.empty();
            final ReferenceVoicesRequestOutcome outcome = decideReferenceVoicesRequest(
                    authorized,
                    authorized && colonyExists(level, payload.colonyId()),
                    citizen.isPresent());
            if (!outcome.proceed()) {
                PacketDistributor.sendToPlayer(player, McaiReferenceVoicesResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), outcome.message()));
                return;
            }
            // The server is captured here so the async callback can hand its reply back to the
            // server thread; with no server, no reply could be scheduled, so the request fails
            // right away.
            final MinecraftServer server = player.getServer();
            if (server == null) {
                PacketDistributor.sendToPlayer(player, McaiReferenceVoicesResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "Unable to resolve the server."));
                return;
            }
            // whenComplete can run on whichever thread finished the future, so the reply is
            // wrapped in server.execute to send packets from the server thread.
            SimpleVoiceChatRuntime.listReferenceVoices().whenComplete((voices, error) -> server.execute(() -> {
                // The player may have died or left while the lookup ran; in that case no reply is
                // sent.
                if (!player.isAlive()) {
                    return;
                }
                if (error != null) {
                    LOGGER.warn("[mcai] reference voice discovery failed", error);
                    PacketDistributor.sendToPlayer(player, McaiReferenceVoicesResultPayload.failure(
                            payload.colonyId(), payload.citizenId(), "Could not retrieve reference voices."));
                    return;
                }
                // A null list is treated as no voices, so the client always receives a list on
                // success.
                PacketDistributor.sendToPlayer(player, McaiReferenceVoicesResultPayload.success(
                        payload.colonyId(), payload.citizenId(), voices == null ? List.of() : voices));
            }));
        });
    }

    /**
     * Asks the runtime to reload its reference voices, then lists them and replies. The two async
     * steps are chained, so the listing starts only after the reload has completed.
     */
    public static void handleReloadReferenceVoices(final ReloadMcaiReferenceVoicesPayload payload,
            final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            final ServerLevel level = player.serverLevel();
            final boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false));
            final Optional<ICitizenData> citizen = authorized
                    ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                    : Optional.empty();
            final ReferenceVoicesRequestOutcome outcome = decideReferenceVoicesRequest(
                    authorized,
                    authorized && colonyExists(level, payload.colonyId()),
                    citizen.isPresent());
            if (!outcome.proceed()) {
                PacketDistributor.sendToPlayer(player, McaiReferenceVoicesResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), outcome.message()));
                return;
            }
            final MinecraftServer server = player.getServer();
            if (server == null) {
                PacketDistributor.sendToPlayer(player, McaiReferenceVoicesResultPayload.failure(
                        payload.colonyId(), payload.citizenId(), "Unable to resolve the server."));
                return;
            }
            SimpleVoiceChatRuntime.reloadReferenceVoices().whenComplete((reloadSucceeded, reloadError) -> server.execute(() -> {
                if (!player.isAlive()) {
                    return;
                }
                // Reload errors are only logged here; they do not stop the listing below.
                if (reloadError != null) {
                    LOGGER.warn("[mcai] reference voice reload failed", reloadError);
                }
                // Only an explicit TRUE with no error counts as success. A null or false result,
                // or any exception, gives false; for example, (null, null) makes reloadOk false.
                final boolean reloadOk = reloadError == null && Boolean.TRUE.equals(reloadSucceeded);
                // Listing runs even after a failed reload, so the player still sees the current
                // voices; only a listing error produces a failure reply.
                SimpleVoiceChatRuntime.listReferenceVoices().whenComplete((voices, listError) -> server.execute(() -> {
                    if (!player.isAlive()) {
                        return;
                    }
                    if (listError != null) {
                        LOGGER.warn("[mcai] reference voice discovery after reload failed", listError);
                        PacketDistributor.sendToPlayer(player, McaiReferenceVoicesResultPayload.failure(
                                payload.colonyId(), payload.citizenId(), "Could not retrieve reference voices."));
                        return;
                    }
                    final List<String> resolved = voices == null ? List.of() : voices;
                    if (reloadOk) {
                        PacketDistributor.sendToPlayer(player, McaiReferenceVoicesResultPayload.success(
                                payload.colonyId(), payload.citizenId(), resolved));
                    } else {
                        // Degrade gracefully: the reload could not be confirmed but we can still show
                        // whatever is currently available, with an honest message.
                        PacketDistributor.sendToPlayer(player, new McaiReferenceVoicesResultPayload(
                                true,
                                payload.colonyId(),
                                payload.citizenId(),
                                "Reload could not be confirmed; showing currently available voices.",
                                resolved));
                    }
                }));
            }));
        });
    }

    /**
     * Pure check shared by the list and reload handlers. It tests authorization, then colony, then
     * citizen, and returns the first refusal; for example, (true, false, false) yields the colony
     * message, not the citizen one.
     */
    static ReferenceVoicesRequestOutcome decideReferenceVoicesRequest(
            final boolean authorized,
            final boolean colonyExists,
            final boolean citizenExists) {
        if (!authorized) {
            return ReferenceVoicesRequestOutcome.refuse("You do not have permission to view reference voices.");
        }
        if (!colonyExists) {
            return ReferenceVoicesRequestOutcome.refuse("That colony no longer exists.");
        }
        if (!citizenExists) {
            return ReferenceVoicesRequestOutcome.refuse("That citizen no longer exists.");
        }
        return ReferenceVoicesRequestOutcome.accept();
    }

    /**
     * Rebuilds the citizen's profile with the new model id and pitch while copying every other
     * field from the currently resolved profile.
     */
    private static void applyCustomVoice(
            final CitizenProfileRepository repository,
            final CitizenIdentity identity,
            final String modelId,
            final int pitch) {
        final VoiceProfile current = repository.resolve(identity);
        // A fresh HashMap is built from the current settings, so the edits below go to a new
        // mutable map rather than to the current profile's settings.
        final Map<String, String> settings = new HashMap<>(current.settings());
        // Pitch is stored as its decimal string; for example, -3 becomes "-3".
        settings.put("pitch", Integer.toString(pitch));
        // Marking the assignment custom and dropping defaultCategory below removes the leftover
        // category from any earlier default assignment.
        settings.put("assignmentType", "custom");
        settings.remove("defaultCategory");
        // Only the model id slot is replaced. Backend, voice model id, speaker id and reference
        // voice id are carried over, so a chosen reference voice survives an RVC change.
        repository.put(new VoiceProfile(
                current.citizen(),
                current.backendId(),
                current.voiceModelId(),
                current.speakerId(),
                modelId,
                current.referenceVoiceId(),
                settings));
    }

    /**
     * Thin wrapper that passes the citizen's female and child flags so the repository can choose
     * the default category for the RVC model.
     */
    private static void revertToCategoryDefault(
            final CitizenProfileRepository repository,
            final CitizenIdentity identity,
            final ICitizenData data) {
        repository.revertRvcModelToCategoryDefault(identity, data.isFemale(), data.isChild());
    }

    /**
     * Pure decision for handleSet. The three existence checks run in order, then
     * McaiCitizenVoice.validate checks the request, and its returned values, not the raw request
     * values, go into the accepted Outcome.
     */
    static Outcome decide(
            final boolean authorized,
            final boolean colonyExists,
            final boolean citizenExists,
            final boolean useCategoryDefault,
            final String requestedModelId,
            final int requestedPitch) {
        if (!authorized) {
            return Outcome.refuse("You do not have permission to edit citizen voices.");
        }
        if (!colonyExists) {
            return Outcome.refuse("That colony no longer exists.");
        }
        if (!citizenExists) {
            return Outcome.refuse("That citizen no longer exists.");
        }
        final McaiCitizenVoice.Result validation = McaiCitizenVoice.validate(
                useCategoryDefault, requestedModelId, requestedPitch);
        if (!validation.valid()) {
            // Validation errors are prefixed; for example, an error text of "bad pitch" is sent as
            // "Could not change voice: bad pitch".
            return Outcome.refuse("Could not change voice: " + validation.error());
        }
        return Outcome.accept(
                validation.useCategoryDefault(), validation.modelId(), validation.pitch());
    }

    /**
     * Maps a resolved profile onto a state reply: the effective model and pitch, whether it is a
     * default assignment and of which category, and the reference voice id.
     */
    private static McaiCitizenVoiceResultPayload stateOf(
            final int colonyId,
            final int citizenId,
            final VoiceProfile voice) {
        return McaiCitizenVoiceResultPayload.state(
                colonyId,
                citizenId,
                voice.effectiveRvcModelId(),
                voice.effectiveRvcPitch(),
                voice.isDefaultAssignment(),
                voice.defaultAssignmentCategory(),
                voice.referenceVoiceId());
    }

    /**
     * Same ordering as decide, with validateReferenceVoice supplying either the accepted reference
     * voice id or the error text that gets prefixed into the refusal.
     */
    static ReferenceVoiceOutcome decideReferenceVoice(
            final boolean authorized,
            final boolean colonyExists,
            final boolean citizenExists,
            final boolean useCategoryDefault,
            final String requestedReferenceVoiceId) {
        if (!authorized) {
            return ReferenceVoiceOutcome.refuse("You do not have permission to edit citizen voices.");
        }
        if (!colonyExists) {
            return ReferenceVoiceOutcome.refuse("That colony no longer exists.");
        }
        if (!citizenExists) {
            return ReferenceVoiceOutcome.refuse("That citizen no longer exists.");
        }
        final McaiCitizenVoice.ReferenceVoiceResult validation =
                McaiCitizenVoice.validateReferenceVoice(useCategoryDefault, requestedReferenceVoiceId);
        if (!validation.valid()) {
            return ReferenceVoiceOutcome.refuse("Could not change reference voice: " + validation.error());
        }
        return ReferenceVoiceOutcome.accept(validation.useCategoryDefault(), validation.referenceVoiceId());
    }

    /**
     * Checks only that the colony id resolves in this level; it says nothing about permission.
     */
    private static boolean colonyExists(final ServerLevel level, final int colonyId) {
        return CitizenIntegration.colonyById(level, colonyId).isPresent();
    }

    /**
     * An unknown colony and an unknown citizen both yield an empty Optional, so callers cannot
     * tell them apart from this result alone.
     */
    private static Optional<ICitizenData> resolveCitizen(final ServerLevel level, final int colonyId,
            final int citizenId) {
        final Optional<IColony> colony = CitizenIntegration.colonyById(level, colonyId);
        return colony.flatMap(value -> CitizenIntegration.findCitizenData(value, citizenId));
    }

    /**
     * Result of decide. When apply is false, only message matters and the other fields hold
     * placeholders; when apply is true, message is the fixed success text.
     */
    record Outcome(boolean apply, boolean useCategoryDefault, String modelId, int pitch, String message) {
        static Outcome refuse(final String message) {
            return new Outcome(false, false, "", 0, message);
        }

        static Outcome accept(final boolean useCategoryDefault, final String modelId, final int pitch) {
            return new Outcome(true, useCategoryDefault, modelId, pitch, "Voice updated.");
        }
    }

    /**
     * Reference voice counterpart of Outcome, with the same meaning for apply and message.
     */
    record ReferenceVoiceOutcome(boolean apply, boolean useCategoryDefault, String referenceVoiceId,
                                 String message) {
        static ReferenceVoiceOutcome refuse(final String message) {
            return new ReferenceVoiceOutcome(false, false, "", message);
        }

        static ReferenceVoiceOutcome accept(final boolean useCategoryDefault, final String referenceVoiceId) {
            return new ReferenceVoiceOutcome(true, useCategoryDefault, referenceVoiceId,
                    "CosyVoice reference voice updated.");
        }
    }

    /**
     * Gate result for the list and reload handlers; accept carries an empty message because no
     * text from it is sent on success.
     */
    record ReferenceVoicesRequestOutcome(boolean proceed, String message) {
        static ReferenceVoicesRequestOutcome refuse(final String message) {
            return new ReferenceVoicesRequestOutcome(false, message);
        }

        static ReferenceVoicesRequestOutcome accept() {
            return new ReferenceVoicesRequestOutcome(true, "");
        }
    }
}
