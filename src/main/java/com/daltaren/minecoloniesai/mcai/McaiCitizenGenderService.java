package com.daltaren.minecoloniesai.mcai;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.logging.LogUtils;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import com.daltaren.minecoloniesai.citizen.CitizenIntegration;
import com.daltaren.minecoloniesai.citizen.CitizenProfileRepository;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Handles citizen gender requests: replies with a citizen's current gender, or
 * validates a SetMcaiCitizenGenderPayload and applies the gender server-side,
 * then replies with the resulting state.
 *
 * <p>Both handlers run their checks inside {@code context.enqueueWork(...)}, so the
 * authorization, the citizen lookup and the mutation happen on the main server
 * thread.
 *
 * <p>The validation decision is a pure function ({@link #decide}) with no
 * Minecraft types.
 */
public final class McaiCitizenGenderService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private McaiCitizenGenderService() {
    }

    /**
     * Replies with the citizen's current gender after checking permission via the
     * authorized target.
     */
    public static void handleRequest(RequestMcaiCitizenGenderPayload payload, IPayloadContext context) {
        // Everything below runs on the main server thread, so the permission check, the colony
        // lookup and the reply all see the same world state.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // A non-server or dead player gets no reply at all, not even a failure message.
            if (!(contextPlayer instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            // Operator level 2 and the colony's own manage policy are both passed in. A colony id
            // that does not resolve counts as false for the colony policy.
            boolean permitted = McaiPermissions.canManageColony(player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false));
            if (!permitted) {
                reply(player, McaiCitizenGenderResultPayload.failure(payload.colonyId(), payload.citizenId(),
                        "You do not have permission to view citizen gender."));
                return;
            }
            // The citizen is looked up only after the permission check, so a caller without
            // permission cannot learn whether the citizen exists.
            Optional<ICitizenData> citizen = resolveCitizen(level, payload.colonyId(), payload.citizenId());
            if (citizen.isEmpty()) {
                reply(player, McaiCitizenGenderResultPayload.failure(payload.colonyId(), payload.citizenId(),
                        "That citizen no longer exists."));
                return;
            }
            // A failure while reading the data is logged and turned into a failure reply, so a
            // permitted caller with a valid target always gets an answer.
            try {
                ICitizenData data = citizen.get();
                reply(player, McaiCitizenGenderResultPayload.state(payload.colonyId(), payload.citizenId(),
                        data.isFemale(), data.getName()));
            } catch (RuntimeException failure) {
                LOGGER.warn("[mcai] gender load failed for colony {} citizen {}", payload.colonyId(),
                        payload.citizenId(), failure);
                reply(player, McaiCitizenGenderResultPayload.failure(payload.colonyId(), payload.citizenId(),
                        "Could not read this citizen's gender."));
            }
        });
    }

    /**
     * Applies the requested gender after checking permission and a still-valid
     * colony/citizen target.
     */
    public static void handleSet(SetMcaiCitizenGenderPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            ServerLevel level = player.serverLevel();
            boolean permitted = McaiPermissions.canManageColony(player.hasPermissions(2),
                    CitizenIntegration.colonyById(level, payload.colonyId())
                            .map(colony -> CitizenIntegration.canManageColony(colony, player))
                            .orElse(false));
            // Without permission the citizen is never looked up, and decide refuses on
            // authorization before it reaches the existence flags.
            Optional<ICitizenData> citizen = permitted
                    ? resolveCitizen(level, payload.colonyId(), payload.citizenId())
                    : Optional.empty();
            // The colony check only runs when permitted. Otherwise false is passed, which decide
            // never reaches.
            Outcome outcome = decide(permitted, permitted && colonyExists(level, payload.colonyId()),
                    citizen.isPresent(), payload.female(), payload.regenerateName());
            if (!outcome.apply()) {
                reply(player, McaiCitizenGenderResultPayload.failure(payload.colonyId(), payload.citizenId(),
                        outcome.message()));
                return;
            }
            try {
                // This cannot throw here, because decide only accepts when the citizen was
                // present.
                ICitizenData data = citizen.orElseThrow();
                // Captured before applyGender, so both profile calls below use the same identity
                // value.
                CitizenIdentity identity = CitizenIdentity.from(data);
                applyGender(data, outcome.female(), outcome.regenerateName());
                // Only a regenerated name needs the entity name and the stored profile brought in
                // line. Without one, both are left as they are.
                if (outcome.regenerateName()) {
                    McaiCitizenNameService.refreshEntityName(data, data.getName());
                    CitizenProfileRepository.get(level).getOrCreate(identity, data.getName());
                }
                // This runs in both branches, so the voice default always follows the newly
                // applied gender and the citizen's child status.
                CitizenProfileRepository.get(level).ensureVoiceDefault(identity, outcome.female(), data.isChild());
                // The reply reads gender and name back from the data, so the client sees the
                // stored state, including any newly generated name.
                reply(player, McaiCitizenGenderResultPayload.success(payload.colonyId(), payload.citizenId(),
                        "Gender updated.", data.isFemale(), data.getName()));
            } catch (RuntimeException failure) {
                LOGGER.warn("[mcai] gender update failed for colony {} citizen {}", payload.colonyId(),
                        payload.citizenId(), failure);
                reply(player, McaiCitizenGenderResultPayload.failure(payload.colonyId(), payload.citizenId(),
                        "Could not change gender: internal error."));
            }
        });
    }

    /**
     * Sets the gender on the citizen data (optionally generating a new name),
     * mirrors it onto the loaded entity and marks the data dirty.
     */
    static void applyGender(ICitizenData data, boolean female, boolean regenerateName) {
        // The name is regenerated only on request. Otherwise only the gender flag changes and the
        // name is kept.
        if (regenerateName) {
            data.setGenderAndGenerateName(female);
        } else {
            data.setGender(female);
        }
        // When no entity is loaded, only the citizen data changes.
        data.getEntity().ifPresent(entity -> {
            entity.setFemale(female);
            // The synced entity data field holds the flag as 1 for female and 0 otherwise.
            entity.getEntityData().set(AbstractEntityCitizen.DATA_IS_FEMALE, female ? 1 : 0);
            entity.setTextureDirty();
        });
        data.markDirty(0);
    }

    /** Colony presence check used by the pure {@link #decide} decision. */
    private static boolean colonyExists(ServerLevel level, int colonyId) {
        return CitizenIntegration.colonyById(level, colonyId).isPresent();
    }

    /** Looks up the citizen in the colony with the given id. */
    private static Optional<ICitizenData> resolveCitizen(ServerLevel level, int colonyId, int citizenId) {
        return CitizenIntegration.colonyById(level, colonyId)
                .flatMap(colony -> CitizenIntegration.findCitizenData(colony, citizenId));
    }

    private static void reply(ServerPlayer player, McaiCitizenGenderResultPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * The pure validation outcome: whether to apply, the requested gender, whether
     * a new name is generated, and the user-facing message.
     */
    record Outcome(boolean apply, boolean female, boolean regenerateName, String message) {
        /**
         * A refusal carries false for both flags, so callers must check apply before reading
         * female or regenerateName.
         */
        static Outcome refuse(String message) {
            return new Outcome(false, false, false, message);
        }

        static Outcome accept(boolean female, boolean regenerateName) {
            return new Outcome(true, female, regenerateName, "Gender updated.");
        }
    }

    /**
     * Decides whether a set-gender request should apply, with no Minecraft/NeoForge
     * types.
     *
     * @param authorized whether the caller may change citizen gender
     * @param colonyExists whether the target colony id resolves
     * @param citizenExists whether the target citizen id resolves within the colony
     * @param female the requested gender
     * @param regenerateName whether a new name is generated for the citizen
     * @return the outcome with a stable, player-facing message
     */
    static Outcome decide(boolean authorized, boolean colonyExists, boolean citizenExists, boolean female,
                                boolean regenerateName) {
        // The order of checks fixes which message wins. Authorization comes first, so a refused
        // caller never learns whether the colony or the citizen exists.
        if (!authorized) {
            return Outcome.refuse("You do not have permission to change citizen gender.");
        }
        if (!colonyExists) {
            return Outcome.refuse("That colony no longer exists.");
        }
        if (!citizenExists) {
            return Outcome.refuse("That citizen no longer exists.");
        }
        return Outcome.accept(female, regenerateName);
    }
}
