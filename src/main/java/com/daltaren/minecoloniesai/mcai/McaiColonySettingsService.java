/*
 * Handles the client's colony settings requests on the server: one read of the current settings
 * and three changes, to Animalese, Critter Colonies rendering and the automatic-conversation
 * override. Each handler defers its work to the enqueued task, finds the colony from the player's
 * block position and checks permission. A change then writes through CitizenProfileRepository, and
 * the handler answers with snapshot, which reads the stored values back so the reply shows what
 * was persisted. decideSocial and mutationRefusal hold the refusal rules as plain booleans, so
 * they can be called without a player or level. Every outcome, including caught runtime failures,
 * goes back to the sender as a McaiColonySettingsResultPayload.
 */
package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;
import com.daltaren.minecoloniesai.config.MineColoniesAIServerConfig;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Server-side handler for per-colony AI settings: the Animalese toggle, the
 * Critter Colonies rendering toggle and the automatic-conversation override,
 * for the colony the player stands in. Every request is checked inside the
 * enqueued task: the sender must be an operator or allowed to manage that
 * colony.
 */
public final class McaiColonySettingsService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only static handlers; no instances are created.
     */
    private McaiColonySettingsService() {
    }

    public static void handleRequest(RequestMcaiColonySettingsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A sender that is not a server player, or is dead, gets no reply at all; the task
            // just ends.
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            Optional<IColony> colony = resolveColony(player);
            // Permission is checked before the colony's presence, and with no colony the manage
            // flag passed in is false, so this order decides which of the two refusals a sender
            // outside any colony sees.
            if (!McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    colony.map(value -> CitizenIntegration.canManageColony(value, player)).orElse(false))) {
                reply(player, McaiColonySettingsResultPayload.failure(
                        "You do not have permission to view colony settings."));
                return;
            }
            if (colony.isEmpty()) {
                reply(player, McaiColonySettingsResultPayload.failure(
                        "Stand inside a colony to manage its settings."));
                return;
            }
            // An empty message marks a plain read; the change handlers pass a notice instead.
            try {
                reply(player, snapshot(level, colony.get(), ""));
            } catch (RuntimeException failure) {
                // Runtime failures from the repository or the colony reads are logged with the
                // colony label and turned into a failure reply, so the sender still hears back.
                LOGGER.warn("[mcai] colony settings load failed for {}", describe(colony.get()), failure);
                reply(player, McaiColonySettingsResultPayload.failure("Could not read colony settings."));
            }
        });
    }

    public static void handleSetAnimalese(SetMcaiColonyAnimalesePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            Optional<IColony> colony = resolveColony(player);
            boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    colony.map(value -> CitizenIntegration.canManageColony(value, player)).orElse(false));
            // Uses the same mutationRefusal as the critter handler, so both refuse with the same
            // wording and in the same order.
            Optional<String> refusal = mutationRefusal(authorized, colony.isPresent());
            if (refusal.isPresent()) {
                reply(player, McaiColonySettingsResultPayload.failure(refusal.get()));
                return;
            }
            try {
                CitizenProfileRepository repository = CitizenProfileRepository.get(level);
                // The write happens before snapshot, which reads the value back from the
                // repository for the reply.
                repository.setAnimaleseEnabled(colony.get().getID(), payload.enabled());
                reply(player, snapshot(
                        level,
                        colony.get(),
                        "Animalese is now " + (payload.enabled() ? "ON" : "OFF") + " for this colony."));
            } catch (RuntimeException failure) {
                LOGGER.warn("[mcai] colony Animalese change failed for {}", describe(colony.get()), failure);
                reply(player, McaiColonySettingsResultPayload.failure("Could not change Animalese: internal error."));
            }
        });
    }

    public static void handleSetCritter(SetMcaiColonyCritterPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            Optional<IColony> colony = resolveColony(player);
            boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    colony.map(value -> CitizenIntegration.canManageColony(value, player)).orElse(false));
            Optional<String> refusal = mutationRefusal(authorized, colony.isPresent());
            if (refusal.isPresent()) {
                reply(player, McaiColonySettingsResultPayload.failure(refusal.get()));
                return;
            }
            try {
                int colonyId = colony.get().getID();
                CitizenProfileRepository repository = CitizenProfileRepository.get(level);
                repository.setCritterColoniesEnabled(colonyId, payload.enabled());
                // Tell clients about the new setting right away.
                McaiCritterColonySync.broadcastChange(level, colonyId, payload.enabled());
                // The broadcast runs before the reply; if it or snapshot throws, the new setting
                // is already stored while the sender gets the failure message below.
                reply(player, snapshot(
                        level,
                        colony.get(),
                        "Critter Colonies rendering is now " + (payload.enabled() ? "ON" : "OFF") + " for this colony."));
            } catch (RuntimeException failure) {
                LOGGER.warn("[mcai] colony Critter Colonies change failed for {}", describe(colony.get()), failure);
                reply(player, McaiColonySettingsResultPayload.failure(
                        "Could not change Critter Colonies: internal error."));
            }
        });
    }

    /**
     * Sets or clears this colony's automatic-conversation override.
     */
    public static void handleSetSocial(SetMcaiColonySocialPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            Optional<IColony> colony = resolveColony(player);
            boolean authorized = McaiPermissions.canManageColony(
                    player.hasPermissions(2),
                    colony.map(value -> CitizenIntegration.canManageColony(value, player)).orElse(false));
            // decideSocial folds the permission, colony and mode checks into one value; only an
            // applied decision reaches the switch, so its mode is never the -1 refusal
            // placeholder.
            SocialDecision decision = decideSocial(authorized, colony.isPresent(), payload.mode());
            if (!decision.apply()) {
                reply(player, McaiColonySettingsResultPayload.failure(decision.message()));
                return;
            }
            try {
                CitizenProfileRepository repository = CitizenProfileRepository.get(level);
                int colonyId = colony.get().getID();
                IColony colonyValue = colony.get();
                // The mode was validated by decideSocial: on, off, otherwise the override is
                // cleared.
                String notice;
                switch (decision.mode()) {
                    case SetMcaiColonySocialPayload.MODE_ON -> {
                        repository.setSocialEnabled(colonyId, true);
                        notice = "Automatic citizen conversations are now ON for this colony.";
                    }
                    case SetMcaiColonySocialPayload.MODE_OFF -> {
                        repository.setSocialEnabled(colonyId, false);
                        notice = "Automatic citizen conversations are now OFF for this colony.";
                    }
                    // Clearing reports the server default as read at this moment; for example,
                    // when the config throws IllegalStateException, serverSocialDefault returns
                    // true and the notice says ON.
                    default -> {
                        repository.clearSocialOverride(colonyId);
                        notice = "This colony now follows the server default ("
                                + (serverSocialDefault() ? "ON" : "OFF") + ").";
                    }
                }
                // The reply's effective social flag is read from the repository after the change,
                // combined with the server default.
                reply(player, snapshot(level, colonyValue, notice));
            } catch (RuntimeException failure) {
                LOGGER.warn("[mcai] colony social change failed for {}", describe(colony.get()), failure);
                reply(player, McaiColonySettingsResultPayload.failure(
                        "Could not change the social setting: internal error."));
            }
        });
    }

    /**
     * Decides whether a social mutation request is applied: the sender must be
     * authorized, stand in a colony and send a known mode.
     */
    static SocialDecision decideSocial(boolean authorized, boolean colonyPresent, int mode) {
        // Authorization and colony presence are checked before the mode, so an unauthorized sender
        // with an unknown mode gets the permission message.
        Optional<String> refusal = mutationRefusal(authorized, colonyPresent);
        if (refusal.isPresent()) {
            return SocialDecision.refuse(refusal.get());
        }
        if (!SetMcaiColonySocialPayload.isKnownMode(mode)) {
            // Unknown modes are refused rather than treated as a clear.
            return SocialDecision.refuse("Could not change the social setting: unknown option.");
        }
        return SocialDecision.accept(mode);
    }

    /**
     * Refusal message for unauthorized senders or positions outside a colony.
     */
    static Optional<String> mutationRefusal(boolean authorized, boolean colonyPresent) {
        // Authorization is tested first: a sender who is neither authorized nor in a colony gets
        // the permission message, not the position hint.
        if (!authorized) {
            return Optional.of("You do not have permission to change colony settings.");
        }
        if (!colonyPresent) {
            return Optional.of("Stand inside a colony to change its settings.");
        }
        return Optional.empty();
    }

    /**
     * Builds the success reply from stored settings and live colony state. The override maps to
     * one of three constants: a stored true gives SOCIAL_OVERRIDE_ON, a stored false gives
     * SOCIAL_OVERRIDE_OFF, and no stored value gives SOCIAL_NO_OVERRIDE. socialEffective is
     * computed separately by isSocialEnabled with the current server default, so a colony with no
     * override shows the server's value.
     */
    private static McaiColonySettingsResultPayload snapshot(ServerLevel level, IColony colony, String message) {
        CitizenProfileRepository repository = CitizenProfileRepository.get(level);
        int colonyId = colony.getID();
        // Read once, so the default that is sent and the one used for socialEffective agree.
        boolean serverDefault = serverSocialDefault();
        boolean animalese = repository.isAnimaleseEnabled(colonyId);
        boolean critter = repository.isCritterColoniesEnabled(colonyId);
        int socialOverride = repository.socialOverride(colonyId)
                .map(on -> on ? McaiColonySettingsResultPayload.SOCIAL_OVERRIDE_ON : McaiColonySettingsResultPayload.SOCIAL_OVERRIDE_OFF)
                .orElse(McaiColonySettingsResultPayload.SOCIAL_NO_OVERRIDE);
        boolean socialEffective = repository.isSocialEnabled(colonyId, serverDefault);
        // Happiness, day, attack state and citizen counts are read live from the colony, not from
        // the repository.
        ICitizenManager citizens = colony.getCitizenManager();
        return McaiColonySettingsResultPayload.success(
                message,
                colonyId,
                colony.getName(),
                animalese,
                critter,
                socialOverride,
                socialEffective,
                serverDefault,
                colony.getOverallHappiness(),
                colony.getDay(),
                colony.isColonyUnderAttack(),
                citizens.getCurrentCitizenCount(),
                citizens.getMaxCitizens());
    }

    /**
     * Both snapshot and the clear notice call this, so both report the same fallback when the
     * config cannot be read.
     */
    private static boolean serverSocialDefault() {
        try {
            return MineColoniesAIServerConfig.socialEnabled();
        } catch (IllegalStateException ignored) {
            // Config not available: default to ON.
            return true;
        }
    }

    /**
     * Looks up the colony at the player's block position in the player's own level; the handlers
     * treat an empty result as standing outside a colony.
     */
    private static Optional<IColony> resolveColony(ServerPlayer player) {
        return CitizenIntegration.colonyAt(player.serverLevel(), player.blockPosition());
    }

    /**
     * Log label only; for example, id 3 named Riverside gives colony 3 ('Riverside').
     */
    private static String describe(IColony colony) {
        return "colony " + colony.getID() + " ('" + colony.getName() + "')";
    }

    /**
     * Sends to the requesting player only.
     */
    private static void reply(ServerPlayer player, McaiColonySettingsResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Result of {@link McaiColonySettingsService#decideSocial}: whether the
     * request is applied, the mode to apply, and the refusal message.
     */
    record SocialDecision(boolean apply, int mode, String message) {
        /**
         * Refusals carry mode -1; it is never read because apply is false.
         */
        static SocialDecision refuse(String message) {
            return new SocialDecision(false, -1, message);
        }

        /**
         * Accepted decisions carry an empty message; handleSetSocial builds its own notice.
         */
        static SocialDecision accept(int mode) {
            return new SocialDecision(true, mode, "");
        }
    }
}
