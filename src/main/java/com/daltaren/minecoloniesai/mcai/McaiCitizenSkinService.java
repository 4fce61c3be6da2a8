/*
 * Handles two client requests about a citizen's custom texture: reading the current one, and
 * setting or clearing it by player name. Both run on the server thread, require colony management
 * permission through McaiPermissions, and re-resolve the citizen from the colony and citizen IDs.
 * handleSet uses decide to check the request. A blank name clears the skin at once; any other name
 * is looked up asynchronously in the server's profile cache. Once back on the server thread,
 * applyTexture re-checks the player, permission and citizen, then calls McaiCitizenSkinSources and
 * replies with a McaiCitizenSkinResultPayload.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server-side handling for the per-citizen custom skin. It resolves the chosen
 * player name to a UUID and hands it to {@link McaiCitizenSkinSources}; an empty
 * name selects the default skin.
 *
 * <p>Every request and set is gated by colony manager
 * ({@code hasPermissions(2)} / {@link McaiPermissions}). The target
 * citizen is always re-resolved authoritatively on the server. Name resolution is
 * asynchronous; the citizen and permission state are re-checked before applying,
 * and errors are caught so a bad name never crashes the server.
 */
public final class McaiCitizenSkinService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiCitizenSkinService() {
    }

    /**
     * Read path: after the permission and citizen checks it reports the citizen's current custom
     * texture UUID, or none.
     */
    public static void handleRequest(final RequestMcaiCitizenSkinPayload request, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            final ServerLevel level = player.serverLevel();
            // The op level 2 flag and the colony's own manage check are both passed in; an unknown
            // colony ID contributes false to the colony check.
            if (!McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, request.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false)
            )) {
                reply(player, McaiCitizenSkinResultPayload.failure(request.colonyId(), request.citizenId(),
                        "You do not have permission."));
                return;
            }
            final Optional<ICitizenData> citizen = resolveCitizen(level, request.colonyId(), request.citizenId());
            if (citizen.isEmpty()) {
                reply(player, McaiCitizenSkinResultPayload.failure(request.colonyId(), request.citizenId(),
                        "Citizen not found."));
                return;
            }
            // Any runtime failure while reading the texture is logged and becomes a generic
            // failure message, not an exception on the server thread.
            try {
                reply(player, currentState(request.colonyId(), request.citizenId(), citizen.get()));
            } catch (final RuntimeException exception) {
                LOGGER.warn("[mcai] skin load failed for colony {} citizen {}",
                        request.colonyId(), request.citizenId(), exception);
                reply(player, McaiCitizenSkinResultPayload.failure(request.colonyId(), request.citizenId(),
                        "Could not read this citizen's skin."));
            }
        });
    }

    /**
     * Write path: validate the request synchronously, then either clear right away or resolve the
     * name asynchronously before applying.
     */
    public static void handleSet(final SetMcaiCitizenSkinPayload request, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            final ServerLevel level = player.serverLevel();
            final boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, request.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false)
            );
            // The citizen is looked up only for authorized players; for others decide refuses on
            // permission first.
            final Optional<ICitizenData> citizen = authorized
                    ? resolveCitizen(level, request.colonyId(), request.citizenId())
                    : Optional.empty();
            // colonyExists is also forced false when unauthorized; decide checks authorization
            // before anything else, so the reported reason is still permission.
            final Outcome outcome = decide(
                    authorized,
                    authorized && colonyExists(level, request.colonyId()),
                    citizen.isPresent(),
                    request.playerName()
            );
            if (!outcome.apply()) {
                reply(player, McaiCitizenSkinResultPayload.failure(request.colonyId(), request.citizenId(),
                        outcome.message()));
                return;
            }
            // Clearing needs no name lookup, so it applies immediately with a null UUID, which
            // applyTexture treats as the default skin.
            if (outcome.clear()) {
                applyTexture(player, level, request.colonyId(), request.citizenId(), null, "Skin cleared.");
                return;
            }
            final MinecraftServer server = player.getServer();
            if (server == null) {
                reply(player, McaiCitizenSkinResultPayload.failure(request.colonyId(), request.citizenId(),
                        "Unable to resolve player."));
                return;
            }
            // getAsync may complete on another thread, so the callback hands its work back to the
            // server with server.execute before touching the level or the citizen.
            server.getProfileCache().getAsync(outcome.playerName()).whenComplete((profileOpt, error) ->
                    server.execute(() -> {
                        // A lookup error, an empty result or a profile without an ID all produce
                        // the same "Player not found." reply.
                        if (error != null || profileOpt == null || profileOpt.isEmpty()
                                || profileOpt.get().getId() == null) {
                            reply(player, McaiCitizenSkinResultPayload.failure(request.colonyId(),
                                    request.citizenId(), "Player not found."));
                            return;
                        }
                        applyTexture(player, level, request.colonyId(), request.citizenId(),
                                profileOpt.get().getId(), "Skin updated.");
                    })
            );
        });
    }

    /**
     * A null uuid selects the default skin and a non-null uuid selects that player's skin; this is
     * the only place in the class that changes a citizen's skin.
     */
    private static void applyTexture(
            final ServerPlayer player,
            final ServerLevel level,
            final int colonyId,
            final int citizenId,
            final @org.jetbrains.annotations.Nullable UUID uuid,
            final String okMessage
    ) {
        // Checked again because the asynchronous lookup leaves time for the player to die, lose
        // permission or the colony to disappear; a dead player is answered with the permission
        // failure.
        if (!player.isAlive() || !McaiPermissions.canManageColony(
                player.hasPermissions(2),
                CitizenIntegration.colonyById(level, colonyId)
                        .map(colony -> CitizenIntegration.canManageColony(colony, player))
                        .orElse(false)
        )) {
            reply(player, McaiCitizenSkinResultPayload.failure(colonyId, citizenId, "You do not have permission."));
            return;
        }
        // The citizen may also have been removed during the lookup.
        final Optional<ICitizenData> citizen = resolveCitizen(level, colonyId, citizenId);
        if (citizen.isEmpty()) {
            reply(player, McaiCitizenSkinResultPayload.failure(colonyId, citizenId, "Citizen not found."));
            return;
        }
        try {
            final ICitizenData data = citizen.get();
            if (uuid != null) {
                McaiCitizenSkinSources.selectPlayerUuid(level, data, uuid);
            } else {
                McaiCitizenSkinSources.selectDefault(level, data);
            }
            // hasCustomSkin is true exactly when a UUID was applied, so the reply's uuid is the
            // applied UUID's string or empty.
            reply(player, McaiCitizenSkinResultPayload.success(colonyId, citizenId, okMessage, uuid != null,
                    uuid == null ? "" : uuid.toString()));
        } catch (final RuntimeException exception) {
            // Errors thrown while applying the skin are logged with the stack trace; the client
            // sees only a generic internal error.
            LOGGER.warn("[mcai] skin update failed for colony {} citizen {}", colonyId, citizenId, exception);
            reply(player, McaiCitizenSkinResultPayload.failure(colonyId, citizenId,
                    "Could not change skin: internal error."));
        }
    }

    /**
     * Pure authorization + request decision. A blank/absent name clears; anything
     * else must pass {@link McaiCitizenSkin#validate}.
     */
    static Outcome decide(
            final boolean authorized,
            final boolean colonyExists,
            final boolean citizenExists,
            final String requestedName
    ) {
        // Checks run in a fixed order and the first failure wins; for example, (true, true, true,
        // "  ") passes all three and returns clearSkin, because a blank name means clear.
        if (!authorized) {
            return Outcome.refuse("You do not have permission.");
        }
        if (!colonyExists) {
            return Outcome.refuse("That colony no longer exists.");
        }
        if (!citizenExists) {
            return Outcome.refuse("Citizen not found.");
        }
        if (requestedName == null || requestedName.isBlank()) {
            return Outcome.clearSkin();
        }
        // A non-blank name is accepted only through McaiCitizenSkin.validate; the name that
        // validate returns, not the raw input, is the one later looked up.
        final McaiCitizenSkin.Result result = McaiCitizenSkin.validate(requestedName);
        return result.valid() ? Outcome.setSkin(result.name()) : Outcome.refuse(result.error());
    }

    /**
     * Reads the texture UUID straight from the citizen data; null means no custom skin, reported
     * as hasCustomSkin false with an empty uuid.
     */
    private static McaiCitizenSkinResultPayload currentState(
            final int colonyId,
            final int citizenId,
            final ICitizenData citizen
    ) {
        final UUID uuid = citizen.getCustomTexture();
        return McaiCitizenSkinResultPayload.state(colonyId, citizenId, uuid != null,
                uuid == null ? "" : uuid.toString());
    }

    /**
     * Checked separately from permission so decide can tell a vanished colony apart from a missing
     * citizen.
     */
    private static boolean colonyExists(final ServerLevel level, final int colonyId) {
        return CitizenIntegration.colonyById(level, colonyId).isPresent();
    }

    private static Optional<ICitizenData> resolveCitizen(final ServerLevel level, final int colonyId, final int citizenId) {
        final Optional<IColony> colony = CitizenIntegration.colonyById(level, colonyId);
        return colony.flatMap(value -> CitizenIntegration.findCitizenData(value, citizenId));
    }

    private static void reply(final ServerPlayer player, final McaiCitizenSkinResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * apply says whether to proceed, clear picks the clear path over the name lookup, playerName
     * is set only for setSkin, and message is the refusal text, or the default text for success.
     */
    record Outcome(boolean apply, boolean clear, String playerName, String message) {
        /**
         * Refusals never apply, and carry the reason that is sent back to the client.
         */
        static Outcome refuse(final String message) {
            return new Outcome(false, false, "", message);
        }

        /**
         * Clearing applies without a name; handleSet itself passes "Skin cleared." to
         * applyTexture.
         */
        static Outcome clearSkin() {
            return new Outcome(true, true, "", "Skin cleared.");
        }

        /**
         * Carries the validated name for the asynchronous profile lookup.
         */
        static Outcome setSkin(final String playerName) {
            return new Outcome(true, false, playerName, "Skin updated.");
        }
    }
}
